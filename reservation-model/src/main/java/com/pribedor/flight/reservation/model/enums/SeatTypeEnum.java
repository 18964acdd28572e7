/*
 * Seat preferences with a code and a label. A constant can be resolved by code through the
 * JavaEnumUtils registry that the constructor fills, or by label through a scan; both return
 * UNKNOW when nothing matches.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

import org.apache.commons.lang.StringUtils;

public enum SeatTypeEnum {
    CHECKIN(1,"Check IN"),
    RANDOM(2,"RANDOM SEAT"),
    AISLE(3,"AISLE SEAT"),
    WINDOW(4,"WINDOW SEAT"),
    EXTRA_LEGROOM(5,"Adjacent"),
    GORDIAN(6,"GORDIAN SEAT"),
    UNKNOW(0, "Unknow baggage type"),

    ;

    SeatTypeEnum(Integer code, String msg){
        this.code = code;
        this.msg = msg;
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    /**
     * The key is the class name plus the code, so valueOf(4) gives WINDOW, and valueOf(0) or
     * valueOf(9) gives UNKNOW.
     */
    public static SeatTypeEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(SeatTypeEnum.class.getName() + code);
        return null != obj ? (SeatTypeEnum) obj : UNKNOW;
    }


    /**
     * Requires an exact label match, so WINDOW SEAT gives WINDOW, while window seat, null or blank
     * input gives UNKNOW.
     */
    public static SeatTypeEnum valueOfMsg(String msg) {
        if(StringUtils.isBlank(msg)){
            return UNKNOW;
        }
        for(SeatTypeEnum tmp:SeatTypeEnum.values()){
            if(tmp.getMsg().equals(msg)){
                return tmp;
            }
        }
        return UNKNOW;
    }


    private Integer code;

    private String msg;

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
