package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's passenger of a baggage request (with the baggage bought).
@Data
public class BaggageRequestPassenger implements Serializable {
    private String name;
    private Integer ageType;
    private String birthday;
    private String gender;
    private String nationality;
    private String cardType;
    private String cardNum;
    private String cardExpired;
    private String cardIssuePlace;
    private Float baggagePrice;
    private String currency;
    private Integer countType;
    private Integer piece;
    private Float weight;
}
