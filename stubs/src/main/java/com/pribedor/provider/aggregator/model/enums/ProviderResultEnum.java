/*
 * Each constant pairs an int code, zero for SUCCESS, with a fixed message.
 */
package com.pribedor.provider.aggregator.model.enums;

// Stand-in for the provider aggregator's result codes.
public enum ProviderResultEnum {
    SUCCESS(0, "success"),
    FAILURE(1, "failure"),
    PROVIDER_NOT_SUPPORT(2, "provider not support"),
    ORDER_FAIL(3, "order fail");

    private final int code;
    private final String msg;

    ProviderResultEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
