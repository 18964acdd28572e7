/*
 * Records one order email send as a row through IOrderEmailHistoryService. saveEmailRecord copies
 * the request's fields onto a new OrderEmailHistory, turns the boolean send flag into a number and
 * reports the save as a ReservationResult.
 */
package com.pribedor.flight.reservation.domain;

import com.alibaba.fastjson.JSON;
import com.pribedor.flight.reservation.domain.reservation.IOrderEmailHistoryService;
import com.pribedor.flight.reservation.entity.OrderEmailHistory;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.OrderEmailRecordReq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderEmailDomain {
    private static final Logger log = LoggerFactory.getLogger(OrderEmailDomain.class);

    @Autowired
    private IOrderEmailHistoryService orderEmailHistoryService;

    /**
     * Returns success only when save reports true. A false result gives error, and an exception
     * thrown while mapping or saving is logged with the order number and also turned into error.
     */
    public ReservationResult saveEmailRecord(OrderEmailRecordReq orderEmailRecordReq) {
        log.info("saveEmailRecord:{}", JSON.toJSONString(orderEmailRecordReq));
        try {
            OrderEmailHistory orderEmailHistory = new OrderEmailHistory();
            orderEmailHistory.setOrderNo(orderEmailRecordReq.getOrderNo());
            orderEmailHistory.setOrderType(orderEmailRecordReq.getOrderType());
            orderEmailHistory.setEmailAdd(orderEmailRecordReq.getEmailAdd());
            orderEmailHistory.setEventCondition(orderEmailRecordReq.getEventCondition());
            orderEmailHistory.setContactName(orderEmailRecordReq.getContactName());
            // Create and update times and users are taken from the request as given; none are
            // filled in here.
            orderEmailHistory.setCreateTime(orderEmailRecordReq.getCreateTime());
            orderEmailHistory.setUpdateTime(orderEmailRecordReq.getUpdateTime());
            orderEmailHistory.setCreateUser(orderEmailRecordReq.getCreateUser());
            orderEmailHistory.setUpdateUser(orderEmailRecordReq.getUpdateUser());
            // The stored send status is numeric: 1 when the request's flag is true, 0 when it is
            // false.
            if (orderEmailRecordReq.isSendStatus()) {
                orderEmailHistory.setSendStatus(1);
            } else {
                orderEmailHistory.setSendStatus(0);
            }
            orderEmailHistory.setEmailTitle(orderEmailRecordReq.getEmailTitle());
            orderEmailHistory.setOrderStatus(orderEmailRecordReq.getOrderStatus());
            orderEmailHistory.setContent(orderEmailRecordReq.getContent());

            boolean save = orderEmailHistoryService.save(orderEmailHistory);
            if (save) {
                return ReservationResult.success();
            }
            return ReservationResult.error();
        } catch (Exception e) {
            log.error("saveEmailRecord orderNo:{},error:", orderEmailRecordReq.getOrderNo(), e);
            return ReservationResult.error();
        }
    }
}
