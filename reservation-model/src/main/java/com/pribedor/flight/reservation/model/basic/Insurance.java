/*
 * Carries one insurance item tied to a passenger by passengerNo, with its identifiers, provider,
 * status, rule text and prices.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString; equality compares only this
 * class's fields, not those inherited from BaseModel.
 */
@Data
public class Insurance extends BaseModel {

    private String insuranceNo;     //保险编号

    private String passengerNo;     //乘客编号
    
    private String insuranceType;   //保险类型

    private String insuranceOrderNo;//保险订单号

    private String insuranceRefId;  //保险外部实体ID

    private String provider;        //提供方

    private String status;          //状态

    private Map<String, String> ruleDetailMap;     //规则文案

    private BigDecimal costPrice;           //成本价格

    private BigDecimal salePrice;           //销售价格

    private BigDecimal promotionPrice;      //优惠价格

    private BigDecimal itemPrice;           //明细价格
}
