/*
 * Maps one row of the short_url table for MyBatis-Plus, pairing a short code and brand with a full
 * long URL for an order, plus creation and expiry times and an access counter; Lombok generates
 * accessors, chainable setters returning this, equals, hashCode and toString.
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
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * <p>
 * 短链信息表
 * </p>
 */
@TableName("short_url")
@ApiModel(value = "ShortUrl对象", description = "短链信息表")
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class ShortUrl implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the key on insert, so callers leave it null.
     */
    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("原始订单号")
    private String originalOrder;

    @ApiModelProperty("短码")
    private String shortCode;

    @ApiModelProperty("品牌")
    private String brand;

    @ApiModelProperty("完整长链接")
    private String longUrl;

    /**
     * Marked for MyBatis-Plus automatic filling on insert only, not on update.
     */
    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("过期时间")
    private LocalDateTime expireTime;

    /**
     * Boxed Integer, so a new object holds null rather than 0 until set.
     */
    @ApiModelProperty("访问次数")
    private Integer accessCount;


}
