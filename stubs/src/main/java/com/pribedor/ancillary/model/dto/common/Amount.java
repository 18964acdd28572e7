package com.pribedor.ancillary.model.dto.common;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the ancillary insurance amount (value as text, currency).
@Data
public class Amount implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String currency;
}
