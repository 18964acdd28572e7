/*
 * Describes one insurance order: ids and status, three Boolean flags, provider and product type,
 * the insured items, currency, two totals and a map of rule texts keyed by id.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.flight.reservation.model.basic.Insurance;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@ApiModel(value = "辅营保险")
public class InsuranceOrder extends BaseModel {
    @ApiModelProperty(value = "保险订单号")
    private String insuranceOrderNo;
    @ApiModelProperty(value = "状态")
    private String status;
    @ApiModelProperty(value = "订单号")
    private String orderNo;
    /**
     * For a Boolean wrapper field named isAfterSale, Lombok generates getIsAfterSale and
     * setIsAfterSale, and null is a third state.
     */
    @ApiModelProperty(value = "是否是售后")
    private Boolean isAfterSale;
    @ApiModelProperty(value = "是否在支付页")
    private Boolean onPaymentPage;
    @ApiModelProperty(value = "是否弹窗")
    private Boolean isPopUps;
    @ApiModelProperty(value = "供应商")
    private String productProvider;
    @ApiModelProperty(value = "产品类型")
    private String productType;
    @ApiModelProperty(value = "保险列表")
    private List<Insurance> insuranceList;
    @ApiModelProperty(value = "币种")
    private String currency;
    @ApiModelProperty(value = "指导价")
    private BigDecimal totalSalePrice;
    @ApiModelProperty(value = "促销价")
    private BigDecimal totalPromotionPrice;
    @ApiModelProperty(value = "促销规则 key:id value:内容json")
    private Map<String, String> insuranceOrderRuleDetailMap;
}
