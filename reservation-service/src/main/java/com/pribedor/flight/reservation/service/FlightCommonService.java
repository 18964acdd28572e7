/*
 * Declares queries over a booked flight order, each keyed by a lockPNR string: segments,
 * passengers, business and supplier records, ticket prices, journeys, transfers, contact and
 * tickets. Two further calls use other inputs: an exchange-rate lookup by a pair of currencies and
 * a wyOrderNo, and a passenger card update that returns a Boolean.
 */
package com.pribedor.flight.reservation.service;

import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.UpdatePassengerInfoReq;
import com.pribedor.flight.reservation.model.resp.OrderBizAir;
import com.pribedor.flight.reservation.model.resp.OrderBizAirSupplier;
import com.pribedor.flight.reservation.model.resp.OrderContact;
import com.pribedor.flight.reservation.model.resp.OrderFlight;
import com.pribedor.flight.reservation.model.resp.OrderFlightTransfer;
import com.pribedor.flight.reservation.model.resp.OrderPassenger;
import com.pribedor.flight.reservation.model.resp.OrderSegment;
import com.pribedor.flight.reservation.model.resp.OrderTicket;
import com.pribedor.flight.reservation.model.resp.OrderTicketPrice;

import java.math.BigDecimal;
import java.util.List;

public interface FlightCommonService {

    ReservationResult<List<OrderSegment>> getFlightSegmentInfo(String lockPNR);

    ReservationResult<List<OrderPassenger>> getFlightPassengerInfo(String lockPNR);

    ReservationResult<OrderBizAir> getFlightOrderBizInfo(String lockPNR);
    /**
     * This singular form returns one supplier record; getFlightOrderBizSupplierInfos returns all
     * supplier records as a list.
     */
    ReservationResult<OrderBizAirSupplier> getFlightOrderBizSupplierInfo(String lockPNR);
    ReservationResult<List<OrderBizAirSupplier>> getFlightOrderBizSupplierInfos(String lockPNR);

    ReservationResult<List<OrderTicketPrice>> getFlightTicketPriceInfo(String lockPNR);

    ReservationResult<List<OrderFlight>> getFlightJourneysInfo(String lockPNR);

    ReservationResult<List<OrderFlightTransfer>> getFlightTransferInfo(String lockPNR);

    ReservationResult<OrderContact> getOrderContact(String lockPNR);

    ReservationResult<List<OrderTicket>> getTicketInfo(String lockPNR);

    /**
     * 方法描述：  查询当前订单使用的汇率
     *
     * @param wyOrderNo
     */
    ReservationResult<BigDecimal> getOrderExchangeRate(String targetCurrency, String toCurrency, String wyOrderNo);

    /**
     * The only call here that changes order data; its Boolean payload reports the outcome of the
     * update.
     */
    ReservationResult<Boolean> updatePassengerCardInfo(UpdatePassengerInfoReq passengerInfoReq);
}
