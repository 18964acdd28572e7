/*
 * Maps one row of merchant_checkin_seat_item, a check-in or seat line for a passenger on a
 * segment, tied to its order by merchantCheckinSeatOrderNo. It holds several price views: cost,
 * finance settle, mark-up, share profit, settle price in two currencies, and the supplier's price
 * as JSON. Seat position and type are stored as text, and a trip state hash travels with the line.
 * Timestamps are marked for auto-fill.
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
 * 商户值机选座订单子项
 */
@Data
@TableName("merchant_checkin_seat_item")
@ApiModel(value = "MerchantCheckinSeatItem对象", description = "商户值机选座订单子项表")
public class MerchantCheckinSeatItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("商户值机选座子项编号")
    private String merchantCheckinSeatNo;

    @ApiModelProperty("商户值机选座订单号")
    private String merchantCheckinSeatOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    /**
     * Only 1 (check-in) and 2 (seat) are listed for this column; the seat fields below describe a
     * seat line.
     */
    @ApiModelProperty("子项类型 1-值机 2-选座")
    private Integer checkinSeatItemType;

    @ApiModelProperty("成本价")
    private BigDecimal costPrice;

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

    /**
     * Not a column: filled by the join queries (selectAs) from the merchant order row.
     */
    @ApiModelProperty("供应商订单号")
    @TableField(exist = false)
    private String providerNo;

    @ApiModelProperty("规则明细(JSON)")
    private String ruleDetailMap;

    /**
     * Row and column are both Strings, so seat 12A is kept as row "12" and column "A", and rows
     * sort as text, with "10" before "9".
     */
    @ApiModelProperty("座位列")
    private String seatMapColumn;

    @ApiModelProperty("座位行")
    private String seatMapRow;

    @ApiModelProperty("座位类型")
    private String seatType;

    @ApiModelProperty("航段编号")
    private String segmentNo;

    /**
     * Pairs with toPriceSettle: that amount is in this currency, while toPrice has no currency
     * column of its own on this table.
     */
    @ApiModelProperty("结算币种")
    private String settleCurrency;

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

    /**
     * JSON text kept as a String; nothing in this class parses it.
     */
    @ApiModelProperty("供应商价格(JSON)")
    private String supplierPriceJson;

    @ApiModelProperty("结算价")
    private BigDecimal toPrice;

    @ApiModelProperty("结算币种下的结算价")
    private BigDecimal toPriceSettle;

    /**
     * Only a hash is stored, so the trip state can be compared against it but not read back from
     * it.
     */
    @ApiModelProperty("行程状态hash")
    private String tripStateHash;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
}
