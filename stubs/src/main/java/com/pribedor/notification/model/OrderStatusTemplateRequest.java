package com.pribedor.notification.model;

import com.pribedor.notification.model.enums.SiteType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

// Stand-in for the notification service's order status email request.
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrderStatusTemplateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private SiteType siteType;
    private String orderNo;
    private String lang;
}
