/*
 * Holds one passenger of an order: names, type, gender, birth date, country code, email, document
 * type, expiry, issue place and number, phone, front-end info and number, audit fields and a
 * modification flag.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Answer copy of entity.OrderPassenger (same fields, same types).
 */
@Data
@ApiModel(value = "OrderPassenger对象", description = "订单乘客表")
public class OrderPassenger implements Serializable {

    /**
     * A fixed UID keeps serialization compatible when fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private String passengerId;

    @ApiModelProperty("订单编号")
    private String orderNo;

    @ApiModelProperty("业务订单编号")
    private String bizNo;

    @ApiModelProperty("乘客名")
    private String firstName;

    @ApiModelProperty("乘客姓")
    private String lastName;

    @ApiModelProperty("乘客类型")
    private String passengerType;

    @ApiModelProperty("性别")
    private String passengerGender;

    /**
     * birthday is a LocalDate, but cardExpired is a String, so expiry dates are neither parsed nor
     * compared here.
     */
    @ApiModelProperty("出生日期")
    private LocalDate birthday;

    @ApiModelProperty("国家二字码")
    private String countryCode;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("证件类型")
    private String cardType;

    @ApiModelProperty("证件有效期")
    private String cardExpired;

    @ApiModelProperty("证件签发地")
    private String cardIssuePlace;

    @ApiModelProperty("证件号")
    private String cardNo;

    @ApiModelProperty("联系电话")
    private String phone;

    @ApiModelProperty("乘客前端信息")
    private String passengerFrontInfo;

    @ApiModelProperty("前端乘客编号")
    private String passengerFrontNo;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private String createUserId;

    private String updateUserId;

    /**
     * This is an Integer flag: the annotation documents 1 as modified, and null and other values
     * are stored as given.
     */
    @ApiModelProperty("支付后乘客证件信息修改标志 1为修改")
    private Integer paxIdMod;

}
