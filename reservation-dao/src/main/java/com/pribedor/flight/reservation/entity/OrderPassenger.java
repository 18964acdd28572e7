/*
 * MyBatis-Plus entity for the t_order_passenger table, with one row per passenger of an order,
 * holding name, type, birth date, contact and ID-document details. Lombok generates the accessors,
 * and chained setters return this, so code can write new
 * OrderPassenger().setOrderNo(no).setFirstName(name). The string constants hold column names for
 * building query wrappers.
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
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * <p>
 * 订单乘客表
 * </p>
 *
 */
@Data
@Accessors(chain = true)
@TableName("t_order_passenger")
@ApiModel(value = "OrderPassenger对象", description = "订单乘客表")
public class OrderPassenger implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * AUTO leaves id to the database's auto-increment, so id stays null until insert, after which
     * MyBatis-Plus writes the generated key back into this field.
     */
    @TableId(value = "id", type = IdType.AUTO)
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
     * LocalDate holds the date only, with no time or zone.
     */
    @ApiModelProperty("出生日期")
    private LocalDate birthday;

    @ApiModelProperty("国家二字码")
    private String countryCode;

    @ApiModelProperty("邮箱")
    private String email;

    @ApiModelProperty("证件类型")
    private String cardType;

    /**
     * Kept as a String rather than a date, so this class checks no expiry format or range.
     */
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

    /**
     * MyBatis-Plus auto-fill sets this only on insert, through the application's fill handler;
     * updates keep the stored value.
     */
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;

    /**
     * Auto-filled on both insert and update.
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;

    private String createUserId;

    private String updateUserId;

    @ApiModelProperty("支付后乘客证件信息修改标志 1为修改")
    private Integer paxIdMod;

    /**
     * Column names for wrappers, for example new
     * QueryWrapper<OrderPassenger>().eq(OrderPassenger.ORDER_NO, no). The fields
     * passengerFrontInfo, passengerFrontNo and paxIdMod have no constant, so queries on those
     * columns spell the name out.
     */
    public static final String ID = "id";

    public static final String PASSENGER_ID = "passenger_id";

    public static final String ORDER_NO = "order_no";

    public static final String BIZ_NO = "biz_no";

    public static final String FIRST_NAME = "first_name";

    public static final String LAST_NAME = "last_name";

    public static final String PASSENGER_TYPE = "passenger_type";

    public static final String PASSENGER_GENDER = "passenger_gender";

    public static final String BIRTHDAY = "birthday";

    public static final String COUNTRY_CODE = "country_code";

    public static final String EMAIL = "email";

    public static final String CARD_TYPE = "card_type";

    public static final String CARD_EXPIRED = "card_expired";

    public static final String CARD_ISSUE_PLACE = "card_issue_place";

    public static final String CARD_NO = "card_no";

    public static final String PHONE = "phone";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String CREATE_USER_ID = "create_user_id";

    public static final String UPDATE_USER_ID = "update_user_id";
}
