/*
 * Lombok @Data holder; the adult and child amounts are Double, but the infant price and tax are
 * Integer.
 */
package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's supplier routing: prices, rule and segments.
@Data
public class Routing implements Serializable {
    private String providerName;
    private Integer offerType;
    private String currency;
    private String data;
    private Double adultPrice;
    private Double adultTax;
    private Integer adultTaxType;
    private Double childPrice;
    private Double childTax;
    private Integer childTaxType;
    private Integer infantPrice;
    private Integer infantTax;
    private Double autoPricechasing;
    private Integer applyType;
    private String combineIndexs;
    private String nationality;
    private Integer nationalityType;
    private Integer priceType;
    private String suitAge;
    private String tag;
    private Integer ticketInvoiceType;
    private String ticketTimeLimit;
    private Boolean lcc;
    private Rule rule;
    private List<ProSegment> fromSegments;
    private List<ProSegment> retSegments;
}
