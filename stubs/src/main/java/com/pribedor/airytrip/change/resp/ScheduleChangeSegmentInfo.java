package com.pribedor.airytrip.change.resp;

import com.pribedor.airytrip.order.basic.SegmentDetail;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the airytrip schedule change of one segment: the original and, if changed, the new one.
@Data
public class ScheduleChangeSegmentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private SegmentDetail originalSegment;
    private SegmentDetail changedSegment;
}
