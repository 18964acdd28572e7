package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredDTO;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredStatusDTO;
import com.pribedor.flight.reservation.model.resp.AdpaymentOrder;

/**
 * @descr 广告支付逻辑
 */
public interface AdPaymentService {

    /**
     * 根据数码广告订单号获取支付卡单号
     * @param adOrderNo 数码广告支付单号
     */
    public ReservationResult<AdpaymentOrder> getByAdOrderNo(String adOrderNo);

    /**
     * 根据支付单号查询是否存在，以及是否过期
     * @param adPaymentExpiredReq
     */
    public ReservationResult<AdPaymentExpiredStatusDTO> isExistNoExpired(AdPaymentExpiredDTO adPaymentExpiredReq);
}
