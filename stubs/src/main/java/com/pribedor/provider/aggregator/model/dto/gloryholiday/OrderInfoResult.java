package com.pribedor.provider.aggregator.model.dto.gloryholiday;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class OrderInfoResult implements Serializable {
    private Integer status;
    private List<Passenger> passengers;
}
