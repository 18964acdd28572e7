/*
 * Request data for an order of ancillary extras that implements Serializable itself instead of
 * extending BaseModel. It carries identifiers, flags, the per-passenger extras list, currency, a
 * rule-detail map, extra type, supplier and reference fields.
 */
package com.pribedor.flight.reservation.model.req;

import com.pribedor.flight.reservation.model.req.ancillary.ExtraReq;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@Data
public class ExtraOrderReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderNo;
    private String bizNo;
    private Boolean isAfterSale; // 是否售后
    private Boolean isAncillaryBundle; // 是否是综合增值产品订单
    private List<ExtraReq> extraList; // 乘客增值产品列表
    private String currency;

    private Map<String, String> extraOrderRuleDetailMap;

    private String extraType;

    private String productProvider; // 供应商标识


    private String referenceId; // 参考单号

    /**
     * BigDecimal keeps the verification amount exact; null until set.
     */
    private BigDecimal verifyPrice; // 验价金额
}
