package com.pribedor.payment;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the payment service's result: success flag and business object.
@Data
public class PaymentResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private T businessObject;

    public static <T> PaymentResult<T> of(boolean success, T businessObject) {
        PaymentResult<T> result = new PaymentResult<>();
        result.setSuccess(success);
        result.setBusinessObject(businessObject);
        return result;
    }
}
