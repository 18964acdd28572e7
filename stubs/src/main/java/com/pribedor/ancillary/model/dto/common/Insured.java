package com.pribedor.ancillary.model.dto.common;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary insurance insured person of a policy request.
@Data
public class Insured implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String firstName;
    private String lastName;
    private String documentNumber;
    private String birthDate;
    private String locale;
    private String gender;
    private TravelInformation travelInformation;
    private Amount displayPrice;

    public static Insured newInstanceForIssue(String id, String firstName, String lastName, String documentNumber,
                                              String birthDate, String locale, String gender, String travelItemValue,
                                              String currency, String displayPrice) {
        Insured insured = new Insured();
        insured.setId(id);
        insured.setFirstName(firstName);
        insured.setLastName(lastName);
        insured.setDocumentNumber(documentNumber);
        insured.setBirthDate(birthDate);
        insured.setLocale(locale);
        insured.setGender(gender);
        TravelInformation travel = new TravelInformation();
        travel.setTravelItemValue(travelItemValue);
        travel.setCurrency(currency);
        insured.setTravelInformation(travel);
        Amount price = new Amount();
        price.setValue(displayPrice);
        price.setCurrency(currency);
        insured.setDisplayPrice(price);
        return insured;
    }
}
