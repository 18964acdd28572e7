package com.pribedor.provider.aggregator.model.airhelp;

import java.io.Serializable;
import lombok.Data;

// Stand-in for the provider aggregator's AirHelp cancellation request.
@Data
public class AirHelpCancellationRequest implements Serializable {
    /** Created with the request, so callers fill it through getData(). */
    private CancellationData data = new CancellationData();

    @Data
    public static class CancellationData implements Serializable {
        private String orderNo;
        private CancellationPoJo cancellation;
    }

    @Data
    public static class CancellationPoJo implements Serializable {
        private String cancelled_at;
        private String cancelled_by;
    }
}
