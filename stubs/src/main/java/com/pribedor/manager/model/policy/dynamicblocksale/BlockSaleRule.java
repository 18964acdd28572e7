package com.pribedor.manager.model.policy.dynamicblocksale;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the manager service's refund/change rule of a block-sale routing.
@Data
public class BlockSaleRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String currency;
    private Integer refundBeforeDep;
    private Double refundBeforeDepFee;
    private Integer changeBeforeDep;
    private Double changeBeforeDepFee;
    private Integer noShowRefund;
    private Double noShowRefundFee;
    private Integer noShowRefundAfter;
    private Double noShowRefundAfterFee;
    private Integer noShowChange;
    private Double noShowChangeFee;
    private Integer noShowChangeAfter;
    private Double noShowChangeAfterFee;
    private Integer partRefund;
    private Double partRefundFee;
    private Integer partEndorse;
    private Double partEndorsePrice;
}
