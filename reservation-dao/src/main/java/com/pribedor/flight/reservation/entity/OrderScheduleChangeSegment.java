/*
 * Maps one row of t_order_schedule_change_segment, a flight segment affected by a schedule change,
 * through MyBatis-Plus. Lombok @Data generates the accessors, and @Accessors(chain = true) makes
 * each setter return the object so calls can be chained. Each row ties to a schedule-change order
 * and to the company's overall order by their numbers, and pairs a new segment id with the
 * original segment id.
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
 * 航变航段
 */
@Data
@Accessors(chain = true)
@TableName(value = "t_order_schedule_change_segment")
@ApiModel(value = "OrderScheduleChangeSegment对象", description = "航变航段")
public class OrderScheduleChangeSegment implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("航变单号")
    private String scheduleOrderNo;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("新航段id")
    private String segmentId;

    @ApiModelProperty("原航段id")
    private String originalSegmentId;

    @ApiModelProperty("航段变化类型")
    private Integer segmentStatus;

    @ApiModelProperty("航班号")
    private String flightNo;

    @ApiModelProperty("出发机场")
    private String depAirportCode;

    @ApiModelProperty("出发城市")
    private String depCityCode;

    @ApiModelProperty("出发国家")
    private String depCountryCode;

    @ApiModelProperty("出发航站楼")
    private String depTerminal;

    @ApiModelProperty("到达机场")
    private String arrAirportCode;

    @ApiModelProperty("到达城市")
    private String arrCityCode;

    @ApiModelProperty("到达国家")
    private String arrCountryCode;

    @ApiModelProperty("到达航站楼")
    private String arrTerminal;

    @ApiModelProperty("出发当地时间")
    private LocalDateTime depDateTime;

    @ApiModelProperty("出发北京时间")
    private LocalDateTime depTimeDb;

    @ApiModelProperty("到达当地时间")
    private LocalDateTime arrDateTime;

    @ApiModelProperty("到达北京时间")
    private LocalDateTime arrTimeDb;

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
