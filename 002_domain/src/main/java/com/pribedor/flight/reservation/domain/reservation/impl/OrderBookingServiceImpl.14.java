package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.resp.SecondBaggageResp;
import com.pribedor.quotation.model.response.Services;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Decides per order whether a second checked bag can still be sold for the outbound and return
 * flight, and counts segments for pricing.
 */
@Slf4j
@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

    @Autowired
    private IOrderFlightService iOrderFlightService;
    @Autowired
    private IOrderSegmentService iOrderSegmentService;
    @Autowired
    private BaggageOrderMapper baggageOrderMapper;


    /**
     * Counts every segment of every flight once per passenger. For example, flights of 2 and 1
     * segments with 3 passengers give 9. No passengers or no segments give 0.
     */
    public Integer processSegmentCount(ReservationInfo reservationInfo) {
        log.info("processSegmentCount方法,ReservationInfo:{},ProductContext:{}"
                , JSON.toJSONString(reservationInfo), JSON.toJSONString(ProductContextHolder.getProductContext()));
        Integer passengerCount = reservationInfo.getPassengers().size();
        log.info("processSegmentCount方法,passengerCount:{},ProductContext:{}", passengerCount
                , JSON.toJSONString(ProductContextHolder.getProductContext()));
        Integer segmentCount = 0;
        List<Flight> flights = reservationInfo.getJourney().getFlights();
        for (Flight flight : flights) {
            segmentCount += flight.getSegments().size();
        }
        log.info("processSegmentCount方法,segmentCount:{},ProductContext:{}", segmentCount
                , JSON.toJSONString(ProductContextHolder.getProductContext()));
        Integer segmentTotalCount = segmentCount * passengerCount;
        log.info("processSegmentCount方法,segmentTotalCount:{},ProductContext:{}", segmentTotalCount
                , JSON.toJSONString(ProductContextHolder.getProductContext()));
        return segmentTotalCount;
    }

    /**
     * Returns null if any step throws, and also when the order has no flight rows or more than
     * two.
     */
    @Override
    public SecondBaggageResp isSupportSecondBaggage(String orderNo) {
        try {
            log.info("isSupportSecondBaggage方法,orderNo:{}", orderNo);
            SecondBaggageResp secondBaggageResp = new SecondBaggageResp();
            List<OrderFlight> orderFlightList = iOrderFlightService.list(new LambdaQueryWrapper<OrderFlight>().eq(OrderFlight::getOrderNo, orderNo));
            log.info("isSupportSecondBaggage方法,orderNo:{},orderFlightList:{}", orderNo, JSON.toJSONString(orderFlightList));
            // The trip type comes from the first flight row; with no rows it stays unset, though
            // the method then returns null anyway.
            if(CollectionUtils.isNotEmpty(orderFlightList)) {
                secondBaggageResp.setTripType(orderFlightList.get(0).getTripType());
            }
            // Counts only live (not logically deleted), product-package, included baggage orders.
            // Any match blocks both directions below.
            List<BaggageOrder> baggageOrders = baggageOrderMapper.selectList(new LambdaQueryWrapper<BaggageOrder>()
                    .eq(BaggageOrder::getOrderNo, orderNo)
                    .eq(BaggageOrder::getLogicalDelete, 0)
                    .eq(BaggageOrder::getIsProductPackage, 1)
                    .eq(BaggageOrder::getIncluded, 1));
            log.info("isSupportSecondBaggage方法,orderNo:{},baggageOrders:{}", orderNo, JSON.toJSONString(baggageOrders));

            List<OrderSegment> segmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getOrderNo, orderNo));
            // Groups segments by flight so each flight's sequence is looked up once.
            Map<String, List<OrderSegment>> map = segmentList.stream().collect(Collectors.groupingBy(OrderSegment::getFlightId));
            // 去程是否支持第二件托运行李(包含托运行李时不支持)
            boolean outboundFlightFlag = true;
            // 回程是否支持第二件托运行李(包含托运行李时不支持)
            boolean returnFlightFlag = true;
            // Segments of these carriers never block a direction, whatever their supplier baggage
            // info says.
            List<String> carrierList = Arrays.asList("WS","PD");
            for (Map.Entry<String, List<OrderSegment>> entry : map.entrySet()) {
                String flightId = entry.getKey();
                List<OrderSegment> orderSegments = entry.getValue();
                OrderFlight flight = iOrderFlightService.getOne(new LambdaQueryWrapper<OrderFlight>().eq(OrderFlight::getFlightId, flightId));
                Integer flightSequence = flight.getFlightSequence();
                // Sequence 1 is read as outbound and 2 as return; segments of any other sequence
                // leave both flags unchanged.
                if(flightSequence==1){
                    for (OrderSegment orderSegment : orderSegments) {
                        String supplierBaggageInfo = orderSegment.getSupplierBaggageInfo();
                        // Blank info or an empty JSON array "[]" is skipped and does not block.
                        if (!carrierList.contains(orderSegment.getCarrier())&&StringUtils.isNotBlank(supplierBaggageInfo) && !"[]".equals(supplierBaggageInfo)) {
                            List<Services> services = JSON.parseArray(supplierBaggageInfo, Services.class);
                            // One checked bag (category 1) of a known baggage type on any segment
                            // is enough to block the direction. Bags typed "UnKnown" do not count.
                            for (Services service : services) {
                                // 若包含托运行李且不为UnKnown,则不支持
                                if(1==service.getServiceCategory()&&"Checked_baggage".equals(service.getServiceType())
                                    &&!"UnKnown".equals(service.getSpecification().getBaggageType())){
                                    outboundFlightFlag = false;
                                }
                            }
                        }
                    }
                }
                if(flightSequence==2){
                    for (OrderSegment orderSegment : orderSegments) {
                        String supplierBaggageInfo = orderSegment.getSupplierBaggageInfo();
                        if (!carrierList.contains(orderSegment.getCarrier())&&StringUtils.isNotBlank(supplierBaggageInfo) && !"[]".equals(supplierBaggageInfo)) {
                            List<Services> services = JSON.parseArray(supplierBaggageInfo, Services.class);
                            for (Services service : services) {
                                if(1==service.getServiceCategory()&&"Checked_baggage".equals(service.getServiceType())
                                        &&!"UnKnown".equals(service.getSpecification().getBaggageType())){
                                    returnFlightFlag = false;
                                }
                            }
                        }
                    }
                }
            }
            // 若已包含了第二预托运行李
            if(CollectionUtils.isNotEmpty(baggageOrders)){
                // An existing second-bag order wins over every time rule, so this returns before
                // any departure check.
                secondBaggageResp.setOutboundFlight(false);
                secondBaggageResp.setReturnFlight(false);
                return secondBaggageResp;
            }

            LocalDateTime now = LocalDateTime.now();
            // 72小时之内
            long max72Seconds = 3 * 24 * 60 * 60;
            // Per-carrier sales cutoffs before departure. 72 h = 259200 s, 56 h = 201600 s, 32 h =
            // 115200 s, 14 h = 50400 s, 12 h = 43200 s.
            List<String> carrier72List = Arrays.asList("AV");

            // 56小时之内
            long max56Seconds = 56 * 60 * 60;
            List<String> carrier56List = Arrays.asList("RS", "UO", "UX");

            // 32小时之内
            long max32Seconds = 32 * 60 * 60;
            List<String> carrier32List = Arrays.asList("MH", "OZ", "CX", "HX", "TG", "H2", "CI","7C","SQ","TW","LJ","LO");

            // 14小时之内
            long max14Seconds = 14 * 60 * 60;
            List<String> carrier14List = Arrays.asList("PR", "PG");

            // 12小时之内
            long max12Seconds = 12 * 60 * 60;

            // The outbound flight is taken as the first row and the return as the second, in the
            // order the earlier query returned them.
            if (orderFlightList.size()==2) {
                if (outboundFlightFlag){
                    OrderFlight goFlight = orderFlightList.get(0);
                    LocalDateTime goDepTimeDb = goFlight.getDepTimeDb();
                    // A departure already in the past blocks without any cutoff check.
                    boolean before = goDepTimeDb.isBefore(LocalDateTime.now());
                    if (before) {
                        secondBaggageResp.setOutboundFlight(false);
                    } else {
                        Duration goDuration = Duration.between(now, goDepTimeDb);
                        long goDurationInSeconds = goDuration.getSeconds();
                        // The cutoff list is chosen by the carrier of the first segment this query
                        // returns for the flight.
                        List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getOrderNo, orderNo)
                                .eq(OrderSegment::getFlightId, goFlight.getFlightId()));
                        // A carrier-specific window is checked first, and the 12 h rule applies to
                        // every carrier last. For example, 20 h out on CX (32 h list) is blocked.
                        // On PR (14 h list), 20 h out is allowed, but 10 h out is blocked by its
                        // own 14 h window. A carrier on no list is blocked only within 12 h.
                        if (goDurationInSeconds <= max14Seconds && carrier14List.contains(orderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else if (goDurationInSeconds <= max32Seconds && carrier32List.contains(orderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else if (goDurationInSeconds <= max56Seconds && carrier56List.contains(orderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else if (goDurationInSeconds <= max72Seconds && carrier72List.contains(orderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else if (goDurationInSeconds <= max12Seconds) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else {
                            secondBaggageResp.setOutboundFlight(true);
                        }
                    }
                }else {
                    secondBaggageResp.setOutboundFlight(false);
                }
                if (returnFlightFlag){
                    // Same rules as outbound. Every path in this branch returns, so the outbound
                    // result set above is kept.
                    OrderFlight returnFlight = orderFlightList.get(1);
                    LocalDateTime returnDepTimeDb = returnFlight.getDepTimeDb();
                    boolean before1 = returnDepTimeDb.isBefore(LocalDateTime.now());
                    // 回程时间在当前时间之前
                    if (before1) {
                        secondBaggageResp.setReturnFlight(false);
                        return secondBaggageResp;
                    } else {
                        Duration returnDuration = Duration.between(now, returnDepTimeDb);
                        long returnDurationInSeconds = returnDuration.getSeconds();
                        List<OrderSegment> returnOrderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getOrderNo, orderNo)
                                .eq(OrderSegment::getFlightId, returnFlight.getFlightId()));
                        if (returnDurationInSeconds <= max14Seconds && carrier14List.contains(returnOrderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setReturnFlight(false);
                            return secondBaggageResp;
                        } else if (returnDurationInSeconds <= max32Seconds && carrier32List.contains(returnOrderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setReturnFlight(false);
                            return secondBaggageResp;
                        } else if (returnDurationInSeconds <= max56Seconds && carrier56List.contains(returnOrderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setReturnFlight(false);
                            return secondBaggageResp;
                        } else if (returnDurationInSeconds <= max72Seconds && carrier72List.contains(returnOrderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setReturnFlight(false);
                            return secondBaggageResp;
                        } else if (returnDurationInSeconds <= max12Seconds) {
                            secondBaggageResp.setReturnFlight(false);
                            return secondBaggageResp;
                        } else {
                            secondBaggageResp.setReturnFlight(true);
                            return secondBaggageResp;
                        }
                    }
                }else {
                    secondBaggageResp.setReturnFlight(false);
                    return secondBaggageResp;
                }
            } else if (orderFlightList.size() == 1) {
                // One-way order: only the outbound result is set, and the return flag stays unset.
                if (outboundFlightFlag){
                    OrderFlight goFlight = orderFlightList.get(0);
                    LocalDateTime goDepTimeDb = goFlight.getDepTimeDb();
                    boolean before = goDepTimeDb.isBefore(LocalDateTime.now());
                    if (before) {
                        secondBaggageResp.setOutboundFlight(false);
                    } else {
                        Duration goDuration = Duration.between(now, goDepTimeDb);
                        long goDurationInSeconds = goDuration.getSeconds();
                        List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getOrderNo, orderNo)
                                .eq(OrderSegment::getFlightId, goFlight.getFlightId()));
                        if (goDurationInSeconds <= max14Seconds && carrier14List.contains(orderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else if (goDurationInSeconds <= max32Seconds && carrier32List.contains(orderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else if (goDurationInSeconds <= max56Seconds && carrier56List.contains(orderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else if (goDurationInSeconds <= max72Seconds && carrier72List.contains(orderSegmentList.get(0).getCarrier())) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else if (goDurationInSeconds <= max12Seconds) {
                            secondBaggageResp.setOutboundFlight(false);
                        } else {
                            secondBaggageResp.setOutboundFlight(true);
                        }
                    }
                }else {
                    secondBaggageResp.setOutboundFlight(false);
                }
                return secondBaggageResp;
            }
        } catch (Exception e) {
            // Any exception, such as a missing flight row or unparsable baggage JSON, is logged
            // and turned into a null response.
            log.error("isSupportSecondBaggage方法,orderNo:{},异常:", orderNo, e);
            return null;
        }
        return null;
    }


}
