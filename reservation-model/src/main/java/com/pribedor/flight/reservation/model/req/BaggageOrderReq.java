/*
 * Holds a baggage order request: the order and business numbers, flags for inclusion, product
 * packaging and repurchase, a status, and the baggage items. It also carries price totals in one
 * currency, an issue time and a string-keyed map of rule details. The flags are wrapper Booleans,
 * so each may be null when unset.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.ancillary.BaggageReq;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

@Data
public class BaggageOrderReq extends BaseModel {

    private String orderNo;

    private String bizNo;

    private Boolean included;

    private Boolean isProductPackage;
    
    //二次购买
    private Boolean isAfterSale;

    private OrderStatusEnum status;

    private List<BaggageReq> baggageList;

    private String currency;

    private BigDecimal totalSalePrice;

    private BigDecimal totalPromotionPrice;

    private LocalDateTime issueDateTime;

    private Map<String, String> baggageOrderRuleDetailMap;

}
