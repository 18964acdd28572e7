/*
 * Maps t_order_action with only the auto-increment key and the two framework-filled timestamps, so
 * an insert supplies no caller data and only gets back the generated id. Chained setters return
 * this, so new OrderAction().setId(1L) yields the same object.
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
 * 预留单action状态表
 * No caller reads or writes a column of its own yet, so only the key and the timestamps are mapped.
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_action")
@ApiModel(value = "OrderAction对象", description = "预留单action状态表")
public class OrderAction implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
