package com.gloryfares.framework.core.runtime;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the framework's platform context of a request (brand, meta, market, language, user, click).
@Data
public class PlatformContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String brand;
    private String meta;
    private String market;
    private String lang;
    private String userId;
    private String cid;
    private String clickId;
}
