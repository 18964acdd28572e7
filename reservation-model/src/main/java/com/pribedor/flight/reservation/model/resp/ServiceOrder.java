/*
 * Holds one packaged ancillary-service order returned to callers. It ties a package order number
 * to its parent order number and names the package type. It lists the bundled Service items and
 * gives a guide-price total and a promotion-price total in the stated currency. Promotion rules
 * are kept as a map from rule id to that rule's JSON text, unparsed.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.basic.Service;
import com.pribedor.flight.reservation.model.enums.ServiceProductTypeEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Lombok generates accessors, equals, hashCode and toString from these fields only, so by default
 * the generated equals and hashCode ignore any state held in BaseModel.
 */
@Data
@ApiModel(value = "辅营服务打包")
public class ServiceOrder extends BaseModel {

    /**
     * 辅营服务打包订单号
     */
    @ApiModelProperty(value = "辅营服务打包订单号")
    private String serviceOrderNo;

    /**
     * 状态
     */
    @ApiModelProperty(value = "状态")
    private String status;

    /**
     * 订单号
     */
    @ApiModelProperty(value = "订单号")
    private String orderNo;

    /**
     * 服务打包类型
     */
    @ApiModelProperty(value = "服务打包类型")
    private ServiceProductTypeEnum serviceProductType;

    /**
     * 服务列表
     */
    @ApiModelProperty(value = "服务列表")
    private List<Service> serviceList;

    /**
     * 币种
     */
    @ApiModelProperty(value = "币种")
    private String currency;

    /**
     * 指导价
     */
    @ApiModelProperty(value = "指导价")
    private BigDecimal totalSalePrice;

    /**
     * 促销价
     */
    @ApiModelProperty(value = "促销价")
    private BigDecimal totalPromotionPrice;

    /**
     * 促销规则
     * key:id value:内容json
     */
    @ApiModelProperty(value = "促销规则 key:id value:内容json")
    private Map<String, String> serviceOrderRuleDetailMap;
}
