package com.gloryfares.framework.core.runtime;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

// Stand-in for the framework's base of transfer objects: serializable, no state of its own.
@EqualsAndHashCode
public abstract class BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
