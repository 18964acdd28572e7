/*
 * Holds one order contact: ids, order and business numbers, name, email, phone split into area
 * code and number, address, postcode and audit fields. Lombok's @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Answer copy of entity.OrderContact (same fields, same types).
 */
@Data
@ApiModel(value = "OrderContact对象", description = "订单联系人")
public class OrderContact implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization compatible across added or removed fields.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键")
    private Long id;

    @ApiModelProperty("联系人id")
    private String contactId;

    @ApiModelProperty("公司总订单号")
    private String orderNo;

    @ApiModelProperty("业务单编号")
    private String bizNo;

    @ApiModelProperty("姓名")
    private String name;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("区号")
    private String areaCode;

    /**
     * Area code and mobile are separate free-form strings; nothing here joins or validates them.
     */
    @ApiModelProperty("手机号")
    private String mobile;

    @ApiModelProperty("地址")
    private String address;

    @ApiModelProperty("邮编")
    private String postcode;

    @ApiModelProperty("创建人")
    private String createUserId;

    @ApiModelProperty("修改人")
    private String updateUserId;

    @ApiModelProperty("创建时间")
    private LocalDateTime createTime;

    @ApiModelProperty("修改时间")
    private LocalDateTime updateTime;

}
