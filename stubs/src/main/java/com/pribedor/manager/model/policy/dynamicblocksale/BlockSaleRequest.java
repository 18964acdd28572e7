package com.pribedor.manager.model.policy.dynamicblocksale;

import com.pribedor.airytrip.enums.BlockSaleEventEnum;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

// Stand-in for the manager service's block-sale event of a supplier booking (success or not).
@Data
@NoArgsConstructor
public class BlockSaleRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String providerCode;
    private Set<String> airlines;
    private String route;
    private BlockSaleEventEnum event;
    private Boolean success;
    private String cid;
    private Integer adtNum;
    private Integer chdNum;
    private Integer infNum;
    private Integer flightType;
    private String depDate;
    private String retDate;
    private String traceId;
    private Routing oldRouting;
    private BlockSaleRouting oldOrderRouting;

    public BlockSaleRequest(String providerCode, Set<String> airlines, String route, BlockSaleEventEnum event,
                            Boolean success, String cid) {
        this.providerCode = providerCode;
        this.airlines = airlines;
        this.route = route;
        this.event = event;
        this.success = success;
        this.cid = cid;
    }
}
