/*
 * Price categories, each with a numeric code and a label, which can be resolved from the code
 * through a JavaEnumUtils registry that the constructor fills.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

public enum PriceCategoryEnum {
    /**
     * TICKET_ADT  成人票价/税费 Base fare/Tax
     */
    TICKET_ADT(10001, "TICKET_ADT"),

    /**
     * TICKET_CHD  儿童票价/税费 Base fare/Tax
     */
    TICKET_CHD(10002,"TICKET_CHD"),

    /**
     * TICKET_INF 婴儿票价/税费 Base fare/Tax
     */
    TICKET_INF(10003, "TICKET_INF"),

    /**
     * BAGGAGE 行李价格
     */
    BAGGAGE(10004, "BAGGAGE"),

    /**
     * INSURANCE 保险价格
     */
    INSURANCE(10005, "INSURANCE"),

    TICKET_REFUND(10006, "TICKET_REFUND"),


    UNKNOW(10099, "UNKNOW_CATEGORY"),
    ;

    /**
     * Registers each constant under its fully qualified class name followed by its code, so
     * BAGGAGE is stored under ...PriceCategoryEnum10004, the same key that valueOf(int) builds.
     */
    PriceCategoryEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    /**
     * Overloads the built-in valueOf(String); a code with no registered constant, such as 10007,
     * resolves to UNKNOW instead of throwing.
     */
    public static PriceCategoryEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(PriceCategoryEnum.class.getName() + code);
        return null != obj ? (PriceCategoryEnum) obj : UNKNOW;
    }


    private int code;

    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
