package com.gloryfares.framework.core.runtime;

import java.io.Serializable;

// Stand-in for the framework's result base: carries the business object of a call; success is the subclass's to say.
public abstract class CommonResult implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Object businessObject;

    public abstract boolean isSuccess();

    public boolean isFailure() {
        return !isSuccess();
    }

    @SuppressWarnings("unchecked")
    public <T> T getBusinessObject() {
        return (T) businessObject;
    }

    public void setBusinessObject(Object businessObject) {
        this.businessObject = businessObject;
    }
}
