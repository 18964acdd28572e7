package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceSupplierService;
import com.pribedor.flight.reservation.domain.util.OrderNumberUtil;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.entity.OrderTicketPriceSupplier;
import com.pribedor.flight.reservation.model.BeOdVo;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.exception.ReservationException;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

	private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);
	
	protected final CommonLogger logger = CommonLoggerFactory.getLogger(getClass());

	@Autowired
	private IOrderBizAirService iOrderBizAirService;
	
	@Autowired
	private IOrderContactService iOrderContactService;
	
	@Autowired
	private IOrderGeneralService iOrderGeneralService;
	
	@Autowired
	private IOrderTicketPriceService iOrderTicketPriceService;

	@Value ("${initiate.refuse.toggle}")
	private Boolean toggle;
	@Autowired
	private RocketMQTemplate rocketMQTemplate;

	@Value("${reservation.orderBTimeLimit:1200}")
	private long orderBTimeLimit;

	@Autowired
	private IOrderTicketPriceSupplierService iOrderTicketPriceSupplierService;
	
    /**
     * 初始化订单
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PackageTicketOrder initiate(ReservationInfo reservationInfo){
    	// The hash covers flights, a reduced copy of each passenger and specialQuality, so a
    	// resubmission with the same data gives the same hash. A blank hash skips the reuse check
    	// and always creates a new order.
    	String sha256Hash = orderHash(reservationInfo);
        log.info("traceId:{},platform:{}, verifyRefTraceId:{} sha256Hash:{}", ProductContextHolder.getProductContext().getTraceId(),
                JSON.toJSONString(ProductContextHolder.getProductContext().getPlatformContext()),
                reservationInfo.getVerifyRefTraceId(),sha256Hash);
        if (StringUtils.isNotBlank(sha256Hash)) {
            // Every exception in this block is caught below and only logged. That includes the
            // ReservationException rejections thrown inside it and any parse or send failure. The
            // method then goes on to create a new order number.
            try {
                //是否存在hash碰撞
                List<OrderGeneral> hashExists = iOrderBizAirService.selectJoinList(
                        OrderGeneral.class,
                        (new MPJLambdaWrapper<OrderBizAir>()
                        .selectAll(OrderGeneral.class)
                        .selectAs(OrderBizAir::getCostPriceInfo, OrderGeneral::getCostPriceInfo)
                        .innerJoin(
                        		OrderGeneral.class, 
                        		OrderGeneral::getOrderNo, 
                        		OrderBizAir::getOrderNo)
                        .eq(
                        	OrderBizAir::getBeOdHash, 
                        	sha256Hash)
                        	.in(
                        	OrderGeneral::getOrderStatus, 
                        	repeatOrderList)
                        	.orderByDesc(
                              OrderGeneral::getInitiateCreateTime))
                );

                if (CollectionUtils.isNotEmpty(hashExists)) {
                    // Only the newest match by initiate create time is considered. Older rows with
                    // the same hash are left untouched.
                    OrderGeneral hashExist = hashExists.get(0);
                    log.info("订单存在hash碰撞，原orderNo:{}，orderStatus:{},复用次数:{}", hashExist.getOrderNo(), hashExist.getOrderStatus(), hashExist.getOrderReuse());
                    //订单状态
                    Integer orderStatus = hashExist.getOrderStatus();
                    //是否复用旧订单：0-不复用，1-复用，2-生B单成功
                    Integer noReuse = 0;
                    // The order of these checks matters. Any status code above PAYMENT_FAILED is
                    // rejected before the reuse cases are tested. A status matching none of the
                    // branches keeps noReuse at 0, which skips reuse.
                    if (orderStatus > OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode()) {
                        throw new ReservationException("订单存在hash碰撞，但是原始订单已经发起过支付 原orderNo:{}" + hashExist.getOrderNo());
                    } else if (orderStatus == OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode() || orderStatus == OrderStatusEnum.INITIALIZED.getGeneralOrderCode()) {
                        noReuse = 1;
                        log.info("订单存在hash碰撞，但是原始订单状态为初始化或者生B单失败 原orderNo:{}，此次更新后复用次数:{}", hashExist.getOrderNo(), hashExist.getOrderReuse());

                    } else if (orderStatus >= OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode()) {
                        noReuse = 2;
                        log.info("订单存在hash碰撞，原始订单状态为生B单成功 原orderNo:{}，此次更新后复用次数:{}", hashExist.getOrderNo(), hashExist.getOrderReuse());
                    }

                    // With noReuse at 0, control leaves the hash branch and a new order is
                    // created.
                    if (noReuse != 0) {
                        log.info("订单存在hash碰撞，复用原订单orderNo:{}",hashExist.getOrderNo());
                        String orderNumber = hashExist.getOrderNo();
                        // costPriceInfo comes from OrderBizAir through the join's selectAs. The
                        // price box for every age type present in this request must exist in it.
                        String costPriceInfo = hashExist.getCostPriceInfo();
                        JSONObject costPriceInfoJson = JSON.parseObject(costPriceInfo);
                        PriceBoxInfo adultPriceInfo = costPriceInfoJson.getObject("adultPriceInfo", PriceBoxInfo.class);
                        PriceBoxInfo childPriceInfo = costPriceInfoJson.getObject("childPriceInfo", PriceBoxInfo.class);
                        PriceBoxInfo infantPriceInfo = costPriceInfoJson.getObject("infantPriceInfo", PriceBoxInfo.class);
                        List<Passenger> passengers = reservationInfo.getPassengers();
                        // Only the first flight's price info is compared, for all passengers.
                        Flight flight = reservationInfo.getJourney()
                                .getFlights()
                                .get(0);
                        boolean toReuse = true;
                        for (Passenger passenger : passengers) {
                            // 出生日期为 "yyyyMMdd" 格式
                            LocalDate localDateBirthday =LocalDate.parse(passenger.getBirthday(), DateTimeFormatter.ofPattern("yyyyMMdd"));
                            boolean ageBetween7And11 = isAgeBetween7And11(localDateBirthday,reservationInfo.getJourney().getFlights(),null);
                            log.info("initiate方法,年龄是否在7-11岁:{},birthday:{},traceId:{}", ageBetween7And11,localDateBirthday, ProductContextHolder.getProductContext().getTraceId());

                            // On a ZG itinerary, a passenger aged 7 to 11 is priced as an adult.
                            // An age type other than 0, 1 or 2 matches no case and does not block
                            // reuse.
                            int ageType = ageBetween7And11 ? 0 : (int) passenger.getAgeType();
                            switch (ageType) {
                                // 成人
                                case 0:
                                    BigDecimal existAdultPrice = adultPriceInfo.getCostPrice().add(adultPriceInfo.getCostTax());
                                    BigDecimal adultPrice = flight.getAdultPriceInfo().getCostPrice().add(flight.getAdultPriceInfo().getCostTax());
                                    // Cost price plus tax may differ from the stored one by at
                                    // most 2, inclusive. For example, stored 100.00 + 20.00 =
                                    // 120.00 against a new 121.50 differs by 1.50 and still
                                    // reuses. A new 122.01 differs by 2.01 and rejects.
                                    if (existAdultPrice.subtract(adultPrice)
                                            .abs()
                                            .compareTo(new BigDecimal("2")) > 0) {
                                        toReuse = false;
                                    }
                                    break;
                                // 儿童
                                case 1:
                                    BigDecimal existChildPrice = childPriceInfo.getCostPrice().add(childPriceInfo.getCostTax());
                                    BigDecimal childPrice = flight.getChildPriceInfo().getCostPrice().add(flight.getChildPriceInfo().getCostTax());
                                    if (existChildPrice.subtract(childPrice)
                                            .abs()
                                            .compareTo(new BigDecimal("2")) > 0) {
                                        toReuse = false;
                                    }
                                    break;
                                // 婴儿
                                case 2:
                                    BigDecimal existInfantPrice = infantPriceInfo.getCostPrice().add(infantPriceInfo.getCostTax());
                                    BigDecimal infantPrice = flight.getInfantPriceInfo().getCostPrice().add(flight.getInfantPriceInfo().getCostTax());
                                    if (existInfantPrice.subtract(infantPrice)
                                            .abs()
                                            .compareTo(new BigDecimal("2")) > 0) {
                                        toReuse = false;
                                    }
                                    break;
                            }
                        }

                        if (!toReuse) {
                            throw new ReservationException("订单存在hash碰撞，但是与上一个报价差值大于2， 原orderNo:{}" + hashExist.getOrderNo());
                        }
                        //原始生单状态为生单成功的情况下，还需要判断距离生单时间是否已经超过设定值，如果超过设定值则直接失败
                        if (noReuse == 2) {
                            LocalDateTime createTime = hashExist.getCreateTime();
                            Duration duration = Duration.between(createTime, LocalDateTime.now());
                            long seconds = duration.getSeconds();
                            if (seconds >= orderBTimeLimit) {
                                throw new ReservationException("订单存在hash碰撞，但是距离B端生单时间已经超过设定的时间 原orderNo:{}" + hashExist.getOrderNo());
                            }
                        }

                        ProductContext productContext = ProductContextHolder.getProductContext();
                        PlatformContext platformContext = productContext.getPlatformContext();
                        //订单编号 
                        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new QueryWrapper<OrderBizAir>().eq("order_no", orderNumber));
                        String bizOrderNumber = orderBizAir.getBizNo();
                        //删除已存在的订单
                        iOrderGeneralService.remove(new QueryWrapper<OrderGeneral>().eq("order_no", orderNumber));
                        iOrderBizAirService.remove(new QueryWrapper<OrderBizAir>().eq("order_no", orderNumber));
                        iOrderContactService.remove((Wrapper) new QueryWrapper().eq("order_no", orderNumber));
                        // The old ticket price rows are read before their delete. They are then
                        // passed to saveTicketOrderInfo, so swapping these steps would hand it
                        // empty lists.
                        List<OrderTicketPrice> orderTicketPricesOld = iOrderTicketPriceService.lambdaQuery()
                                        .eq(OrderTicketPrice::getOrderNo, orderNumber)
                                        .list();
                        iOrderTicketPriceService.remove(new QueryWrapper<OrderTicketPrice>().eq("order_no", orderNumber));
                        List<OrderTicketPriceSupplier> orderTicketPriceSupplierOld = iOrderTicketPriceSupplierService.lambdaQuery()
                                        .eq(OrderTicketPriceSupplier::getOrderNo, orderNumber)
                                        .list();
                        iOrderTicketPriceSupplierService.remove(new QueryWrapper<OrderTicketPriceSupplier>().eq("order_no", orderNumber));
                        log.info("订单存在hash碰撞，复用原订单orderNo:{} , delete all data over.",hashExist.getOrderNo());
                        PackageTicketOrder packageTicketOrder = saveTicketOrderInfo(reservationInfo, orderNumber, bizOrderNumber, sha256Hash, platformContext, hashExist,orderTicketPricesOld,orderTicketPriceSupplierOld);
                        //发送附营MQ
                        Message<String> message = MessageBuilder.withPayload(orderNumber).build();
                        log.info("订单存在hash碰撞 清空辅营订单 orderNo:{}" ,orderNumber);
                        // This is a synchronous send, so a send failure throws into the catch
                        // below after the order has already been saved.
                        SendResult sendResult = rocketMQTemplate.syncSend("Topic_Clear_Ancillary", message);
                        log.info("订单存在hash碰撞 清空辅营订单 orderNo:{},msgResult:{}" ,orderNumber,JSON.toJSONString(sendResult));
                        return packageTicketOrder;
                    }
                }
            } catch (Exception e) {
                log.error("hash failed verifyRefTraceId:{},e.msg:{} ", reservationInfo.getVerifyRefTraceId(),e.getMessage(),e);
            }
        }

        LogUtil.info(logger, "initiate-----reservationInfo: {0},traceId: {1}",
                JSON.toJSONString(reservationInfo, SerializerFeature.DisableCircularReferenceDetect), ProductContextHolder.getProductContext().getTraceId());
        ProductContext productContext = ProductContextHolder.getProductContext();
        PlatformContext platformContext = productContext.getPlatformContext();
        /**
         * 开关打开时执行refuseOrder
         */
        LogUtil.info(logger, "initiate-----toggle: {0},traceId: {1}",
        		toggle.toString(), ProductContextHolder.getProductContext().getTraceId());
        // The property has no default, so it must be set. toString on the line above also needs a
        // non-null value.
        if(Boolean.TRUE.equals(toggle)) {
        	refuseOrder(reservationInfo, productContext);
        }
        String prefix;
        String brand = platformContext.getBrand();
        // The brand match ignores case. A null or any other brand gets the WF prefix.
        if ("Skytours".equalsIgnoreCase(brand)) {
            prefix = "ST";
        } else {
            prefix = "WF";
        }
        //订单编号
        String orderNumber = OrderNumberUtil.generateOrderNumber(prefix);
        int maxAttempts = 3;
        int attempts = 0;
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNumber));
        // This loop regenerates the number up to 3 more times while it matches an existing order.
        // After the third retry the last number is used without a further check.
        while (orderGeneral != null && attempts < maxAttempts) {
        	orderNumber = OrderNumberUtil.generateOrderNumber(prefix);
        	orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNumber));
            attempts++;
        }
        LogUtil.info(logger, "initiate-----orderNumber: {0},traceId: {1},attempts:{2}", orderNumber, ProductContextHolder.getProductContext().getTraceId(),attempts);
        // For example, order number X gives the biz number XFT01.
        String bizOrderNumber = orderNumber+"FT01";
        return saveTicketOrderInfo(reservationInfo, orderNumber, bizOrderNumber,
        sha256Hash, platformContext, null,null,null);
    }

    /**
     * Only the fields copied below take part in the hash. A change to any other passenger field
     * does not change it, so such requests still count as duplicates.
     */
    private static String orderHash(ReservationInfo reservationInfo) {
        //减少特殊字段
        BeOdVo beOdVo = new BeOdVo();
        beOdVo.setFlights(reservationInfo.getJourney().getFlights());
        List<Passenger> passengers = reservationInfo.getPassengers();
        List<Passenger> copiedList = passengers.stream()
                .map(passenger -> {
                    Passenger newPassenger = new Passenger();
                    newPassenger.setAgeType(passenger.getAgeType()) // ageType
                            .setBirthday(passenger.getBirthday()) // birthday
                            .setCardExpired(passenger.getCardExpired()) // cardExpired
                            .setCardNum(passenger.getCardNum()) // cardNum
                            .setCardType(passenger.getCardType()) // cardType
                            .setGender(passenger.getGender()) // gender
                            .setLastName(passenger.getLastName()) // lastName
                            .setFirstName(passenger.getFirstName())// firstName
                            .setNationality(passenger.getNationality())//nationality
                            .setPhone(passenger.getPhone());//phone
                    return newPassenger;
                })
                .collect(Collectors.toList());
        beOdVo.setPassengers(copiedList);
        beOdVo.setSpecialQuality(reservationInfo.getSpecialQuality());
        String sha256Hash = beOdVo.getBeOdSHA256Hash(beOdVo);
        return sha256Hash;
    }

    /**
    * 年龄是否在7-11岁之间，仅在航段承运人包含ZG时判断
    */
    public  boolean isAgeBetween7And11(LocalDate birthday, List<Flight> flights, List<OrderSegment> orderSegmentList) {
        boolean isAgeBetween7And11 = false;
        Set<String> carrierSet = new HashSet<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        LocalDateTime departureDateTime;
        if (flights != null && !flights.isEmpty()) {
            // The departure is taken from the first segment of the first flight and must be in
            // yyyyMMddHHmm format.
            String depTime = flights.get(0).getSegments().get(0).getDepTime();
            departureDateTime = LocalDateTime.parse(depTime, formatter);
            for (Flight flight : flights) {
                List<Segment> segments = flight.getSegments();
                for (Segment segment : segments) {
                    carrierSet.add(segment.getCarrier());
                }
            }
        } else {
            departureDateTime = orderSegmentList.get(0).getDepDateTime();
            for (OrderSegment orderSegment : orderSegmentList) {
                carrierSet.add(orderSegment.getCarrier());
            }
        }
        // The carrier code match is exact and case-sensitive. Without a ZG carrier the result is
        // always false.
        if (carrierSet.contains("ZG")) {
            LocalDate departureDate = departureDateTime.toLocalDate();
            long daysDifference = ChronoUnit.DAYS.between(birthday, departureDate);
            // Age is whole years from days divided by 365.25, truncated. For example, born
            // 2010-01-01 and departing 2021-12-31 gives 4382 days, which is 11.997, so the age is
            // 11 and falls inside the inclusive range of 7 to 11.
            int age = (int) (daysDifference / 365.25);
            isAgeBetween7And11= age >= 7 && age <= 11;
        }
        return isAgeBetween7And11;
    }
}
