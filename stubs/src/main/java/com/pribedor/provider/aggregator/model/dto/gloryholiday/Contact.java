package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's contact of a supplier booking.
@Data
public class Contact implements Serializable {
    private String name;
    private String email;
    private String mobile;
    private String areaCode;
    private String address;
    private String postcode;
}
