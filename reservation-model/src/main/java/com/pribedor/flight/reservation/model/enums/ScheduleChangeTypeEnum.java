/*
 * Seven kinds of schedule change, coded 1 to 7 in declaration order, each with a display message.
 * fromCode and fromMsg map either value back to its constant and throw IllegalArgumentException
 * when nothing matches.
 */
package com.pribedor.flight.reservation.model.enums;

import java.io.Serializable;

public enum ScheduleChangeTypeEnum implements Serializable {

   SCHEDULE_CHANGE(1,"Schedule Change"),
   SCHEDULE_CHANGE_CANCELLATION(2,"Schedule Change + Cancellation"),
   SCHEDULE_CHANGE_CLOSE_TO_DEPARTURE(3,"Schedule Change Close to Departure"),
   SCHEDULE_CHANGE_CANCELLATION_CLOSE_TO_DEPARTURE(4,"(Schedule Change + Cancellation) Close to Departure"),
   CANCELLATION(5,"Cancellation"),
   RESUME(6,"Resume"),
   /**
    * OTHERS, code 7, is an ordinary constant and is not returned as a fallback for unmatched
    * input.
    */
   OTHERS(7,"Others");

    private Integer code;
    private String msg;

    /**
     * Walks the constants in order; a null code matches none and throws.
     */
    public static ScheduleChangeTypeEnum fromCode(Integer code) {
        for (ScheduleChangeTypeEnum serviceProductTypeEnum : ScheduleChangeTypeEnum.values()) {
            if (serviceProductTypeEnum.getCode() == code) {
                return serviceProductTypeEnum;
            }
        }
        throw new IllegalArgumentException("Invalid code: " + code);
    }

    /**
     * Needs the exact message text: Schedule Change + Cancellation gives
     * SCHEDULE_CHANGE_CANCELLATION, while text differing in case or spacing throws.
     */
    public static ScheduleChangeTypeEnum fromMsg(String msg) {
        for (ScheduleChangeTypeEnum serviceProductTypeEnum : ScheduleChangeTypeEnum.values()) {
            if (serviceProductTypeEnum.getMsg().equals(msg)) {
                return serviceProductTypeEnum;
            }
        }
        throw new IllegalArgumentException("Invalid msg: " + msg);
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    ScheduleChangeTypeEnum(Integer code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
