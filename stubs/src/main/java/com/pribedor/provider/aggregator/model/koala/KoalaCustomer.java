package com.pribedor.provider.aggregator.model.koala;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's Koala customer.
@Data
public class KoalaCustomer implements Serializable {
    private String email;
    private String firstName;
    private String lastName;
    private String language;
}
