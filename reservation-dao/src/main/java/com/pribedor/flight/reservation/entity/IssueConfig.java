/*
 * Maps one interception policy row of issue_config. Five match lists (cid, provider, airline,
 * departure and arrival airport) and the weekly windows are JSON arrays turned into Lists by type
 * handlers. A policy also holds a journey type, a flight-date range, an expiry time and a 0/1
 * validity flag. The class only holds these values; it does no matching itself.
 */
package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.pribedor.flight.reservation.model.config.JsonListStringTypeHandler;
import com.pribedor.flight.reservation.model.config.JsonListWayLayWeekTypeHandler;
import com.pribedor.flight.reservation.model.waylay.WayLayWeek;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 出票拦截政策
 * JSON array columns are read and written by the list type handlers of the model, so autoResultMap is on.
 */
@Data
@Accessors(chain = true)
@TableName(value = "issue_config", autoResultMap = true)
@ApiModel(value = "IssueConfig对象", description = "出票拦截政策")
public class IssueConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("政策id")
    private String policyId;

    /**
     * Per the column note, a "*" entry means no limit on this dimension; the other four string
     * lists follow the same rule.
     */
    @ApiModelProperty("cid, JSON数组, *为不限")
    @TableField(typeHandler = JsonListStringTypeHandler.class)
    private List<String> cid;

    @ApiModelProperty("供应商, JSON数组, *为不限")
    @TableField(typeHandler = JsonListStringTypeHandler.class)
    private List<String> provider;

    @ApiModelProperty("航司, JSON数组, *为不限")
    @TableField(typeHandler = JsonListStringTypeHandler.class)
    private List<String> airCode;

    @ApiModelProperty("出发机场, JSON数组, *为不限")
    @TableField(typeHandler = JsonListStringTypeHandler.class)
    private List<String> depAirport;

    @ApiModelProperty("到达机场, JSON数组, *为不限")
    @TableField(typeHandler = JsonListStringTypeHandler.class)
    private List<String> arrAirport;

    /**
     * 0 means no check; 1 and 2 limit the policy to one-way or round-trip journeys.
     */
    @ApiModelProperty("行程类型 0-不限制 1-单程 2-往返")
    private Integer journeyType;

    /**
     * LocalDate carries no time, so the range covers whole days; this class does not say whether
     * the end date is inclusive.
     */
    @ApiModelProperty("航班日期起")
    private LocalDate flightDateStart;

    @ApiModelProperty("航班日期止")
    private LocalDate flightDateEnd;

    /**
     * This column needs its own handler because its elements are WayLayWeek objects, not strings.
     */
    @ApiModelProperty("每周拦截时段, JSON数组")
    @TableField(typeHandler = JsonListWayLayWeekTypeHandler.class)
    private List<WayLayWeek> weekWaylayInfo;

    /**
     * expiredTime and validFlag are separate columns, so a row can be flagged valid yet already
     * past its expiry time.
     */
    @ApiModelProperty("过期时间")
    private LocalDateTime expiredTime;

    @ApiModelProperty("是否有效 0否 1是")
    private Integer validFlag;

    @ApiModelProperty("创建时间")
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

}
