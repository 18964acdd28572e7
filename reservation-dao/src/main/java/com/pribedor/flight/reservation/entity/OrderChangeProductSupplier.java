/*
 * Maps t_order_change_product_supplier, with the same fields as OrderChangeProduct: change order
 * number, status and last modifier. Lombok equality checks the class, so an instance of this class
 * never equals an OrderChangeProduct that holds the same values.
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
 * 改期供应商产品表
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_change_product_supplier")
@ApiModel(value = "OrderChangeProductSupplier对象", description = "改期供应商产品表")
public class OrderChangeProductSupplier implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("改期订单号")
    private String changeOrderNo;

    @ApiModelProperty("状态")
    private Integer orderStatus;

    /**
     * Set by callers; unlike updateTime, it gets no automatic fill.
     */
    @ApiModelProperty("修改人")
    private String updateUser;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
