package com.pribedor.provider.aggregator.model.dto;

import java.io.Serializable;
import lombok.Data;

@Data
public class PlatformInfo implements Serializable {
    private String brand;
    private String meta;
    private String market;
}
