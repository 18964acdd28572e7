package com.pribedor.provider.aggregator.model.dto;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's platform of a request (brand, meta, market).
@Data
public class PlatformInfo implements Serializable {
    private String brand;
    private String meta;
    private String market;
}
