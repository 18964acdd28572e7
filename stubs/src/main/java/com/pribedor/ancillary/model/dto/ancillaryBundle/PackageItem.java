package com.pribedor.ancillary.model.dto.ancillaryBundle;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the ancillary service's an item (rule detail) of an ancillary bundle.
@Data
public class PackageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal salesDiscountPrice;
}
