package com.pribedor.ancillary.model;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary service's result: success flag and business object.
@Data
public class AncillaryResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private T businessObject;

    public static <T> AncillaryResult<T> of(boolean success, T businessObject) {
        AncillaryResult<T> result = new AncillaryResult<>();
        result.setSuccess(success);
        result.setBusinessObject(businessObject);
        return result;
    }
}
