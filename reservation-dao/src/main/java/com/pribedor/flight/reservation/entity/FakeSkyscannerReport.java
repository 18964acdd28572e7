/*
 * Maps a row of the report table named in @TableName, holding the same order number and 0/1 flag
 * as the pre-report record plus the request body as text. Setters chain through @Accessors(chain =
 * true), and the create and update times are marked for MyBatis-Plus auto-fill.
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
 * 伪造Skyscanner上报记录
 */
@Data
@Accessors(chain = true)
@TableName(value = "fake_skyscanner_report")
@ApiModel(value = "FakeSkyscannerReport对象", description = "伪造Skyscanner上报记录")
public class FakeSkyscannerReport implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("订单号")
    private String orderNo;

    @ApiModelProperty("是否虚假订单 0否 1是")
    private Integer fake;

    /**
     * Kept as an unparsed String; nothing in this class parses or checks the JSON it holds.
     */
    @ApiModelProperty("上报请求")
    private String requestJson;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
