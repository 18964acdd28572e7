package com.pribedor.quotation.model.response;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the quotation service's supplier service (baggage) of a segment.
@Data
public class Services implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer serviceCategory;
    private String serviceType;
    private Specification specification;

    @Data
    public static class Specification implements Serializable {

        private static final long serialVersionUID = 1L;

        private String baggageType;
    }
}
