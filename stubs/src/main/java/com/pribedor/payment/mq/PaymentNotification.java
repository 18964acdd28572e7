package com.pribedor.payment.mq;

import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.payment.enums.ProductType;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

// Stand-in for the payment service's payment notification message.
@Data
public class PaymentNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderNo;
    private String bizOrderNo;
    private ProductType productType;
    private PaymentStatus paymentStatus;
    private String amount;
    private String currency;
    private String billNo;
    private String transactionId;
    private LocalDateTime timestamp;
    private String gateWayType;
    private String paymentCost;
    private String paymentCostCurrency;
    private String payableToRiskControl;
    private String payableToRiskControlCurrency;
    private Boolean afterSale;

    public static PaymentNotification create(String orderNo, String bizOrderNo, ProductType productType,
                                             PaymentStatus paymentStatus, String amount, String currency) {
        PaymentNotification notification = new PaymentNotification();
        notification.setOrderNo(orderNo);
        notification.setBizOrderNo(bizOrderNo);
        notification.setProductType(productType);
        notification.setPaymentStatus(paymentStatus);
        notification.setAmount(amount);
        notification.setCurrency(currency);
        return notification;
    }
}
