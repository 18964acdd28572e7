/*
 * Response model for one ancillary bundle order. It holds the order numbers, status and bundle
 * type, the list of bundles included, a per-person price, total sale and promotion prices, and the
 * promotion rule detail. Lombok's equals and hashCode here use only these fields, not those
 * inherited from BaseModel.
 */
package com.pribedor.flight.reservation.model.resp;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.airytrip.enums.AncillaryBundleTypeEnum;
import com.pribedor.ancillary.model.dto.ancillaryBundle.Bundle;
import com.pribedor.flight.reservation.model.basic.AncillaryBundle;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
@ApiModel(value = "辅营捆绑包")
public class AncillaryBundleOrder extends BaseModel {

    /**
     * Fixes the serialization version identifier, so a stored or transmitted form stays readable
     * while these fields keep compatible types.
     */
    private static final long serialVersionUID = 2760732093042237403L;

    @ApiModelProperty(value = "辅营捆绑包订单号")
    private String ancillaryBundleOrderNo;

    @ApiModelProperty(value = "状态")
    private String status;

    @ApiModelProperty(value = "订单号")
    private String orderNo;

    @ApiModelProperty(value = "捆绑包类型")
    private AncillaryBundleTypeEnum bundleType;

    @ApiModelProperty(value = "捆绑包列表")
    private List<AncillaryBundle> ancillaryBundleList;

    /**
     * The only currency field here, so it applies to the per-person, sale and promotion prices
     * alike.
     */
    @ApiModelProperty(value = "币种")
    private String currency;

    @ApiModelProperty(value = "单人价")
    private BigDecimal perPersonPrice;

    @ApiModelProperty(value = "指导价")
    private BigDecimal totalSalePrice;

    @ApiModelProperty(value = "促销价")
    private BigDecimal totalPromotionPrice;

    /**
     * Typed as Bundle, although the name suggests a map.
     */
    @ApiModelProperty(value = "促销规则 内容json")
    private Bundle bundleOrderRuleDetailMap;

}
