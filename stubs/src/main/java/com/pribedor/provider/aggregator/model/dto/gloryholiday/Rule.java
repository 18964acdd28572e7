/*
 * Lombok @Data holder; nearly every Integer field is followed by a Double fee field for the same
 * case.
 */
package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's refund/change rule of a supplier routing.
@Data
public class Rule implements Serializable {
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
