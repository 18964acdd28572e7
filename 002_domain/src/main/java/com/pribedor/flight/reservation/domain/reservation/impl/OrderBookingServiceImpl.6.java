package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.entity.OrderTicketPriceSupplier;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import com.pribedor.flight.reservation.model.basic.Segment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the per-passenger ticket, ticket price and supplier ticket price rows for an order. Each
 * save method logs a failure and rethrows it, and rows saved before the failure are left in place
 * by these methods.
 */
@Service
public class OrderBookingServiceImpl implements IOrderBookingService {
    private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);

    protected final CommonLogger logger = CommonLoggerFactory.getLogger(getClass());


    /** 订单商务服务 */
    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    @Autowired
    private IOrderTicketPriceService iOrderTicketPriceService;

    /** 订单航段服务 */
    @Autowired
    private IOrderSegmentService iOrderSegmentService;

    @Autowired
    private IOrderTicketService iOrderTicketService;

    @Autowired
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;

    @Autowired
    private IOrderTicketPriceSupplierService iOrderTicketPriceSupplierService;

    /**
     * Saves one OrderTicket for each id in segmentIds, all for the same passenger. An empty
     * segmentIds saves nothing, but the order lookups below still run.
     */
    private void saveOrderTicket(String orderNumber, String bizOrderNumber, List<String> segmentIds, String passengerId,
                                 Flight flight, String ageType, List<Segment> segments) {
        try {
            OrderTicket orderTicket = null;
            // getOne expects at most one OrderBizAir per order number. If none is found, the
            // getBizNo call on the next line throws a NullPointerException, which the catch logs
            // and rethrows.
            OrderBizAir orderBizAir = iOrderBizAirService.getOne(new QueryWrapper<OrderBizAir>().eq("order_no", orderNumber));
            List<OrderBizAirSupplier> orderBizAirSuppliers = iOrderBizAirSupplierService.list(new QueryWrapper<OrderBizAirSupplier>().eq("biz_no", orderBizAir.getBizNo()));
            // Supplier rows are grouped by bizSupplierNo so each segment can find its supplier by
            // the number stored on the segment.
            Map<String, List<OrderBizAirSupplier>> orderBizAirSupplierMap = orderBizAirSuppliers.stream().collect(Collectors.groupingBy(OrderBizAirSupplier::getBizSupplierNo));
            Map<String, Segment> map = segments.stream().collect(Collectors.toMap(key -> key.getSegmentId(), value->value));
            // A fresh ticket with its own UUID is built for every segment, so the same passenger
            // gets one ticket row per segment.
            for (String segmentId : segmentIds) {
                orderTicket = new OrderTicket();
                orderTicket.setTicketId(UUIDGenerator.getUUID());
                orderTicket.setOrderNo(orderNumber);
                orderTicket.setBizNo(bizOrderNumber);
                orderTicket.setSegmentId(segmentId);
                orderTicket.setPassengerId(passengerId);
                // Each segment id must have a stored OrderSegment, or the next line throws a
                // NullPointerException.
                OrderSegment orderSegment = iOrderSegmentService.getOne(new QueryWrapper<OrderSegment>().eq("segment_id", segmentId));
                orderTicket.setAirPnr(orderSegment.getAirlineCode());
                orderTicket.setIssueDeadline(orderBizAir.getIssueDeadline());
                // An ageType other than ADT, CHD or INF leaves the rules as the empty string. CHD
                // here always takes the child price info and does no age check.
                String priceSpecialRules = "";
                if ("ADT".equals(ageType)) {
                    priceSpecialRules = JSON.toJSONString(flight.getAdultPriceInfo().getRuleDetails());
                } else if ("CHD".equals(ageType)) {
                    priceSpecialRules = JSON.toJSONString(flight.getChildPriceInfo().getRuleDetails());
                } else if ("INF".equals(ageType)) {
                    priceSpecialRules = JSON.toJSONString(flight.getInfantPriceInfo().getRuleDetails());
                }
                orderTicket.setPriceSpecialRules(priceSpecialRules);
                // When the segment's bizSupplierNo has no matching supplier row, the supplier
                // stays unset but bizSupplierNo is still copied below.
                if (orderBizAirSupplierMap.containsKey(orderSegment.getBizSupplierNo())) {
                    // groupingBy never creates an empty list, so get(0) always finds a row. With
                    // several rows for one bizSupplierNo, the first is used.
                    OrderBizAirSupplier orderBizAirSupplier = orderBizAirSupplierMap.get(orderSegment.getBizSupplierNo()).get(0);
                    orderTicket.setSupplier(orderBizAirSupplier.getSupplier());
                }
                orderTicket.setBizSupplierNo(orderSegment.getBizSupplierNo());
                orderTicket.setCreateUserId("");
                // The two now() calls run separately, so the update and create times can differ by
                // a few nanoseconds.
                orderTicket.setUpdateTime(LocalDateTime.now());
                orderTicket.setCreateTime(LocalDateTime.now());
                orderTicket.setUpdateUserId("");
                iOrderTicketService.save(orderTicket);
            }
        } catch (Exception e) {
            // The exception is rethrown after logging, so the caller still sees the failure.
            logger.error("initiate-----orderTicket save error:", e);
            throw e;
        }
    }
    /**
     * Saves a single OrderTicketPrice for one passenger, using the passenger type to pick which
     * price info of the first flight to apply.
     */
    private void saveOrderTicketPrice(String orderNumber, String bizOrderNumber,
                                      OrderPassenger orderPassenger, List<Flight> flights,
                                      OrderTicketPrice orderTicketPriceOld) {
        try {
            String passengerType = orderPassenger.getPassengerType();
            String passengerId = orderPassenger.getPassengerId();
            LocalDate birthday = orderPassenger.getBirthday();

            // Only the first flight's price info is read, and an empty list throws
            // IndexOutOfBoundsException. The full list is still passed to the age check below.
            Flight flight = flights.get(0);
            OrderTicketPrice orderTicketPrice = new OrderTicketPrice();
            orderTicketPrice.setTicketPriceId(UUIDGenerator.getUUID());
            orderTicketPrice.setOrderNo(orderNumber);
            orderTicketPrice.setBizNo(bizOrderNumber);
            orderTicketPrice.setPassengerId(passengerId);

            // Supplier order amounts are carried over from the previous price record so that
            // re-saving keeps them. When there is no previous record they are null.
            orderTicketPrice.setSupplierOrderCostPrice(null == orderTicketPriceOld ? null : orderTicketPriceOld.getSupplierOrderCostPrice());
            orderTicketPrice.setSupplierOrderPrice(null == orderTicketPriceOld ? null : orderTicketPriceOld.getSupplierOrderPrice());
            orderTicketPrice.setSupplierOrderCostTax(null == orderTicketPriceOld ? null : orderTicketPriceOld.getSupplierOrderCostTax());
            orderTicketPrice.setSupplierOrderCurrency(null == orderTicketPriceOld ? null : orderTicketPriceOld.getSupplierOrderCurrency());


            // A passenger type other than ADT, CHD or INF saves a record with ids and times but no
            // cost, sale price or rules.
            if ("ADT".equals(passengerType)) {
                // All amounts are rounded to 2 decimal places by BigDecimalUtil.customRound before
                // storing.
                orderTicketPrice.setCostPrice(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getCostPrice(), 2));
                orderTicketPrice.setCostCurrency(flight.getAdultPriceInfo().getCostCurrency());
                orderTicketPrice.setCostTax(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getCostTax(), 2));

                orderTicketPrice.setOrderPrice(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getSalePrice(), 2));
                orderTicketPrice.setOrderCurrency(flight.getAdultPriceInfo().getOrderCurrency());
                orderTicketPrice.setOrderTax(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getSaleTax(), 2));

                orderTicketPrice.setPriceSpecialRules(JSON.toJSONString(flight.getAdultPriceInfo().getRuleDetails()));
                orderTicketPrice.setAutoPriceChasing(flight.getAdultPriceInfo().getAutoPriceChasing());
            } else if ("CHD".equals(passengerType)) {
                // A CHD passenger for whom isAgeBetween7And11 returns true is priced and ruled
                // with the adult price info. Other children use the child price info.
                boolean ageBetween7And11 = isAgeBetween7And11(birthday, flights, null);
                log.info("saveOrderTicketPrice方法,ageBetween7And11:{},traceId:{}", ageBetween7And11, ProductContextHolder.getProductContext().getTraceId());
                if (ageBetween7And11) {
                    orderTicketPrice.setCostPrice(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getCostPrice(), 2));
                    orderTicketPrice.setCostCurrency(flight.getAdultPriceInfo().getCostCurrency());
                    orderTicketPrice.setCostTax(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getCostTax(), 2));

                    orderTicketPrice.setOrderPrice(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getSalePrice(), 2));
                    orderTicketPrice.setOrderCurrency(flight.getAdultPriceInfo().getOrderCurrency());
                    orderTicketPrice.setOrderTax(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getSaleTax(), 2));

                    orderTicketPrice.setPriceSpecialRules(JSON.toJSONString(flight.getAdultPriceInfo().getRuleDetails()));
                    orderTicketPrice.setAutoPriceChasing(flight.getAdultPriceInfo().getAutoPriceChasing());
                } else {
                    orderTicketPrice.setCostPrice(BigDecimalUtil.customRound(flight.getChildPriceInfo().getCostPrice(), 2));
                    orderTicketPrice.setCostCurrency(flight.getChildPriceInfo().getCostCurrency());
                    orderTicketPrice.setCostTax(BigDecimalUtil.customRound(flight.getChildPriceInfo().getCostTax(), 2));

                    orderTicketPrice.setOrderPrice(BigDecimalUtil.customRound(flight.getChildPriceInfo().getSalePrice(), 2));
                    orderTicketPrice.setOrderCurrency(flight.getChildPriceInfo().getOrderCurrency());
                    orderTicketPrice.setOrderTax(BigDecimalUtil.customRound(flight.getChildPriceInfo().getSaleTax(), 2));

                    orderTicketPrice.setPriceSpecialRules(JSON.toJSONString(flight.getChildPriceInfo().getRuleDetails()));
                    orderTicketPrice.setAutoPriceChasing(flight.getChildPriceInfo().getAutoPriceChasing());
                }
            } else if ("INF".equals(passengerType)) {
                orderTicketPrice.setCostPrice(BigDecimalUtil.customRound(flight.getInfantPriceInfo().getCostPrice(), 2));
                orderTicketPrice.setCostCurrency(flight.getInfantPriceInfo().getCostCurrency());
                orderTicketPrice.setCostTax(BigDecimalUtil.customRound(flight.getInfantPriceInfo().getCostTax(), 2));

                orderTicketPrice.setOrderPrice(BigDecimalUtil.customRound(flight.getInfantPriceInfo().getSalePrice(), 2));
                orderTicketPrice.setOrderCurrency(flight.getInfantPriceInfo().getOrderCurrency());
                orderTicketPrice.setOrderTax(BigDecimalUtil.customRound(flight.getInfantPriceInfo().getSaleTax(), 2));

                orderTicketPrice.setPriceSpecialRules(JSON.toJSONString(flight.getInfantPriceInfo().getRuleDetails()));
                orderTicketPrice.setAutoPriceChasing(flight.getInfantPriceInfo().getAutoPriceChasing());
            }
            orderTicketPrice.setCreateTime(LocalDateTime.now());
            orderTicketPrice.setUpdateTime(LocalDateTime.now());
            orderTicketPrice.setCreateUserId("");
            orderTicketPrice.setUpdateUserId("");
            iOrderTicketPriceService.save(orderTicketPrice);
        } catch (Exception e) {
            logger.error("initiate-----orderTicketPrice save error:", e);
            throw e;
        }
    }

    /**
     * Saves one OrderTicketPriceSupplier per supplier row of the order for this passenger. Old
     * supplier records are matched by bizSupplierNo so their supplier order amounts carry over.
     */
    private void saveOrderTicketPriceSupplier(String orderNumber, String bizOrderNumber, String passengerId, String passengerType,
                                              Flight flight, Map<String, List<PriceBoxInfo>> priceBoxInfoBySupplierMap,
                                              List<OrderTicketPriceSupplier> orderTicketPriceSuppliers) {
        try {
            // Supplier rows are looked up by order number, so every supplier of the order gets a
            // record. No supplier rows means nothing is saved.
            List<OrderBizAirSupplier> list = iOrderBizAirSupplierService.list(new LambdaQueryWrapper<OrderBizAirSupplier>(OrderBizAirSupplier.class)
                    .eq(OrderBizAirSupplier::getOrderNo, orderNumber));
            Map<String, OrderTicketPriceSupplier> orderTicketPriceSupplierMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(orderTicketPriceSuppliers)) {
                // The old records must have distinct bizSupplierNo values, or toMap throws
                // IllegalStateException. A null or empty list leaves the map empty.
                orderTicketPriceSupplierMap = orderTicketPriceSuppliers.stream().collect(Collectors.toMap(OrderTicketPriceSupplier::getBizSupplierNo, Function.identity()));
            }
            // Cost prices come from the per-supplier price boxes when given, otherwise from the flight's price info
            if (priceBoxInfoBySupplierMap != null && !priceBoxInfoBySupplierMap.isEmpty()) {
                for (OrderBizAirSupplier orderBizAirSupplier : list) {
                    OrderTicketPriceSupplier orderTicketPriceSupplier = new OrderTicketPriceSupplier();
                    String supplierIndex = orderBizAirSupplier.getSupplierIndex();
                    orderTicketPriceSupplier.setTicketPriceSupplierId(UUIDGenerator.getUUID());
                    orderTicketPriceSupplier.setOrderNo(orderNumber);
                    orderTicketPriceSupplier.setBizNo(bizOrderNumber);
                    orderTicketPriceSupplier.setPassengerId(passengerId);
                    orderTicketPriceSupplier.setBizSupplierNo(orderBizAirSupplier.getBizSupplierNo());
                    // A supplier whose supplierIndex has no entry in the map is saved with null
                    // cost price, currency and tax.
                    if (priceBoxInfoBySupplierMap.containsKey(supplierIndex)) {
                        List<PriceBoxInfo> priceBoxInfos = priceBoxInfoBySupplierMap.get(supplierIndex);
                        // Every box matching the passenger type overwrites the earlier one, so the
                        // last match in the list wins.
                        for (PriceBoxInfo priceBoxInfo : priceBoxInfos) {
                            if (passengerType.equals(priceBoxInfo.getPassengerType())) {
                                orderTicketPriceSupplier.setCostPrice(BigDecimalUtil.customRound(priceBoxInfo.getCostPrice(), 2));
                                orderTicketPriceSupplier.setCostCurrency(priceBoxInfo.getCostCurrency());
                                orderTicketPriceSupplier.setCostTax(BigDecimalUtil.customRound(priceBoxInfo.getCostTax(), 2));
                            }
                        }
                    }
                    // Supplier order fields come only from the old record with the same
                    // bizSupplierNo. Otherwise they stay null.
                    if (orderTicketPriceSupplierMap.containsKey(orderBizAirSupplier.getBizSupplierNo())) {
                        OrderTicketPriceSupplier orderTicketPriceSupplierOld = orderTicketPriceSupplierMap.get(orderBizAirSupplier.getBizSupplierNo());

                        orderTicketPriceSupplier.setSupplierOrderCurrency(orderTicketPriceSupplierOld.getSupplierOrderCurrency());
                        orderTicketPriceSupplier.setSupplierOrderCostPrice(orderTicketPriceSupplierOld.getSupplierOrderCostPrice());
                        orderTicketPriceSupplier.setSupplierOrderCostTax(orderTicketPriceSupplierOld.getSupplierOrderCostTax());
                        orderTicketPriceSupplier.setSupplierOrderPrice(orderTicketPriceSupplierOld.getSupplierOrderPrice());
                    }
                    orderTicketPriceSupplier.setCreateTime(LocalDateTime.now());
                    orderTicketPriceSupplier.setUpdateTime(LocalDateTime.now());
                    orderTicketPriceSupplier.setCreateUserId("");
                    orderTicketPriceSupplier.setUpdateUserId("");
                    iOrderTicketPriceSupplierService.save(orderTicketPriceSupplier);
                }
            } else {
                // In this branch every supplier gets the same cost, taken from the given flight's
                // price info for the passenger type.
                for (OrderBizAirSupplier orderBizAirSupplier : list) {
                    OrderTicketPriceSupplier orderTicketPriceSupplier = new OrderTicketPriceSupplier();
                    orderTicketPriceSupplier.setTicketPriceSupplierId(UUIDGenerator.getUUID());
                    orderTicketPriceSupplier.setBizSupplierNo(orderBizAirSupplier.getBizSupplierNo());
                    orderTicketPriceSupplier.setOrderNo(orderNumber);
                    orderTicketPriceSupplier.setBizNo(bizOrderNumber);
                    orderTicketPriceSupplier.setPassengerId(passengerId);
                    // CHD uses the child price info here with no age check, and an unknown
                    // passenger type leaves the cost fields null.
                    if ("ADT".equals(passengerType)) {
                        orderTicketPriceSupplier.setCostPrice(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getCostPrice(), 2));
                        orderTicketPriceSupplier.setCostCurrency(flight.getAdultPriceInfo().getCostCurrency());
                        orderTicketPriceSupplier.setCostTax(BigDecimalUtil.customRound(flight.getAdultPriceInfo().getCostTax(), 2));
                    } else if ("CHD".equals(passengerType)) {
                        orderTicketPriceSupplier.setCostPrice(BigDecimalUtil.customRound(flight.getChildPriceInfo().getCostPrice(), 2));
                        orderTicketPriceSupplier.setCostCurrency(flight.getChildPriceInfo().getCostCurrency());
                        orderTicketPriceSupplier.setCostTax(BigDecimalUtil.customRound(flight.getChildPriceInfo().getCostTax(), 2));
                    } else if ("INF".equals(passengerType)) {
                        orderTicketPriceSupplier.setCostPrice(BigDecimalUtil.customRound(flight.getInfantPriceInfo().getCostPrice(), 2));
                        orderTicketPriceSupplier.setCostCurrency(flight.getInfantPriceInfo().getCostCurrency());
                        orderTicketPriceSupplier.setCostTax(BigDecimalUtil.customRound(flight.getInfantPriceInfo().getCostTax(), 2));
                    }
                    if (orderTicketPriceSupplierMap.containsKey(orderBizAirSupplier.getBizSupplierNo())) {
                        OrderTicketPriceSupplier orderTicketPriceSupplierOld = orderTicketPriceSupplierMap.get(orderBizAirSupplier.getBizSupplierNo());

                        orderTicketPriceSupplier.setSupplierOrderCurrency(orderTicketPriceSupplierOld.getSupplierOrderCurrency());
                        orderTicketPriceSupplier.setSupplierOrderCostPrice(orderTicketPriceSupplierOld.getSupplierOrderCostPrice());
                        orderTicketPriceSupplier.setSupplierOrderCostTax(orderTicketPriceSupplierOld.getSupplierOrderCostTax());
                        orderTicketPriceSupplier.setSupplierOrderPrice(orderTicketPriceSupplierOld.getSupplierOrderPrice());
                    }
                    orderTicketPriceSupplier.setCreateTime(LocalDateTime.now());
                    orderTicketPriceSupplier.setUpdateTime(LocalDateTime.now());
                    orderTicketPriceSupplier.setCreateUserId("");
                    orderTicketPriceSupplier.setUpdateUserId("");
                    iOrderTicketPriceSupplierService.save(orderTicketPriceSupplier);
                }
            }
        } catch (Exception e) {
            logger.error("initiate-----saveOrderTicketPriceSupplier save error:", e);
            throw e;
        }
    }

}
