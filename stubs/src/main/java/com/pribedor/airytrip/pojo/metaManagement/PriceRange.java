package com.pribedor.airytrip.pojo.metaManagement;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

// Stand-in for the airytrip price range of a CPA entry ([start, end) in its currency).
@Data
public class PriceRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String priceRangeCurrency;
    private BigDecimal priceRangeStart;
    private BigDecimal priceRangeEnd;
}
