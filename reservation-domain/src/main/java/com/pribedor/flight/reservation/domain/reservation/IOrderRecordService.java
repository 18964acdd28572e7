/*
 * Service over OrderRecord rows that uses after-sale commit requests both to commit an order and
 * to edit its status, and reports success as a boolean.
 */
package com.pribedor.flight.reservation.domain.reservation;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.OrderRecord;
import com.pribedor.flight.reservation.model.req.AfterSaleCommitReq;

public interface IOrderRecordService extends IService<OrderRecord> {

    boolean commitOrder(AfterSaleCommitReq request);

    boolean editOrderStatus(AfterSaleCommitReq request);
}
