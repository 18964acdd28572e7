/*
 * Flat record of one order's customer, contact, payment and quantity data; Lombok's @Data
 * generates its accessors, equals, hashCode and toString.
 */
package com.pribedor.flight.reservation.model.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 风控数据
 */
@Data
public class RiskifiedResp implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "订单号")
    private String orderNo;
    private String firstName;
    private String lastName;
    @ApiModelProperty(value = "国籍编码")
    private String countryCode;
    private String email;
    private String address;
    private String areaCode;
    private String mobile;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private String payCurrency;
    /**
     * payPrice is read together with payCurrency; Lombok's equals treats 5.0 and 5.00 as
     * different.
     */
    private BigDecimal payPrice;
    /**
     * This is an Integer, so null means unset.
     */
    @ApiModelProperty(value = "数量")
    private Integer quantity;
}
