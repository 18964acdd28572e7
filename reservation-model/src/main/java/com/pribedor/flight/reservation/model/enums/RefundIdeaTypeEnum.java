/*
 * Refund reasons, each with a numeric code, a name used for text lookup and a type label that
 * several reasons share. A constant can be found by code through the JavaEnumUtils registry that
 * the constructor fills, or by name through a linear scan. Both lookups fall back to UNKNOW rather
 * than throwing.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

import org.apache.commons.lang.StringUtils;

public enum RefundIdeaTypeEnum {
    //自愿退款 Voluntary refund Voluntary
    VOLUNTARY(1, "Voluntary", "Voluntary"),
    //非自愿退款 Involuntary refund Involuntary
    INVOLUNTARY(2, "Involuntary","Involuntary"),
    //出票失败 Issued failed IssuedFailed
    ISSUED_FAILED(3, "IssuedFailed","UNKNOW"),
    //出票拦截 IssuingIntercept Issuing intercept
    ISSUING_INTERCEPT(4, "IssuingIntercept","UNKNOW"),
    //弃票   voidRefund Void
    VOID_REFUND(5, "Void","UNKNOW"),
    //24小时免费退款：24HourWorryFreeRefund 24-hour zero worry refund
    WORRY_FREE_REFUND_24HOUR(6, "24HourWorryFreeRefund","Voluntary"),
    //RFAR价格保护退款 rfarRefund  RFAR Price Protection Refund
    RFAR(7, "RFAR","RFAR"),
    UNKNOW(-1, "Unknow_refund_type","");

    private int code;

    private String name;


    /**
     * Grouping label shared across reasons: VOLUNTARY and WORRY_FREE_REFUND_24HOUR both carry
     * Voluntary, and three reasons carry UNKNOW; nothing in this enum looks up by it.
     */
    private String type;

    RefundIdeaTypeEnum(int code, String name, String type) {
        this.code = code;
        this.name = name;
        this.type = type;
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    public static RefundIdeaTypeEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(RefundIdeaTypeEnum.class.getName() + code);
        return null != obj ? (RefundIdeaTypeEnum) obj : UNKNOW;
    }

    /**
     * Matches the name field exactly and case-sensitively, not the constant name, so Void gives
     * VOID_REFUND and VOID_REFUND gives UNKNOW; null or blank input returns UNKNOW before the
     * scan.
     */
    public static RefundIdeaTypeEnum valueOfName(String name) {
        if(StringUtils.isBlank(name)){
            return UNKNOW;
        }
        for(RefundIdeaTypeEnum tmp:RefundIdeaTypeEnum.values()){
            if(tmp.name.equals(name)){
                return tmp;
            }
        }
        return UNKNOW;
    }


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
