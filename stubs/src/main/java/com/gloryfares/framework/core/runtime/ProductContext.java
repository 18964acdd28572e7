package com.gloryfares.framework.core.runtime;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the framework's per-request product context.
@Data
public class ProductContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String traceId;
    private String azTraceId;
    private PlatformContext platformContext = new PlatformContext();
    private Environment environment = new Environment();
}
