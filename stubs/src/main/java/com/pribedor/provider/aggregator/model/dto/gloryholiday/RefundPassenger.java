package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's passenger of a supplier refund request.
@Data
public class RefundPassenger implements Serializable {
    private String name;
    private Integer ageType;
    private String birthday;
    private String gender;
    private String cardType;
    private String cardNum;
    private Double refundableFee;
    private String currency;
    private List<RefundSegmentInfo> refundSegmentInfo;
}
