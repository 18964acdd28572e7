package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import com.pribedor.provider.aggregator.model.dto.PlatformInfo;
import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's supplier booking request.
@Data
public class OrderRequest implements Serializable {
    private String provideCode;
    private String sessionId;
    private String platformOrderNo;
    private Integer tripType;
    private PlatformInfo platformInfo;
    private Routing routing;
    private List<Passenger> passengers;
    private Contact contact;
}
