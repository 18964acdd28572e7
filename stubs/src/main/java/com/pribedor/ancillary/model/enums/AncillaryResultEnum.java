package com.pribedor.ancillary.model.enums;

// Stand-in for the ancillary service's result codes.
public enum AncillaryResultEnum {
    SUCCESS(0),
    FAILURE(1);

    private final int code;

    AncillaryResultEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
