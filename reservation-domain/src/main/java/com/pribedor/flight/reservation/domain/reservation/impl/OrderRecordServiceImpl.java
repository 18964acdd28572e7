/*
 * Records after-sale work orders and marks the parent order as having one. commitOrder, in one
 * transaction, reads the order by order number, sets a bit in its after-sale flag chosen by the
 * request type, writes the flag back, then saves a new record copied from the request.
 * editOrderStatus changes the status of records found by their record order number. The order
 * table is reached only through the general order service.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.flight.reservation.dao.OrderRecordMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRecordService;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderRecord;
import com.pribedor.flight.reservation.model.req.AfterSaleCommitReq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 售后工单表 服务实现类
 * </p>
 *
 */
@Service
public class OrderRecordServiceImpl extends ServiceImpl<OrderRecordMapper, OrderRecord> implements IOrderRecordService {
    private static final Logger log = LoggerFactory.getLogger(OrderRecordServiceImpl.class);

    /**
     * Used for both the read and the update of the order row in commitOrder.
     */
    @Autowired
    private IOrderGeneralService orderGeneralService;



    /**
     * Any exception, checked or not, rolls back both the flag update and the record insert
     * together.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean commitOrder(AfterSaleCommitReq afterSaleCommitReq) {
        log.info("OrderRecordServiceImpl commitOrder afterSaleCommitReq:{} ", JSON.toJSONString(afterSaleCommitReq));
        // Expects an order row for the request's order number; its after-sale flag must be present
        // before the bit is set.
        OrderGeneral one = orderGeneralService.lambdaQuery()
                .eq(OrderGeneral::getOrderNo, afterSaleCommitReq.getOrderNo())
                .one();
        //售后是bit  1 2 4
        Integer orderAfterSaleFlag = one.getOrderAfterSale();
        // For a non-negative flag the binary text parses back to the same value, e.g. 5 becomes
        // "101" and then 5 again.
        String binaryString = Integer.toBinaryString(orderAfterSaleFlag);
        int oldFlog = Integer.parseInt(binaryString, 2);
        byte position = 0;
        // Types 1, 2 and 3 map to bits 1, 2 and 4; type 4 and any other value leave position 0, so
        // the flag is written back unchanged.
        switch (afterSaleCommitReq.getAfterSaleType()) {
            case 1:
                position = 1 << 0;
                break;
            case 2:
                position = 1 << 1;
                break;
            case 3:
                position = 1 << 2;
                break;
            case 4:
                break;
            default:

                break;
        }

//对一个数的特定位进行置位操作，其中的一个 等于0 无效； 等于1 有效
        int newFlag = oldFlog | position;
        // Example: old flag 5 with type 2 gives 5 | 2 = 7; updated is true when at least one row
        // changed.
        boolean updated = orderGeneralService.lambdaUpdate()
                .set(OrderGeneral::getOrderAfterSale, newFlag)
                .eq(OrderGeneral::getOrderNo, afterSaleCommitReq.getOrderNo())
                .update();

        OrderRecord orderRecord = new OrderRecord();
        // Copies same-named properties from the request first, so the explicit sets below decide
        // the final id, passenger name and details.
        BeanUtils.copyProperties(afterSaleCommitReq, orderRecord);
        // A fresh id per call means repeating the same request inserts a second record.
        orderRecord.setRecordId(UUIDGenerator.getUUID());
        orderRecord.setPassengerName(afterSaleCommitReq.getPassengerName());
        orderRecord.setRecordDetails(afterSaleCommitReq.getRecordDetails());
        boolean save = save(orderRecord);
        log.info("OrderRecordServiceImpl commitOrder save:{} updated:{}",save,updated);

        // True only when both the flag update and the insert report success.
        return updated && save;

    }

    @Override
    public boolean editOrderStatus(AfterSaleCommitReq afterSaleCommitReq) {
        // Updates every record carrying this record order number; returns false when none match.
        boolean update = lambdaUpdate()
                .set(OrderRecord::getRecordStatus, afterSaleCommitReq.getRecordStatus())
                .eq(OrderRecord::getRecordOrderNo, afterSaleCommitReq.getRecordOrderNo())
                .update();
        return update;
    }
}
