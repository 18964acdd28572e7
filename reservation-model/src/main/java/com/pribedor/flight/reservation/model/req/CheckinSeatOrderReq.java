/*
 * Request data for a check-in seat order: order and business numbers, inclusion, after-sale and
 * bundle flags, the per-passenger seat list, currency, sale and promotion totals, and a
 * rule-detail map.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.req.ancillary.CheckinSeatReq;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Lombok generates accessors, equals, hashCode and toString; each Boolean flag may be null as well
 * as true or false.
 */
@Data
public class CheckinSeatOrderReq extends BaseModel {
    private String orderNo;
    private String bizNo;
    private Boolean included; // 是否包含在订单中
    private Boolean isAfterSale; // 是否售后
    private Boolean isAncillaryBundle; // 是否是综合增值产品订单
    private List<CheckinSeatReq> checkinSeatList; // 乘客选座列表
    private String currency;
    private BigDecimal totalSalePrice;
    private BigDecimal totalPromotionPrice;
    private Map<String, String> checkinOrderRuleDetailMap;
}
