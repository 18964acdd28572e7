/*
 * Pairs the original and new segment IDs of a schedule change with its change order number, plus
 * the status as both an integer code and a message.
 */
package com.pribedor.flight.reservation.model.resp;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;

@EqualsAndHashCode
@Data
public class ScheduleChangeOrderNoResp implements Serializable {

    private static final long serialVersionUID = -1L;

    private String originalSegmentId;
    private String newSegmentId;
    private String scheduleChangeOrderNo;
    private String scheduleChangeOrderStatusMsg;
    private Integer scheduleChangeOrderStatus;

}
