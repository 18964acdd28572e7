/*
 * Maps t_order_history_log, an audit row recording, for an order, which table and module changed,
 * the old and new values as text, who made the change and when. eventTime is set by the caller and
 * is kept apart from createTime, which the fill handler sets at insert.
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
 * 订单历史log表
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_history_log")
@ApiModel(value = "OrderHistoryLog对象", description = "订单历史log表")
public class OrderHistoryLog implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("订单号")
    private String orderNo;

    @ApiModelProperty("日志类型")
    private Integer orderLogType;

    @ApiModelProperty("事件时间")
    private LocalDateTime eventTime;

    @ApiModelProperty("修改的表")
    private String tableName;

    @ApiModelProperty("修改模块")
    private String modifiedModule;

    /**
     * oldValue and newValue are free text; nothing here fixes their format, so readers must know
     * how the writer encoded them.
     */
    @ApiModelProperty("旧值")
    private String oldValue;

    @ApiModelProperty("新值")
    private String newValue;

    @ApiModelProperty("操作人")
    private String operateUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
