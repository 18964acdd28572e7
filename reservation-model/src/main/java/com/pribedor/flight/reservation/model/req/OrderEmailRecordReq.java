/*
 * Serializable record of one order e-mail; the caller supplies both timestamps, which are stored
 * as given, and the primitive sendStatus defaults to false.
 */
package com.pribedor.flight.reservation.model.req;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 订单邮件发送记录
 */
@Data
public class OrderEmailRecordReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderNo;
    private Integer orderType;
    private String orderStatus;
    private String emailAdd;
    private String emailTitle;
    private String eventCondition;
    private String contactName;
    private String content;
    /**
     * Stored as 1 (sent) or 0.
     */
    private boolean sendStatus;
    /**
     * The caller supplies this time; nothing here fills it in.
     */
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private String createUser;
    private String updateUser;
}
