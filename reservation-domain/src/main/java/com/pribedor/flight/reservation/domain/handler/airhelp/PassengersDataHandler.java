/*
 * Fills an AirHelp booking request with its passengers, a travel coordinator and the paid
 * insurance order number, looking everything up by the booking's order number. It loads the
 * non-deleted insurance items, then the passengers named by those items, then the order's
 * contacts. It builds one passenger entry per passenger and picks the coordinator along the way.
 * Only then does it require a paid AirHelp merchant insurance order before writing anything into
 * the booking. It returns null instead of the request when there are no items or no paid order,
 * and the booking is left unchanged in both cases.
 */
package com.pribedor.flight.reservation.domain.handler.airhelp;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.OrderContactMapper;
import com.pribedor.flight.reservation.domain.handler.InsuranceBusinessHandler;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBaseRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered under the bean name PassengersDataHandler; the input is cast to a booking request,
 * and that same object comes back filled in.
 */
@Component("PassengersDataHandler")
public class PassengersDataHandler implements InsuranceBusinessHandler<AirHelpBaseRequest, AirHelpBaseRequest> {

    private static final Logger log = LoggerFactory.getLogger(PassengersDataHandler.class);
    @Autowired
    private InsuranceOrderItemMapper insuranceOrderItemMapper;

    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;

    @Autowired
    private IOrderPassengerService iOrderPassengerService;

    @Autowired
    private OrderContactMapper orderContactMapper;


    /**
     * Comma-separated two-letter country codes that count as EU residency; the default list
     * applies when the property is unset. The split does not trim, so entries must contain no
     * spaces and must match the passenger's country code exactly, including case.
     */
    @Value("${airhelp.eu.country.code:AT,BE,BG,CY,CZ,DE,DK,EE,ES,FI,FR,GR,HR,HU,IE,IT,LT,LU,LV,MT,NL,PL,PT,RO,SE,SI,SK}")
    private String euCode;

    @Override
    public AirHelpBaseRequest process(AirHelpBaseRequest request) {
        List<String> euList = Arrays.asList(euCode.split(","));
        // Assumes the caller passes a booking request; any other AirHelpBaseRequest subtype throws
        // ClassCastException here.
        AirHelpBookRequest bookRequest = (AirHelpBookRequest) request;
        log.info("airHelp insurance booking assemble Passengers info start orderNo : {}", bookRequest.getBooking().getOrderNo());

        // Only items with logical-delete flag 0 count; with none, the method stops here before any
        // further query.
        List<InsuranceOrderItem> orderItems = insuranceOrderItemMapper.selectList(new LambdaQueryWrapper<InsuranceOrderItem>().eq(InsuranceOrderItem::getOrderNo, bookRequest.getBooking().getOrderNo()).eq(InsuranceOrderItem::getLogicalDelete, 0));
        if (CollectionUtils.isEmpty(orderItems)) {
            return null;
        }

        // Duplicate passenger numbers across several items collapse in the set, so the IN query
        // names each passenger once.
        Set<String> passengerNos = orderItems.stream().map(InsuranceOrderItem::getPassengerNo).collect(Collectors.toSet());
        // The order of this result decides who becomes the coordinator below.
        List<OrderPassenger> passengerList = iOrderPassengerService.list(new LambdaQueryWrapper<OrderPassenger>().in(OrderPassenger::getPassengerId, passengerNos));

        LambdaQueryWrapper<OrderContact> queryWrapper = Wrappers.lambdaQuery();
        queryWrapper.eq(OrderContact::getOrderNo, bookRequest.getBooking().getOrderNo());
        // All contacts of the order are read, but only the first one's email and mobile are ever
        // used.
        List<OrderContact> passengerContact = orderContactMapper.selectList(queryWrapper);

        // Held in an AtomicInteger because the lambda cannot reassign a local int; it only marks
        // the first passenger.
        AtomicInteger count = new AtomicInteger(1);
        AirHelpBookRequest.TravelCoordinator travelCoordinator = new AirHelpBookRequest.TravelCoordinator();
        // The stream is sequential, so the coordinator writes happen in list order and the last
        // write wins.
        List<AirHelpBookRequest.PassengerPoJo> passengers = passengerList.stream().map(p -> {
            AirHelpBookRequest.PassengerPoJo passenger = new AirHelpBookRequest.PassengerPoJo();
            //非欧盟国家乘客，第一个是默认的Travel_coordinator
            if (count.get() == 1) {
                travelCoordinator.setFirst_name(p.getFirstName());
                travelCoordinator.setLast_name(p.getLastName());
                travelCoordinator.setResidency("non-eu");
                if (CollectionUtil.isNotEmpty(passengerContact)) {
                    travelCoordinator.setEmail(passengerContact.get(0).getEmail());
                    travelCoordinator.setPhone_number(passengerContact.get(0).getMobile());
                }
            }

            // Each EU passenger overwrites the coordinator, so the last EU passenger in the list
            // wins. For example, countries CN, DE, FR give the FR passenger with residency eu,
            // while CN, US keep the CN passenger as non-eu. A first passenger from the EU ends as
            // eu, since both blocks run for them.
            if (euList.contains(p.getCountryCode())) {
                travelCoordinator.setFirst_name(p.getFirstName());
                travelCoordinator.setLast_name(p.getLastName());
                travelCoordinator.setResidency("eu");
                if (CollectionUtil.isNotEmpty(passengerContact)) {
                    travelCoordinator.setEmail(passengerContact.get(0).getEmail());
                    travelCoordinator.setPhone_number(passengerContact.get(0).getMobile());
                }
            }

            // Every passenger gets the same first-contact email; with no contacts, the email stays
            // unset.
            if (CollectionUtil.isNotEmpty(passengerContact)) {
                passenger.setEmail(passengerContact.get(0).getEmail());
            }

            passenger.setFirst_name(p.getFirstName());
            passenger.setLast_name(p.getLastName());
            passenger.setId(p.getPassengerId());
            count.getAndIncrement();
            return passenger;
        }).collect(Collectors.toList());


        // Accepts only a non-deleted AirHelp order whose status is the payment-success supplier
        // code; selectOne throws if several rows match.
        MerchantInsuranceOrder merchantInsuranceOrder = merchantInsuranceOrderMapper.selectOne(new LambdaQueryWrapper<MerchantInsuranceOrder>().eq(MerchantInsuranceOrder::getOrderNo, bookRequest.getBooking().getOrderNo()).eq(MerchantInsuranceOrder::getLogicalDelete, 0).eq(MerchantInsuranceOrder::getProvider, "AirHelp").eq(MerchantInsuranceOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode()));
        if (merchantInsuranceOrder == null) {
            log.info("airHelp insurance booking no paid merchant insurance order, orderNo : {}", bookRequest.getBooking().getOrderNo());
            // The passengers and coordinator built above are dropped here, so the booking stays
            // untouched when no paid order exists.
            return null;
        }
        bookRequest.getBooking().setPassengers(passengers);
        bookRequest.getBooking().setTravel_coordinator(travelCoordinator);
        // SubscriptionDataHandler filters its insurance lookups on this insurance order number.
        bookRequest.getBooking().setInsuranceOrderNo(merchantInsuranceOrder.getInsuranceOrderNo());

        log.info("airHelp insurance booking assemble Passengers info end bookRequest : {}", JSONObject.toJSONString(bookRequest));

        return bookRequest;
    }
}
