/*
 * Maps t_order_schedule_change, a schedule-change record for a company order. Each row holds the
 * supplier's order number, the PNR and airline PNR, the marketing airline, the original departure
 * time and the change date. It keeps two statuses: orderStatus for the record itself, and
 * userOrderStatus for the state the order was in when the schedule change came in.
 * statusUpdateTime records when the status was last updated.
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
 * 航变单
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_schedule_change")
@ApiModel(value = "OrderScheduleChange对象", description = "航变单")
public class OrderScheduleChange implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("航变单号")
    private String scheduleOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("供应商订单号")
    private String supplierOrderNo;

    @ApiModelProperty("供应商")
    private String supplierName;

    @ApiModelProperty("航变单状态")
    private Integer orderStatus;

    @ApiModelProperty("航变时的订单状态")
    private Integer userOrderStatus;

    @ApiModelProperty("航变类型")
    private Integer scheduleType;

    @ApiModelProperty("来源")
    private Integer source;

    @ApiModelProperty("meta")
    private String meta;

    @ApiModelProperty("pnr")
    private String pnr;

    @ApiModelProperty("航司pnr")
    private String airPnr;

    @ApiModelProperty("营销航司")
    private String marketingAirline;

    @ApiModelProperty("原出发时间")
    private LocalDateTime departureTime;

    /**
     * Stored as text, while departureTime is a LocalDateTime, so comparing the two requires
     * parsing this string first; the entity fixes no format for it.
     */
    @ApiModelProperty("航变日期")
    private String changeDate;

    @ApiModelProperty("状态更新时间")
    private LocalDateTime statusUpdateTime;

    @ApiModelProperty("逻辑删除 0否 1是")
    private Integer isLogicDelete;

    @ApiModelProperty("创建人")
    private String createUser;

    @ApiModelProperty("修改人")
    private String updateUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
