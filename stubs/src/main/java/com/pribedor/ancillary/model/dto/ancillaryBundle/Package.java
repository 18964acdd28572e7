package com.pribedor.ancillary.model.dto.ancillaryBundle;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the ancillary service's a package of an ancillary bundle.
@Data
public class Package implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal purchasePrice;
    private BigDecimal salesDiscountPercentage;
}
