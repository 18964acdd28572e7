/*
 * Response model for one insurance product query. It holds an id, a product number, the
 * compensation amount, cost, marked-up and sale prices, each paired with its own currency string,
 * plus version and language text. Lombok generates the accessors, equals, hashCode and toString.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

@Data
@ApiModel("查询airhelp保险产品信息")
public class AirHelpQueryDto implements Serializable {

    @ApiModelProperty(value = "主键")
    private Long id;

    @ApiModelProperty(value = "保险产品流水号")
    private String productNo;

    @ApiModelProperty(value = "airHelp保险赔偿金额")
    private BigDecimal compensationAmount;

    @ApiModelProperty(value = "airHelp保险赔偿金额币种")
    private String compensationCurrency;

    /**
     * The currency for this marked-up price is the plain currency field, not a field named after
     * it.
     */
    @ApiModelProperty(value = "保险加价价格")
    private BigDecimal insurancePrice;

    /**
     * The currency for this cost price is costCurrency.
     */
    @ApiModelProperty(value = "保险底价")
    private BigDecimal insuranceCostPrice;

    @ApiModelProperty(value = "保险底价币种")
    private String costCurrency;

    @ApiModelProperty(value = "保险加价价格币种")
    private String currency;

    @ApiModelProperty(value = "销售价格")
    private BigDecimal salePrice;

    @ApiModelProperty(value = "销售价格币种")
    private String salePriceCurrency;

    @ApiModelProperty(value = "airHep保险版本")
    private String insuranceVersion;

    @ApiModelProperty(value = "语种")
    private String textLanguage;
}
