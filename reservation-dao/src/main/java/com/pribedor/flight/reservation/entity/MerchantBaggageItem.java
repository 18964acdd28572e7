package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 商户行李订单子项
 */
@Data
@TableName("merchant_baggage_item")
@ApiModel(value = "MerchantBaggageItem对象", description = "商户行李订单子项表")
public class MerchantBaggageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("商户行李子项编号")
    private String merchantBaggageNo;

    @ApiModelProperty("商户行李订单号")
    private String merchantBaggageOrderNo;

    @ApiModelProperty("订单号")
    private String merchantOrderNo;

    /**
     * Not a column: filled by the join queries (selectAs) from the merchant order row.
     */
    @ApiModelProperty("商户订单号")
    @TableField(exist = false)
    private String supplierOrderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("行李类型")
    private String baggageCategory;

    @ApiModelProperty("行李规格")
    private String baggageSpecifications;

    /**
     * Not a column: filled by the join queries (selectAs) from the merchant order row.
     */
    @ApiModelProperty("币种")
    @TableField(exist = false)
    private String currency;

    @ApiModelProperty("财务结算价")
    private BigDecimal financeSettlePrice;

    @ApiModelProperty("航班编号")
    private String flightNo;

    /**
     * Not a column: filled by the join queries (selectAs) from the merchant order row.
     */
    @ApiModelProperty("是否售后 0-否 1-是")
    @TableField(exist = false)
    private Integer isAfterSale;

    @ApiModelProperty("逻辑删除 0-否 1-是")
    private Integer logicalDelete;

    @ApiModelProperty("加价金额")
    private BigDecimal markUpPrice;

    @ApiModelProperty("关联的商户订单号")
    private String merchantOrderNoRelate;

    @ApiModelProperty("乘客编号")
    private String passengerNo;

    @ApiModelProperty("供应商")
    private String provider;

    @ApiModelProperty("采购价")
    private BigDecimal purchasePrice;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    @ApiModelProperty("航段编号")
    private String segmentNo;

    @ApiModelProperty("分润")
    private BigDecimal shareProfit;

    @ApiModelProperty("状态")
    private Integer status;

    /**
     * Not a column: filled by the join queries (selectAs) from the merchant order row.
     */
    @ApiModelProperty("供应商")
    @TableField(exist = false)
    private String supplier;

    @ApiModelProperty("结算价")
    private BigDecimal toPrice;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
