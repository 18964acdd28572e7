package com.pribedor.manager.model.request;

import com.pribedor.manager.model.data.PriceChangeType;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the manager service's price change report of an order.
@Data
public class PriceChangeRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private PriceChangeType priceChangeType;
    private String supplier;
    private Integer adtNum;
    private Integer chdNum;
    private Integer infNum;
    private String cabinGrade;
    private String depCity;
    private String arrCity;
    private String depDate;
    private String retDate;
    private Integer flightType;
    private Routing oldRouting;
    private Routing newRouting;
}
