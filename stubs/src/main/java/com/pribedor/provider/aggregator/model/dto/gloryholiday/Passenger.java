package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import com.pribedor.provider.aggregator.model.justgo.JustGoTicketNumberInfo;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's passenger of a supplier order (with its ticket numbers).
@Data
public class Passenger implements Serializable {
    private String name;
    private String ageType;
    private String birthday;
    private String gender;
    private String nationality;
    private String cardType;
    private String cardNum;
    private String cardExpired;
    private String cardIssuePlace;
    private List<JustGoTicketNumberInfo> ticketNumberInfos;
}
