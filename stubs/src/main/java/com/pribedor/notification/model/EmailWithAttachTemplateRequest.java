package com.pribedor.notification.model;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the notification service's email-with-attachment request.
@Data
public class EmailWithAttachTemplateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String recipient;
    private String cc;
    private String subject;
    private String body;
    private byte[] attachment;
    private String attachmentFileName;
}
