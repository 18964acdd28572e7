/*
 * Maps t_order_email_history, one row per email sent for an order. Each row holds the recipient,
 * contact name, title, full body, the triggering event and whether the send succeeded, with
 * orderType stored beside orderNo.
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
 * 订单邮件发送记录
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_email_history")
@ApiModel(value = "OrderEmailHistory对象", description = "订单邮件发送记录")
public class OrderEmailHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("订单号")
    private String orderNo;

    @ApiModelProperty("订单类型")
    private Integer orderType;

    /**
     * This status is a String, while the other status fields in this package are Integer, so
     * values cannot be compared across them without conversion.
     */
    @ApiModelProperty("订单状态")
    private String orderStatus;

    @ApiModelProperty("触发事件")
    private String eventCondition;

    @ApiModelProperty("收件地址")
    private String emailAdd;

    @ApiModelProperty("联系人")
    private String contactName;

    @ApiModelProperty("邮件标题")
    private String emailTitle;

    @ApiModelProperty("邮件内容")
    private String content;

    /**
     * Per the annotation, 0 means failed and 1 succeeded; a null value is neither.
     */
    @ApiModelProperty("发送状态 0失败 1成功")
    private Integer sendStatus;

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
