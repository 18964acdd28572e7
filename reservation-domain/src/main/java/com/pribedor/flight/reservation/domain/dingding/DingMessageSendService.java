/*
 * Contract for sending a titled text message tied to a mobile number.
 */
package com.pribedor.flight.reservation.domain.dingding;

public interface DingMessageSendService {

    /**
     * 发送钉钉消息
     */
    void sendMessageText(String title,String message,String mobile);
}
