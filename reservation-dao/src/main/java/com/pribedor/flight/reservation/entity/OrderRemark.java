/*
 * Maps t_order_remark, a note on an order with its content, attachment links, source, log type,
 * event time and operator. operateUser, createUser and updateUser are three separate fields, and
 * unlike the two timestamps none of them is filled automatically.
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
 * 订单备注
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_remark")
@ApiModel(value = "OrderRemark对象", description = "订单备注")
public class OrderRemark implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("订单号")
    private String orderNo;

    @ApiModelProperty("日志类型")
    private Integer orderLogType;

    @ApiModelProperty("备注内容")
    private String remarkContent;

    /**
     * A JSON array held as one string, so adding an attachment means parsing the string,
     * appending, and writing the whole array back.
     */
    @ApiModelProperty("附件地址, JSON数组文本")
    private String attachmentUrls;

    @ApiModelProperty("备注来源")
    private Integer remarkSource;

    @ApiModelProperty("事件时间")
    private LocalDateTime eventTime;

    @ApiModelProperty("操作人")
    private String operateUser;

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
