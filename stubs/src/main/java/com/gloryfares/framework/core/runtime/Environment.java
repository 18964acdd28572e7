package com.gloryfares.framework.core.runtime;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the framework's client environment of a request.
@Data
public class Environment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userAgent;
}
