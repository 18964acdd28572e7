package com.gloryfares.framework.serviceframework.service;

import java.io.Serializable;

import lombok.Getter;

// Stand-in for the service framework's callback result: success flag, result code, business object and the failure cause.
@Getter
public class CallbackResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Code of a success given without one. */
    public static final int SUCCESS_CODE = 0;
    /** Code the template gives a callback that threw or returned nothing; callers map unknown codes to their generic failure. */
    public static final int FAILURE_CODE = -1;

    private final boolean success;
    private final int resultCode;
    private final T businessObject;
    private final transient Throwable throwable;

    private CallbackResult(boolean success, int resultCode, T businessObject, Throwable throwable) {
        this.success = success;
        this.resultCode = resultCode;
        this.businessObject = businessObject;
        this.throwable = throwable;
    }

    public static <T> CallbackResult<T> success() {
        return new CallbackResult<>(true, SUCCESS_CODE, null, null);
    }

    public static <T> CallbackResult<T> success(int resultCode) {
        return new CallbackResult<>(true, resultCode, null, null);
    }

    public static <T> CallbackResult<T> success(int resultCode, T businessObject) {
        return new CallbackResult<>(true, resultCode, businessObject, null);
    }

    public static <T> CallbackResult<T> failure(int resultCode) {
        return new CallbackResult<>(false, resultCode, null, null);
    }

    public static <T> CallbackResult<T> failure(int resultCode, Throwable throwable) {
        return new CallbackResult<>(false, resultCode, null, throwable);
    }

    public static <T> CallbackResult<T> failure(int resultCode, Throwable throwable, T businessObject) {
        return new CallbackResult<>(false, resultCode, businessObject, throwable);
    }
}
