package com.pribedor.flight.reservation.model.req.ancillary;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.enums.BaggageCategoryEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.util.Map;

/**
 * <p>
 * 行李订购详情
 * </p>
 *
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class BaggageReq extends BaseModel {

    /**
     * 行李订单号
     */
    private String baggageNo;

    /**
     * 航段订单号
     */
    private String segmentNo;

    /**
     * 航班号
     */
    private String flightNo;

    /**
     * 乘机人编号
     */
    private String passengerNo;

    /**
     * 行李类型
     */
    private BaggageCategoryEnum baggageCategory;

    /**
     * 行李规格
     */
    private String baggageSpecifications;

    /**
     * 行李规则详情map
     */
    private Map<String, String> ruleDetailMap;

    /**
     * 订单状态
     */
    private OrderStatusEnum status;

    /**
     * 供应商平台
     */
    private String provider;

    /**
     * 成本金额
     */
    private BigDecimal costPrice;

    /**
     * 加价金额
     */
    private BigDecimal markUpPrice;

    /**
     * 加价金额币别
     */
    private String markUpCurrency;

    /**
     * 订单商品售价
     */
    private BigDecimal salePrice;

    /**
     * 供应商币别
     */
    private String supplierCurrency;

    /**
     * 供应商金额
     */
    private BigDecimal supplierCostPrice;
}
