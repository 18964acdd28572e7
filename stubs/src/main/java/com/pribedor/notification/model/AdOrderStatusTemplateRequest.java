package com.pribedor.notification.model;

import com.pribedor.notification.model.enums.SiteType;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

// Stand-in for the notification service's ad payment status email request.
@Data
@NoArgsConstructor
public class AdOrderStatusTemplateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private SiteType siteType;
    private String adOrderNo;
    private String lang;
    private String transactionalId;

    public AdOrderStatusTemplateRequest(SiteType siteType, String adOrderNo, String lang) {
        this.siteType = siteType;
        this.adOrderNo = adOrderNo;
        this.lang = lang;
    }
}
