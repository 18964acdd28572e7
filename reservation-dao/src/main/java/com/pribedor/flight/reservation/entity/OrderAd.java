/*
 * Maps t_order_ad, an advertising payment order tied to the company order through orderNo and to a
 * user order. It holds the amount paid, the related order's amount and the supplier settlement,
 * each with its own currency field, plus the payer's contact data and the payment result. Nothing
 * here converts between currencies: payToBusinessAmount with businessCurrency is a stored figure
 * set by whoever writes the row.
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
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 广告支付订单
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_ad")
@ApiModel(value = "OrderAd对象", description = "广告支付订单")
public class OrderAd implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("广告支付订单号")
    private String adOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("关联的用户订单号")
    private String userOrder;

    @ApiModelProperty("cid")
    private String cid;

    @ApiModelProperty("品牌")
    private String brand;

    @ApiModelProperty("meta")
    private String meta;

    @ApiModelProperty("市场")
    private String market;

    @ApiModelProperty("渠道")
    private String channel;

    /**
     * product and productNo both hold JSON array text that callers serialize and parse; the entity
     * checks neither.
     */
    @ApiModelProperty("产品, JSON数组文本")
    private String product;

    @ApiModelProperty("产品类型")
    private String productType;

    @ApiModelProperty("产品订单号, JSON数组文本")
    private String productNo;

    /**
     * Each amount sits beside its own currency field and the row holds no rate, so add or compare
     * two amounts only when their currencies match.
     */
    @ApiModelProperty("支付金额")
    private BigDecimal price;

    @ApiModelProperty("支付币种")
    private String currency;

    @ApiModelProperty("关联订单金额")
    private BigDecimal relateOrderPrice;

    @ApiModelProperty("关联订单币种")
    private String relateOrderCurrency;

    @ApiModelProperty("供应商")
    private String supplier;

    @ApiModelProperty("供应商结算金额")
    private BigDecimal supplierPrice;

    @ApiModelProperty("供应商结算币种")
    private String supplierCurrency;

    @ApiModelProperty("折算业务币种金额")
    private BigDecimal payToBusinessAmount;

    @ApiModelProperty("业务币种")
    private String businessCurrency;

    @ApiModelProperty("名")
    private String firstName;

    @ApiModelProperty("姓")
    private String lastName;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("区号")
    private String areaCode;

    @ApiModelProperty("电话")
    private String phone;

    @ApiModelProperty("国籍")
    private String nationality;

    @ApiModelProperty("支付地址")
    private String paymentUrl;

    /**
     * LocalDateTime carries no zone, so checking expiry against the current time only holds if
     * writer and reader use the same zone.
     */
    @ApiModelProperty("支付过期时间")
    private LocalDateTime expirationTime;

    /**
     * Per the annotation, 0 means unpaid, 1 paid and 2 failed. The field can also be null, and
     * unboxing null to int throws NullPointerException.
     */
    @ApiModelProperty("支付状态 0未支付 1已支付 2支付失败")
    private Integer paymentStatus;

    @ApiModelProperty("支付单号")
    private String paymentNo;

    @ApiModelProperty("交易号")
    private String transactionId;

    @ApiModelProperty("支付时间")
    private LocalDateTime payTime;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
