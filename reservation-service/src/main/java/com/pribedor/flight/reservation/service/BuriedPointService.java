/*
 * Declares trace and report-tracking calls: logging offer information, recording data that waits
 * to be reported, recording data whose reporting is done, querying the waiting records, and
 * querying click info. Every request except the offer log carries @NotNull and @Valid, so Bean
 * Validation, when method validation is in force, rejects a null request and also checks the
 * request's own field constraints.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.buriedpoint.OfferInformationReq;
import com.pribedor.flight.reservation.model.req.meta.FakeSkyscannerPreReportReq;
import com.pribedor.flight.reservation.model.req.meta.FakeSkyscannerReportReq;
import com.pribedor.flight.reservation.model.req.meta.FindFakeSkyscannerPreReportOrderReq;
import com.pribedor.flight.reservation.model.req.meta.FindSkyscannerClickInfoReq;
import com.pribedor.flight.reservation.model.resp.meta.FakeSkyscannerPreReportOrder;
import com.pribedor.flight.reservation.model.resp.meta.SkyscannerCidClickInfo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public interface BuriedPointService {

    /**
     * Returns a raw ReservationResult, so callers get no typed payload back.
     */
    ReservationResult offerInformationTraceLog(OfferInformationReq offerInformationReq);

    @ApiModelProperty(value = "记录上报完成的数据")
    ReservationResult recordFakeSkyscannerReport(@NotNull @Valid FakeSkyscannerReportReq fakeSkyscannerReportReq);

    @ApiModelProperty(value = "记录待上报数据")
    ReservationResult recordFakeSkyscannerPreReport(@NotNull @Valid FakeSkyscannerPreReportReq req);

    /**
     * Returns a list of FakeSkyscannerPreReportOrder, the records that its annotation text
     * describes as awaiting report.
     */
    @ApiModelProperty(value = "查询待上报数据")
    ReservationResult<List<FakeSkyscannerPreReportOrder>> findFakeSkyscannerPreReport(@NotNull @Valid FindFakeSkyscannerPreReportOrderReq req);

    /**
     * Returns click info as a list of SkyscannerCidClickInfo for the given request.
     */
    ReservationResult<List<SkyscannerCidClickInfo>> findSkyscannerClickInfo(@NotNull @Valid FindSkyscannerClickInfoReq req);
}
