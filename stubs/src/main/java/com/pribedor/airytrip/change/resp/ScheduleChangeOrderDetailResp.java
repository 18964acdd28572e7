package com.pribedor.airytrip.change.resp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

// Stand-in for the airytrip schedule change detail of an order.
@Data
public class ScheduleChangeOrderDetailResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String scheduleChangeType;
    private List<ScheduleChangeSegmentInfo> segmentInfoList;
}
