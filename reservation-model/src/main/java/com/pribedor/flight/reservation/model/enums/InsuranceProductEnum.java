/*
 * Lists insurance products by type name, with a remark, and exposes the type as a compile-time
 * constant.
 */
package com.pribedor.flight.reservation.model.enums;

public enum InsuranceProductEnum {

    AIR_HELP("AirHelp",""),
    ;


    /**
     * Public and non-final, so any caller can overwrite these fields on the shared constant.
     */
    public String type;
    public String remark;

    public String getType() {
        return type;
    }

    public String getRemark() {
        return remark;
    }

    InsuranceProductEnum(String type, String remark) {
        this.type = type;
        this.remark = remark;
    }

    /**
     * A static final String literal is a compile-time constant, so it can be used in annotations
     * and switch cases where AIR_HELP.type cannot.
     */
    public static class Type {
        public static final String AIRHELP = "AirHelp";
    }
}
