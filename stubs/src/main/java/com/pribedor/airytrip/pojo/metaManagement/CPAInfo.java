package com.pribedor.airytrip.pojo.metaManagement;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the airytrip CPA entry of a meta fee policy.
@Data
public class CPAInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private PriceRange priceRange;
}
