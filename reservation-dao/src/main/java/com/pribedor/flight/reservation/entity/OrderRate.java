/*
 * Maps t_order_rate, an exchange rate saved against an order. Each row holds the source and target
 * currency, the rate, its type and where the rate came from.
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
import java.time.LocalDateTime;

/**
 * 订单汇率
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_rate")
@ApiModel(value = "OrderRate对象", description = "订单汇率")
public class OrderRate implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("订单号")
    private String orderNo;

    @ApiModelProperty("汇率类型")
    private Integer orderRateType;

    @ApiModelProperty("原币种")
    private String oriCurrency;

    @ApiModelProperty("目标币种")
    private String tarCurrency;

    /**
     * Stored as text, not a number. Parse it with new BigDecimal(rate) before use; that throws
     * NumberFormatException on non-numeric text such as an empty string. For example, new
     * BigDecimal("7.1234") keeps all four decimals exactly, which a double parse would not
     * guarantee.
     */
    @ApiModelProperty("汇率")
    private String rate;

    @ApiModelProperty("汇率来源")
    private String rateSource;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
