package com.pribedor.flight.reservation.domain.reservation.impl;

import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

    private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);

    protected final CommonLogger logger = CommonLoggerFactory.getLogger(this.getClass());

    @Autowired
    private IOrderGeneralService iOrderGeneralService;


    /**
     * Counts passengers aged 7 to 11 inclusive at departure, but only when some segment is flown
     * by carrier "ZG"; otherwise returns 0. Non-empty request flights take precedence over the
     * stored order segments.
     */
    public int countAgeBetween7And11(List<Passenger> passengers, List<Flight> flights, List<OrderPassenger> orderPassengerList, List<OrderSegment> orderSegmentList) {

        int isAgeBetween7And11Count = 0;
        Set<String> carrierSet = new HashSet<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        LocalDateTime departureDateTime = null;
        if (flights != null && !flights.isEmpty()) {
            // 判断是否含有ZG航司且包含7-11岁的乘客
            final String depTime = flights.get(0).getSegments().get(0).getDepTime();
            // Departure comes from the first segment of the first flight, as 12 digits in
            // yyyyMMddHHmm form; other formats throw.
            departureDateTime = LocalDateTime.parse(depTime, formatter);
            for (Flight flight : flights) {
                final List<Segment> segments = flight.getSegments();
                for (Segment segment : segments) {
                    carrierSet.add(segment.getCarrier());
                }
            }
        } else {
            // With no flights, orderSegmentList must be non-null and non-empty or this throws.
            departureDateTime = orderSegmentList.get(0).getDepDateTime();
            for (OrderSegment orderSegment : orderSegmentList) {
                carrierSet.add(orderSegment.getCarrier());
            }
        }
        if (carrierSet.contains("ZG")) {
            // Request passengers win over stored ones; orderPassengerList must then be non-null.
            if (passengers != null && !passengers.isEmpty()) {
                for (Passenger passenger : passengers) {
                    String birthday = passenger.getBirthday();
                    LocalDate birthdayDate = LocalDate.parse(birthday, DateTimeFormatter.ofPattern("yyyyMMdd"));
                    LocalDate departureDate = departureDateTime.toLocalDate();
                    // 计算两个日期之间的天数差异
                    long daysDifference = ChronoUnit.DAYS.between(birthdayDate, departureDate);
                    // 计算年龄
                    int age = (int) (daysDifference / 365.25);
                    if (age >= 7 && age <= 11) isAgeBetween7And11Count++;
                }
            } else {
                for (OrderPassenger orderPassenger : orderPassengerList) {
                    LocalDate birthday = orderPassenger.getBirthday();
                    LocalDate departureDate = departureDateTime.toLocalDate();
                    long daysDifference = ChronoUnit.DAYS.between(birthday, departureDate);
                    int age = (int) (daysDifference / 365.25);
                    if (age >= 7 && age <= 11) isAgeBetween7And11Count++;
                }
            }
        }

        return isAgeBetween7And11Count;
    }

    /**
     * Builds and saves a fresh order row. When exists is given, its status, create and initiate
     * times and jump time carry over, and orderReuse goes up by one.
     */
    private OrderGeneral saveOrderGeneral(String orderNumber, PlatformContext platformContext, ReservationInfo reservationInfo, OrderGeneral exists) {

        try {
            final OrderGeneral orderGeneral = new OrderGeneral();
            orderGeneral.setOrderNo(orderNumber);
            orderGeneral.setBrand(platformContext.getBrand());
            // cid joins brand, meta and market with underscores.
            orderGeneral.setCid(platformContext.getBrand() + "_" + platformContext.getMeta() + "_" + platformContext.getMarket());
            orderGeneral.setMeta(platformContext.getMeta());
            orderGeneral.setMarket(platformContext.getMarket());
            orderGeneral.setOrderType("机票");
            final List<Flight> flights = reservationInfo.getJourney().getFlights();
            final Flight flight = flights.get(0);
            String orderCurrency;
            // Currency falls back adult, then child, then infant; a null price info on a fallback
            // step throws.
            if (flight.getAdultPriceInfo().getOrderCurrency() != null) {
                orderCurrency = flight.getAdultPriceInfo().getOrderCurrency();
            } else if (flight.getChildPriceInfo().getOrderCurrency() != null) {
                orderCurrency = flight.getChildPriceInfo().getOrderCurrency();
            } else {
                orderCurrency = flight.getInfantPriceInfo().getOrderCurrency();
            }
            orderGeneral.setOrderCurrency(orderCurrency);
            orderGeneral.setOrderStatus(exists == null ? OrderStatusEnum.INITIALIZED.getGeneralOrderCode() : exists.getOrderStatus());
            orderGeneral.setCreateTime(exists == null ? null : exists.getCreateTime());
            orderGeneral.setInitiateCreateTime(exists == null ? LocalDateTime.now() : exists.getInitiateCreateTime());
            if (exists == null) {
                if (StringUtils.isNotBlank(reservationInfo.getJumpTime())) {
                    log.info("jumpTime:{}", reservationInfo.getJumpTime());
                    // jumpTime is epoch milliseconds, read in the server's default zone; a
                    // non-numeric value throws NumberFormatException.
                    orderGeneral.setJumpTime(Instant.ofEpochMilli(Long.parseLong(reservationInfo.getJumpTime())).atZone(ZoneId.systemDefault()).toLocalDateTime());
                }
            } else {
                orderGeneral.setJumpTime(exists.getJumpTime());
            }
            orderGeneral.setUpdateTime(LocalDateTime.now());
            orderGeneral.setCreateUserId("");
            orderGeneral.setUpdateUserId("");
            orderGeneral.setOrderReuse(exists == null ? 0 : exists.getOrderReuse() + 1);
            orderGeneral.setTraceId(ProductContextHolder.getProductContext().getTraceId());
            orderGeneral.setAzTraceId(ProductContextHolder.getProductContext().getAzTraceId());
            iOrderGeneralService.save(orderGeneral);
            log.info("orderNumber :{},id:{}", orderNumber, orderGeneral.getId());
            return orderGeneral;
        } catch (Exception e) {
            logger.error("initiate-----orderGeneral save error:", e);
            // Logged here, then propagated unchanged to the caller.
            throw e;
        }
    }
}
