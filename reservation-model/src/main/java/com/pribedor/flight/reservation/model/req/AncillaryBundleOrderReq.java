/*
 * Request model for a bundle of ancillary products on an order, with its status, totals, currency
 * and exchange rates. Lombok generates getters, setters and toString. Because callSuper is false,
 * equals and hashCode use only the fields declared here and ignore any state inherited from
 * BaseModel.
 */
package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.airytrip.enums.AncillaryBundleTypeEnum;
import com.pribedor.ancillary.model.dto.ancillaryBundle.Bundle;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.ancillary.BundleReq;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class AncillaryBundleOrderReq extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * 总订单号
     */
    private String orderNo;

    private String bizNo;

    /**
     * 是否售后中
     */
    private Boolean isAfterSale;

    private OrderStatusEnum status;

    private List<BundleReq> bundleList;

    /**
     * 出票币种
     */
    private String currency;

    /**
     * 总售价
     */
    private BigDecimal totalSalePrice;

    /**
     * 总推广费
     */
    private BigDecimal totalPromotionPrice;

    /**
     * 出票完成时间
     */
    private LocalDateTime issueDateTime;

    /**
     * Despite its name, this holds a single Bundle, not a Map.
     */
    private Bundle bundleOrderRuleDetailMap;

    /**
     * 套餐类型
     */
    private AncillaryBundleTypeEnum bundleType;

    /**
     * 汇率集合
     */
    private Map<String, CurrencyExchangeRate> exchangeRate;

}
