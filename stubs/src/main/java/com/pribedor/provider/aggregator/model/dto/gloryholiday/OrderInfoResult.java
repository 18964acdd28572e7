package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

// Stand-in for the provider aggregator's supplier order lookup answer: status and passengers.
@Data
public class OrderInfoResult implements Serializable {
    private Integer status;
    private List<Passenger> passengers;
}
