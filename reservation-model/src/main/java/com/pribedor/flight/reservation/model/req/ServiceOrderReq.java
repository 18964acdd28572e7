package com.pribedor.flight.reservation.model.req;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.ancillary.ServiceReq;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 售后订单更新入参
 */
@EqualsAndHashCode(callSuper = false)
@Data
@ToString
public class ServiceOrderReq extends BaseModel {

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 业务号
     */
    private String bizNo;

    /**
     * 是否售后订单
     */
    private Boolean isAfterSale;

    /**
     * 订单状态
     */
    private OrderStatusEnum status;

    /**
     * 一个订单可以同时支持多服务
     * 服务列表
     */
    private List<ServiceReq> serviceList;

    /**
     * 币种
     */
    private String currency;

    /**
     * 总销售价
     */
    private BigDecimal totalSalePrice;

    /**
     * 总促销价
     */
    private BigDecimal totalPromotionPrice;

    /**
     * 出票时间
     */
    private LocalDateTime issueDateTime;

    /**
     * 行李包价增值服务使用的价格信息
     */
    private Map<String, String> baggageOrderRuleDetailMap;

}
