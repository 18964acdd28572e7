package com.pribedor.quotation.model.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the quotation service's cross-day mark of connected segments.
@Data
public class CrossDayDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer crossDay;
    private List<String> segmentRefs;
}
