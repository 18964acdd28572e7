package com.pribedor.infra;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

// Stand-in for the infra services' result: success flag, message and business object.
@Data
@NoArgsConstructor
public class InfraResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private T businessObject;

    public static <T> InfraResult<T> success(T businessObject) {
        InfraResult<T> result = new InfraResult<>();
        result.setSuccess(true);
        result.setBusinessObject(businessObject);
        return result;
    }

    public static <T> InfraResult<T> failure(String message) {
        InfraResult<T> result = new InfraResult<>();
        result.setMessage(message);
        return result;
    }

    public boolean isFailure() {
        return !success;
    }
}
