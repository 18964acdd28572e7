package com.pribedor.provider.aggregator.model.gloryholiday;

import java.io.Serializable;
import lombok.Data;

@Data
public class UpstreamInfo implements Serializable {
    private String cid;
    private String market;
    private String brand;
    private String meta;
}
