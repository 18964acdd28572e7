package com.pribedor.airytrip.enums;

// Stand-in for the airytrip ancillary bundle (package) types; the code is what an order keeps.
public enum AncillaryBundleTypeEnum {
    BASIC("BASIC"),
    PREMIUM("PREMIUM"),
    PLATINUM("PLATINUM");

    private final String code;

    AncillaryBundleTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type of this code, or null. */
    public static AncillaryBundleTypeEnum getEnum(String code) {
        for (AncillaryBundleTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
