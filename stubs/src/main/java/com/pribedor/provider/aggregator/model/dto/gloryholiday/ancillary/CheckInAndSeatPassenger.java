/*
 * Lombok @Data holder; amount is kept as a String, and both enum fields start as null.
 */
package com.pribedor.provider.aggregator.model.dto.gloryholiday.ancillary;

import com.pribedor.provider.aggregator.model.enums.AncillaryTypeEnum;
import com.pribedor.provider.aggregator.model.enums.SeatTypeEnum;
import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's passenger of a check-in/seat request (with the product bought).
@Data
public class CheckInAndSeatPassenger implements Serializable {
    private String passengerId;
    private String segmentId;
    private String name;
    private Integer ageType;
    private String birthday;
    private String gender;
    private String nationality;
    private String cardType;
    private String cardNum;
    private String cardExpired;
    private String cardIssuePlace;
    private String ticketNumber;
    private String airPNR;
    private String email;
    private String phoneNumber;
    private String flightNo;
    private String amount;
    private String currency;
    private AncillaryTypeEnum ancillaryTypeEnum;
    private SeatTypeEnum seatTypeEnum;
}
