/*
 * Adds booking references, a source brand and a single AirHelp plan subscription to a booking
 * request. Ticket PNRs for the order become references, and the first air order's brand becomes
 * the source. The insurance items and the insurance order found under the booking's insurance
 * order number then supply the subscription's price, currency and version. That number is the one
 * PassengersDataHandler writes into the booking, so this handler depends on it already being set.
 */
package com.pribedor.flight.reservation.domain.handler.airhelp;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.OrderBizAirMapper;
import com.pribedor.flight.reservation.dao.OrderTicketMapper;
import com.pribedor.flight.reservation.domain.handler.InsuranceBusinessHandler;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBaseRequest;
import com.pribedor.provider.aggregator.model.airhelp.AirHelpBookRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SubscriptionDataHandler")
public class SubscriptionDataHandler implements InsuranceBusinessHandler<AirHelpBaseRequest, AirHelpBaseRequest> {

    private static final Logger log = LoggerFactory.getLogger(SubscriptionDataHandler.class);

    @Autowired
    OrderTicketMapper orderTicketMapper;

    @Autowired
    OrderBizAirMapper orderBizAirMapper;

    @Autowired
    private InsuranceOrderItemMapper insuranceOrderItemMapper;

    @Autowired
    private InsuranceOrderMapper insuranceOrderMapper;

    @Override
    public AirHelpBaseRequest process(AirHelpBaseRequest request) {
        AirHelpBookRequest bookRequest = (AirHelpBookRequest) request;
        log.info("airHelp insurance booking assemble Subscription info start orderNo : {}", bookRequest.getBooking().getOrderNo());

        List<OrderTicket> orderTickets = orderTicketMapper.selectList(new LambdaQueryWrapper<OrderTicket>().eq(OrderTicket::getOrderNo, bookRequest.getBooking().getOrderNo()));
        List<String> references = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(orderTickets)) {
            // Tickets without a PNR are skipped; tickets that share a PNR add it once each.
            orderTickets.forEach(item -> {
                if (StringUtils.isNotEmpty(item.getPnr())) {
                    references.add(item.getPnr());
                }
            });
            // References are replaced only when at least one PNR was found; otherwise the booking
            // keeps whatever it already held.
            if (CollectionUtil.isNotEmpty(references)) {
                bookRequest.getBooking().setReferences(references);
            }
        }

        List<OrderBizAir> orderBizAirs = orderBizAirMapper.selectList(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, bookRequest.getBooking().getOrderNo()));

        if (CollectionUtil.isNotEmpty(orderBizAirs)) {
            // Only the first air order row is used, and its brand is lowercased, e.g. "ABC"
            // becomes "abc".
            bookRequest.getBooking().setSource(orderBizAirs.get(0).getBrand().toLowerCase());
        }

        // Items are matched by insurance order number rather than order number, so they belong to
        // the paid insurance order chosen earlier.
        List<InsuranceOrderItem> insuranceOrderItems = insuranceOrderItemMapper.selectList(new LambdaQueryWrapper<InsuranceOrderItem>().eq(InsuranceOrderItem::getInsuranceOrderNo, bookRequest.getBooking().getInsuranceOrderNo()).eq(InsuranceOrderItem::getLogicalDelete, 0));

        // Narrowed by order number, provider and insurance order number together, counting
        // non-deleted rows only.
        InsuranceOrder insuranceOrder = insuranceOrderMapper.selectOne(new LambdaQueryWrapper<InsuranceOrder>().eq(InsuranceOrder::getOrderNo, bookRequest.getBooking().getOrderNo()).eq(InsuranceOrder::getLogicalDelete, 0).eq(InsuranceOrder::getProductProvider, "AirHelp").eq(InsuranceOrder::getInsuranceOrderNo, bookRequest.getBooking().getInsuranceOrderNo()));
        List<AirHelpBookRequest.Subscription> subscriptions = new ArrayList<>();
        // At most one subscription is built however many items exist, and its version comes from
        // the first item's insurance type.
        if (CollectionUtil.isNotEmpty(insuranceOrderItems)) {
            AirHelpBookRequest.Subscription subscription = new AirHelpBookRequest.Subscription();
            subscription.setPlan("ahplus");
            // The total sale price is sent as text through its toString form.
            subscription.setPrice(insuranceOrder.getTotalSalePrice().toString());
            subscription.setCurrency(insuranceOrder.getCurrency());
            subscription.setVersion(insuranceOrderItems.get(0).getInsuranceType());
            // The sale date is the current day as yyyy-MM-dd at assembly time, not the payment
            // time.
            subscription.setDate_of_sell(DateUtil.formatDate(new Date()));
            // A fresh random id on each call, so assembling the same booking twice produces
            // different subscription ids.
            subscription.setId(UUID.randomUUID().toString());
            subscriptions.add(subscription);
        }

        // Set even when the list is empty, which replaces any subscriptions the booking held
        // before.
        bookRequest.getBooking().setSubscriptions(subscriptions);

        log.info("airHelp insurance booking assemble Subscription info end bookRequest : {}", JSONObject.toJSONString(bookRequest));

        // Returns the same object that was cast and filled in; this handler never returns null.
        return request;
    }
}
