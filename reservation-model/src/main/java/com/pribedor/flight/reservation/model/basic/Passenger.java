package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * 乘机人信息. toString goes into the order hash of BeOdVo.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Passenger extends BaseModel {

    private String passengerId;

    /**
     * 前端乘客编号
     */
    private String passengerFrontNo;

    private String firstName;

    private String lastName;

    /**
     * 0 ADT, 1 CHD, 2 INF
     */
    private long ageType;

    /**
     * yyyyMMdd
     */
    private String birthday;

    /**
     * M or F
     */
    private String gender;

    private String nationality;

    private String cardType;

    private String cardNum;

    private String cardExpired;

    private String phone;

    private List<PriceInfo> priceInfos;

    /**
     * Identifies the same passenger again when an identical order is repeated.
     */
    public String frontInfo() {
        return lastName + "/" + firstName + "/" + birthday + "/" + cardNum;
    }
}
