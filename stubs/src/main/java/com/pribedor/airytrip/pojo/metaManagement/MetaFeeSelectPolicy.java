package com.pribedor.airytrip.pojo.metaManagement;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the airytrip meta fee policy chosen for an order.
@Data
public class MetaFeeSelectPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private MetaFeeInfo metaFeeInfo;
    private CPAInfo cpaInfo;
}
