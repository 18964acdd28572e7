/*
 * Maps one row of merchant_extra_item, a supplier-side extra-product line for a passenger, tied to
 * its order by merchantExtraOrderNo. It holds the product name and type, a policy number and
 * product offer id, and mark-up, purchase and settle prices as BigDecimal. Rules stay as JSON text
 * and both timestamps are marked for auto-fill.
 */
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
 * 商户额外产品订单子项
 */
@Data
@TableName("merchant_extra_item")
@ApiModel(value = "MerchantExtraItem对象", description = "商户额外产品订单子项表")
public class MerchantExtraItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("商户额外产品子项编号")
    private String merchantExtraNo;

    @ApiModelProperty("商户额外产品订单号")
    private String merchantExtraOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("额外产品名称")
    private String extraProductName;

    @ApiModelProperty("额外产品类型")
    private String extraType;

    @ApiModelProperty("逻辑删除 0-否 1-是")
    private Integer logicalDelete;

    @ApiModelProperty("加价金额")
    private BigDecimal markUpPrice;

    @ApiModelProperty("关联的商户订单号")
    private String merchantOrderNoRelate;

    @ApiModelProperty("乘客编号")
    private String passengerNo;

    /**
     * Both policyNumber and productOfferId are plain Strings with no format or presence check in
     * this class.
     */
    @ApiModelProperty("保单号")
    private String policyNumber;

    @ApiModelProperty("产品报价ID")
    private String productOfferId;

    @ApiModelProperty("供应商")
    private String provider;

    /**
     * Purchase and settle prices are separate columns; neither is derived from the other or from
     * markUpPrice here.
     */
    @ApiModelProperty("采购价")
    private BigDecimal purchasePrice;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("结算价")
    private BigDecimal toPrice;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
