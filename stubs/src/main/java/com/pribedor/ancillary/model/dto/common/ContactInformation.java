package com.pribedor.ancillary.model.dto.common;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary insurance contact of a policy request.
@Data
public class ContactInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String email;

    public static ContactInformation newInstance(String email) {
        ContactInformation contact = new ContactInformation();
        contact.setEmail(email);
        return contact;
    }
}
