/*
 * Handles the refund side of flight orders: it lists earlier refund records, reports what can
 * still be refunded, prices a refund, creates it, and applies supplier status callbacks.
 * autoRefundCalculatePrice builds a price quote per passenger type and caches it for one hour
 * under a fresh random id. autoRefund reads that id back, recomputes the quote, and rejects a
 * whole-order refund whose search-currency total no longer matches. It then writes one refund
 * order with flight, baggage, check-in/seat and insurance product rows, plus a supplier ticket row
 * for each, along with exchange rates, a remark and an after-sale record. For a fixed list of
 * suppliers it may then submit the refund to the remote provider service. commitRefundStatus later
 * moves the flight supplier tickets and their product rows to refunding or rejected.
 */
package com.pribedor.flight.reservation.domain.reservation.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pribedor.airytrip.enums.RefundTypeEnum;
import com.pribedor.airytrip.order.PenaltiesCustomizeOrder;
import com.pribedor.airytrip.order.Penaltys;
import com.pribedor.airytrip.order.basic.PenaltyWithSegment;
import com.pribedor.airytrip.util.DealPriceUtil;
import com.pribedor.flight.reservation.dao.BaggageOrderItemMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderItemMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantBaggageItemMapper;
import com.pribedor.flight.reservation.dao.MerchantBaggageOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatItemMapper;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.DingNoticeDomain;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightTransferService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRateService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRecordService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundProductService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRefundTicketService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRemarkService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.domain.reservation.IRefundService;
import com.pribedor.flight.reservation.domain.reservation.OrderDetailPassengerInfoService;
import com.pribedor.flight.reservation.domain.util.RedisCacheUtil;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderFlightTransfer;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderRate;
import com.pribedor.flight.reservation.entity.OrderRefund;
import com.pribedor.flight.reservation.entity.OrderRefundProduct;
import com.pribedor.flight.reservation.entity.OrderRefundTicket;
import com.pribedor.flight.reservation.entity.OrderRemark;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.Penalty;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.RefundIdeaTypeEnum;
import com.pribedor.flight.reservation.model.enums.RefundOrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.RefundSourceEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.refund.FlightSegmentVO;
import com.pribedor.flight.reservation.model.req.AfterSaleCommitReq;
import com.pribedor.flight.reservation.model.req.refund.NoticeRefundRequest;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoPriceInfo;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoRequest;
import com.pribedor.flight.reservation.model.req.refund.RefundPriceInfo;
import com.pribedor.flight.reservation.model.resp.AvailableRefundOrder;
import com.pribedor.flight.reservation.model.resp.OrderRefundProductDto;
import com.pribedor.infra.InfraResult;
import com.pribedor.infra.client.ccap.Ccap;
import com.pribedor.infra.client.ccap.CcapSearchClient;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.payment.PaymentResult;
import com.pribedor.payment.service.OrderService;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundOrderRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundOrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundPassenger;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.RefundSegmentInfo;
import com.pribedor.provider.aggregator.model.enums.ProviderEnum;
import com.pribedor.provider.aggregator.service.FlightRefundOrderService;
import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;
import com.pribedor.quotation.model.response.CrossDayDetail;
import com.pribedor.quotation.model.response.Transfer;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

@Service
public class RefundServiceImpl implements IRefundService {

    private static final Logger log = LoggerFactory.getLogger(RefundServiceImpl.class);

    /**
     * Second-precision pattern used to turn each segment's departure and arrival LocalDateTime
     * into text in getAvailableRefundInfo; a null time stays null rather than being formatted.
     */
    private static final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Day-only pattern used for passenger birthdays in getAvailableRefundInfo, so a birthday is
     * returned as year, month and day joined by hyphens with no time part.
     */
    private static final DateTimeFormatter dayfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Autowired
    private IOrderGeneralService orderGeneralService;

    @Autowired
    private IOrderFlightService orderFlightService;

    @Autowired
    private IOrderRefundService orderRefundService;

    @Autowired
    private IOrderRefundProductService orderRefundProductService;

    @Autowired
    private IOrderPassengerService orderPassengerService;

    @Autowired
    private IOrderSegmentService iOrderSegmentService;

    @Autowired
    private IOrderFlightTransferService iOrderFlightTransferService;

    @Autowired
    private CcapSearchClient ccapSearchClient;

    /**
     * General-order status codes from which a refund may be offered. It is empty until
     * initAble2AfterSaleStatus runs after injection, which adds exactly three codes.
     * getAvailableRefundInfo returns null for an order whose status is not in this list, so adding
     * a status here widens which orders show refundable passengers.
     */
    private final List<Integer> able2RefundStatus = new ArrayList<>(3);

    @Autowired
    private IOrderTicketService orderTicketService;

    @Autowired
    private IOrderBizAirService orderBizAirService;

    @Autowired
    private IOrderBizAirSupplierService orderBizAirSupplierService;

    @Resource
    private RedisCacheUtil redisCache;

    @Autowired
    private IOrderRateService orderRateService;

    @Autowired
    private ExchangeRateClient exchangeRateClient;

    @Autowired
    private IOrderRefundTicketService orderRefundTicketService;

    /**
     * 退票单前缀
     */
    private static final String REFUND_ORDER_PREFIX = "REF";

    /**
     * 机票单号前缀
     */
    private static final String FLIGHT_PREFIX = "FT";

    /**
     * 行李单号前缀
     */
    private static final String BAGGAGE_PREFIX = "BG";

    /**
     * 特殊服务单号前缀
     */
    private static final String CHECKIN_SEAT_PREFIX = "CKI";

    /**
     * 保险单号前缀
     */
    private static final String INSURANCE_PREFIX = "INS";

    /**
     * 供应商单号前缀
     */
    private static final String SUPPLIER_PREFIX = "SP";

    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private MerchantBaggageOrderMapper merchantBaggageOrderMapper;

    @Autowired
    private MerchantBaggageItemMapper merchantBaggageItemMapper;

    @Autowired
    private MerchantCheckinSeatOrderMapper merchantCheckinSeatOrderMapper;

    @Autowired
    private MerchantCheckinSeatItemMapper merchantCheckinSeatItemMapper;

    /**
     * 按订单传保险情况
     */
    private static final List<String> ORDER_DIMENSION_PRODUCT_LIST = Arrays.asList("WITHDRAWAL", "FLIGHT_NOTIFICATIONS");

    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;

    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;

    @Autowired
    private BaggageOrderMapper baggageOrderMapper;

    @Autowired
    private BaggageOrderItemMapper baggageOrderItemMapper;

    @Autowired
    private CheckinSeatOrderMapper checkinSeatOrderMapper;

    @Autowired
    private CheckinSeatOrderItemMapper checkinSeatOrderItemMapper;

    @Autowired
    private InsuranceOrderMapper insuranceOrderMapper;

    @Autowired
    private InsuranceOrderItemMapper insuranceOrderItemMapper;

    @Autowired
    private IOrderRemarkService iOrderRemarkService;

    @Autowired
    private IOrderTicketPriceService iOrderTicketPriceService;

    /**
     * Remote provider refund service. With check set to false, Dubbo does not require a provider
     * to be available when this bean starts, so a missing provider shows up only when autoRefund
     * actually calls refundOrder.
     */
    @DubboReference(version = "1.0.0", check = false)
    private FlightRefundOrderService flightRefundOrderService;

    /**
     * Remote currency converter used by autoRefundCalculatePrice for live rates. It returns an
     * InfraResult, and a failure result there is turned into a RuntimeException, which aborts the
     * quote.
     */
    @DubboReference(version = "1.0.0", check = false)
    private CurrencyConverter currencyConverter;

    /**
     * Minute-precision pattern with no separators, used for the segment departure and arrival
     * times sent to the provider. Eight date digits are followed by four time digits, so a
     * departure at 08:05 ends in 0805.
     */
    private static final DateTimeFormatter formatterYyyyMmDdHhMm = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    @Autowired
    private IOrderRecordService iOrderRecordService;

    @Autowired
    private OrderRefundProductServiceImpl orderRefundProductServiceImpl;

    /**
     * Has the same interface type as orderRefundTicketService. autoRefund saves tickets through
     * the other field and re-reads and updates them through this one after a successful provider
     * submission.
     */
    @Autowired
    private IOrderRefundTicketService iOrderRefundTicketService;

    @Autowired
    private IOrderRefundService iOrderRefundService;

    /**
     * Used only to parse the cached price quote in autoRefund. The quote is written with
     * fastjson's toJSONString in autoRefundCalculatePrice, so the two libraries must agree on
     * field names for the comparison to work.
     */
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Remote payment service; autoRefund asks it for the payment gateway type of the order and
     * records it on the refund only when the call reports success.
     */
    @DubboReference(version = "1.0.0", check = false)
    private OrderService orderService;

    /**
     * Sends the plain-text refund notices that autoRefund emits for manual checks, RFAR requests,
     * and successful or failed automatic submissions.
     */
    @Autowired
    private DingNoticeDomain dingNoticeDomain;

    /**
     * Runs once after dependency injection, before any request can read the list, adding the
     * payment-success, issuing and issued general-order codes in that order.
     */
    @PostConstruct
    void initAble2AfterSaleStatus() {
        able2RefundStatus.add(OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode());
        able2RefundStatus.add(OrderStatusEnum.ISSUING.getGeneralOrderCode());
        able2RefundStatus.add(OrderStatusEnum.ISSUED.getGeneralOrderCode());
    }

    /**
     * Lists the refund product rows whose product order number equals bizNo. Each row is joined to
     * its parent refund order only to pull the journey column. The orderNo argument plays no part
     * in the query. The refund type of each row is then rewritten into the enum's type text, so
     * callers get a category rather than the raw stored value.
     */
    @Override
    public List<OrderRefundProductDto> getRefundOrders(String orderNo, String bizNo) {
        List<OrderRefundProductDto> orderRefundProductDtos = orderRefundProductService.selectJoinList(OrderRefundProductDto.class, new MPJLambdaWrapper<OrderRefundProduct>()
                .selectAll(OrderRefundProduct.class)
                .select(OrderRefund::getJourney)
                .innerJoin(OrderRefund.class, OrderRefund::getRefundOrderNo, OrderRefundProduct::getRefundOrderNo)
                .eq(OrderRefundProduct::getProductOrderNo, bizNo));

        for (OrderRefundProductDto orderRefundProductDto : orderRefundProductDtos) {
            String refundType = orderRefundProductDto.getRefundType();
            // Any stored type containing CFAR or RFAR, such as a value with extra text around
            // CFAR, is collapsed to the single name RFAR before the enum lookup, so such rows all
            // report the RFAR type. refundType must be non-null for contains to work.
            if (refundType.contains("CFAR") || refundType.contains("RFAR")) {
                refundType = "RFAR";
            }
            // autoRefund stores the type as its code ("1"), other writers as its name.
            RefundIdeaTypeEnum typeEnum = refundType.matches("\\d+") ? RefundIdeaTypeEnum.valueOf(Integer.parseInt(refundType)) : RefundIdeaTypeEnum.valueOfName(refundType);
            // The raw stored value is overwritten in the returned DTO only; the database row keeps
            // its original code or name.
            orderRefundProductDto.setRefundType(typeEnum.getType());
        }
        return orderRefundProductDtos;
    }

    /**
     * Runs in one transaction that rolls back on any Exception. A repeated notice therefore throws
     * and undoes every ticket update already made in this call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Boolean commitRefundStatus(NoticeRefundRequest noticeRefundRequest) {
        // 更新退票单状态
        List<OrderRefundTicket> refundTickets = orderRefundTicketService.lambdaQuery().eq(OrderRefundTicket::getRefundTicketNo, noticeRefundRequest.getRefundSerialNo()).list();
        // The tickets come from a match on refundTicketNo equal to the notice's refund serial
        // number. autoRefund sends the supplier ticket number of its flight rows as that serial
        // number, and all passengers' flight tickets in one refund share that number, so one
        // notice updates all of them. commitStatus must be non-null because it is unboxed in the
        // comparisons below.
        Integer commitStatus = noticeRefundRequest.getCommitStatus();
        for (OrderRefundTicket refundTicket : refundTickets) {
            // Status 1 moves a ticket to supplier-refunding and status 2 to supplier-rejected with
            // the denial reason. A ticket already in the target state makes the whole call throw
            // as a duplicate notice, rolling back the transaction.
            if (commitStatus == 1) {
                if (refundTicket.getOrderStatus() == RefundOrderStatusEnum.SUPPLIER_REFUNDING.getRefundSupplierOrderCode()) {
                    throw new RuntimeException("重复推送");
                }
                refundTicket.setOrderStatus(RefundOrderStatusEnum.SUPPLIER_REFUNDING.getRefundSupplierOrderCode()).setUpdateUser("System");
            } else if (commitStatus == 2) {
                if (refundTicket.getOrderStatus() == RefundOrderStatusEnum.SUPPLIER_REJECTED.getRefundSupplierOrderCode()) {
                    throw new RuntimeException("重复推送");
                }
                refundTicket.setOrderStatus(RefundOrderStatusEnum.SUPPLIER_REJECTED.getRefundSupplierOrderCode()).setDenyReason(noticeRefundRequest.getDenialReason()).setUpdateUser("System");
            } else {
                // Any other commitStatus leaves the ticket untouched and skips the save, but the
                // product rows below are still re-mapped from the tickets' current status.
                continue;
            }
            orderRefundTicketService.updateById(refundTicket);
        }
        // 更新产品明细状态
        List<OrderRefundProduct> orderRefundProducts = orderRefundProductService.lambdaQuery().eq(OrderRefundProduct::getRefundBizNo, refundTickets.get(0).getRefundBizNo())
                .eq(OrderRefundProduct::getRefundOrderType, 1).list();
        // Product rows are found through the first ticket's refundBizNo, restricted to refund
        // order type 1. Each is set to the product-side code that fromRefundSupplierOrderCode
        // pairs with that ticket's status. The call needs at least one matching ticket, because
        // get(0) fails on an empty list and the transaction then rolls back.
        if (CollectionUtils.isNotEmpty(orderRefundProducts)) {
            for (OrderRefundProduct orderRefundProduct : orderRefundProducts) {
                orderRefundProduct.setOrderStatus(RefundOrderStatusEnum.fromRefundSupplierOrderCode(refundTickets.get(0).getOrderStatus()).getRefundProductOrderCode()).setUpdateUser("System");
                orderRefundProductService.updateById(orderRefundProduct);
            }
        }
        return true;
    }

    /**
     * Returns null, after logging, when the general order is missing or its status is not in
     * able2RefundStatus. Otherwise it returns the order's journey built from every flight of
     * bizNo. Refundable passengers are added only when at least one flight has not yet departed.
     * Those passengers are filtered through the order's after-sale bit mask.
     */
    @Override
    public AvailableRefundOrder getAvailableRefundInfo(String orderNo, String bizNo) {
        AvailableRefundOrder availableRefundOrder = new AvailableRefundOrder();
        availableRefundOrder.setOrderNo(orderNo).setBizNo(bizNo);
        OrderGeneral orderGeneral = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();

        if (null == orderGeneral ||
                !able2RefundStatus.contains(orderGeneral.getOrderStatus()))
            log.error("getAvailableRefundInfo orderStatus does not allow application orderNo:{},bizNo:{}", orderNo, bizNo);
        else {
            LocalDateTime now = LocalDateTime.now();
            Journey journey = new Journey();
            List<Flight> flights = new ArrayList<>();
            // Flights are read in ascending departure order, so the journey lists outbound before
            // return when their departure times differ.
            List<OrderFlight> flightList = orderFlightService.lambdaQuery()
                    .eq(OrderFlight::getBizNo, bizNo).orderByAsc(OrderFlight::getDepTime).list();
            for (OrderFlight f : flightList) {
                // For each flight, its segments are copied field by field into Segment through
                // BeanUtils. The fields whose names differ between the two types are then set by
                // hand below.
                List<OrderSegment> orderSegments = iOrderSegmentService.getSegmentsByFlightId(f.getFlightId());
                Flight flight = new Flight();
                flight.setFlightId(f.getFlightId());
                flight.setDuration(f.getDuration());
                List<Segment> segments = orderSegments.stream().map(item -> {
                    Segment segment = new Segment();
                    BeanUtils.copyProperties(item, segment);
                    segment.setDepAirport(item.getDepAirportCode());
                    segment.setArrAirport(item.getArrAirportCode());
                    // Penalty fields copied over by BeanUtils are cleared, so this response never
                    // carries penalty rules; pricing comes only from autoRefundCalculatePrice.
                    segment.setPenaltyRefKey(null).setPenaltyInfo(null).setPenaltyInfoKey(null).setPenalty24Free(null);
                    // Each segment costs two remote airport searches in the caller's language
                    // taken from the thread-bound product context. Any exception is logged and
                    // swallowed, so the segment is still returned with airport codes and empty
                    // names.
                    try {
                        List<Ccap> depAirports = ccapSearchClient.searchResult(item.getDepAirportCode(), ProductContextHolder.getProductContext().getPlatformContext().getLang());
                        List<Ccap> arrAirports = ccapSearchClient.searchResult(item.getArrAirportCode(), ProductContextHolder.getProductContext().getPlatformContext().getLang());
                        if (CollectionUtils.isNotEmpty(depAirports)) {
                            // The search can return several airports for a code, so only an exact
                            // airport-code match is used. With no match an empty Ccap is used,
                            // which leaves both names null.
                            Ccap depCCap = depAirports.stream().filter(ccap -> StringUtils.equals(ccap.getAirportCode(), item.getDepAirportCode())).findFirst().orElse(new Ccap());
                            segment.setDepAirportName(depCCap.getAirportName()).setDepCityName(depCCap.getCityName());
                        }
                        if (CollectionUtils.isNotEmpty(arrAirports)) {
                            Ccap arrCCAP = arrAirports.stream().filter(ccap -> StringUtils.equals(ccap.getAirportCode(), item.getArrAirportCode())).findFirst().orElse(new Ccap());
                            segment.setArrAirportName(arrCCAP.getAirportName()).setArrCityName(arrCCAP.getCityName());
                        }
                    } catch (Exception e) {
                        log.error("getAvailableRefundInfo airportName error bizNo:{},depCode:{},arrCode:{}，lang:{} ", bizNo, item.getDepAirportCode(),
                                item.getArrAirportCode(), ProductContextHolder.getProductContext().getPlatformContext().getLang(), e);
                    }

                    segment.setStopAirports(item.getStopAirport());
                    // Segment times are formatted only when present; a null departure or arrival
                    // time stays null in the response instead of failing.
                    segment.setArrTime(item.getArrDateTime() != null ? item.getArrDateTime().format(fmt) : null);
                    segment.setDepTime(item.getDepDateTime() != null ? item.getDepDateTime().format(fmt) : null);
                    segment.setFlightNumber(item.getFlightNo());
                    segment.setStopCities(item.getStopCity());
                    return segment;
                }).collect(Collectors.toList());

                flight.setSegments(segments);
                flight.setTripType(f.getTripType());
                flight.setDuration(f.getDuration());
                flight.setDepAirportCode(f.getDepAirportCode());
                flight.setDepCityCode(f.getDepCityCode());
                flight.setArrAirportCode(f.getArrAirportCode());
                flight.setArrCityCode(f.getArrCityCode());
                flight.setDepTime(f.getDepTime());
                flight.setArrTime(f.getArrTime());
                // A flight counts as not yet boarded (0) only when its departure is strictly after
                // the single now taken above. A flight departing exactly now counts as boarded
                // (1).
                flight.setHasBoard(f.getDepTimeDb().isAfter(now) ? 0 : 1);

                List<Transfer> transfers = new ArrayList<>();
                List<CrossDayDetail> crossDayDetails = new ArrayList<>();
                //获取中转站
                List<OrderFlightTransfer> orderFlightTransfers = iOrderFlightTransferService.getFlightTransferByFlightId(f.getFlightId());
                // Each stored transfer yields one Transfer and one CrossDayDetail, so both lists
                // have the same length and order per flight.
                for(OrderFlightTransfer tr : orderFlightTransfers) {
                    Transfer transfer = new Transfer();
                    transfer.setTransferCity(tr.getTransferCity());
                    transfer.setTransferDuration(tr.getTransferDuration());
                    transfer.setTransferFromAirport(tr.getTransferAirport());
                    transfer.setTransferToAirport(tr.getTransferAirport());

                    transfer.setTransferFlightNumber(tr.getTransferFlightNumber());
                    transfer.setTransferOperatingFlightNo(tr.getTransferOperatingFlightNo());
                    transfer.setTransferOperatingCarrier(tr.getTransferOperatingCarrier());

                    transfer.setTransferArrTerminal(tr.getTransferArrTerminal());
                    transfer.setTransferDepTerminal(tr.getTransferDepTerminal());
                    transfers.add(transfer);

                    CrossDayDetail crossDayDetail = new CrossDayDetail();
                    crossDayDetail.setCrossDay(tr.getCrossDay());
                    // The stored segment reference list is split on commas, so a value of "s1,s2"
                    // becomes two references. A null reference here would throw and fail the whole
                    // request.
                    crossDayDetail.setSegmentRefs(Arrays.asList(tr.getSegmentIdRef().split(",")));
                    crossDayDetails.add(crossDayDetail);
                }
                flight.setTransfer(transfers);
                flight.setCrossDayDetails(crossDayDetails);
                flights.add(flight);
            }

            journey.setFlights(flights);
            availableRefundOrder.setJourney(journey);
            // 航班均已起飞，不返回可退乘客
            boolean hadBoardFlight = flights.stream().anyMatch(flight1 -> flight1.getHasBoard() == 0);
            // hadBoardFlight is true when any flight still has hasBoard 0. Example: first flight
            // boarded (1), second not (0) means passengers are still listed; with every flight at
            // 1 the method returns the journey without passengers.
            if (!hadBoardFlight) {
                log.info("getAvailableRefundInfo orderNo:{} , bizNo:{} ,now :{} ,hadBoardFlight :{}",orderNo,bizNo,now,hadBoardFlight);
                return availableRefundOrder;
            }

            //乘客
            Integer orderAfterSale = orderGeneral.getOrderAfterSale();
            // orderAfterSale is read from the general order and treated as a bit mask in the
            // lambda below. Bit 0 marks ticket refunds, and it must be non-null because the lambda
            // unboxes it.
            List<OrderPassenger> orderPassengers = orderPassengerService.lambdaQuery().eq(OrderPassenger::getBizNo, bizNo).list();
            List<Passenger> passengers = orderPassengers.stream().map(item -> {
                Passenger passenger = new Passenger();
                BeanUtils.copyProperties(item, passenger);
                // Passenger types map to age types ADT 0, CHD 1 and INF 2. Any other type keeps
                // whatever value BeanUtils copied, if the source has one.
                if ("ADT".equals(item.getPassengerType())) {
                    passenger.setAgeType(0L);
                } else if ("CHD".equals(item.getPassengerType())) {
                    passenger.setAgeType(1L);
                } else if ("INF".equals(item.getPassengerType())) {
                    passenger.setAgeType(2L);
                }
                // An empty or null birthday gives null; otherwise only the date part is returned.
                passenger.setBirthday(ObjectUtils.isEmpty(item.getBirthday()) ? null : item.getBirthday().format(dayfmt));

                passenger.setNationality(item.getCountryCode());
                passenger.setCardNum(item.getCardNo());
                // Gender is F for "FEMALE" in any letter case, and M for every other value
                // including null.
                passenger.setGender("FEMALE".equalsIgnoreCase(item.getPassengerGender()) ? "F" : "M");
                return passenger;
            }).collect(Collectors.toList());


            // Local implementation of OrderDetailPassengerInfoService that decides who can still
            // be refunded. A mask of 0 returns every passenger. With bit 0 set, every passenger
            // who has a flight refund row not in supplier-rejected state is removed. Example: P1
            // has a row in created state and P2 only a rejected row, so P2 and passengers with no
            // row are returned.
            OrderDetailPassengerInfoService orderDetailPassengerInfoService = (bizNoIn, orderAfterSaleIn) -> {
                if (orderAfterSaleIn == 0) {
                    log.info("getAvailableRefundInfo bizNo:{} ,orderAfterSaleIn:{} no afterSaleOrder end", bizNoIn, orderAfterSaleIn);
                    return passengers;
                }
                //乘客身份信息是否有机票退票 有 筛选
                if ((orderAfterSaleIn & 0b1) != 0) {
                    // Refund rows are matched by product order number equal to bizNo and refund
                    // order type 1, the same filter commitRefundStatus uses for flight product
                    // rows.
                    List<OrderRefundProduct> orderRefundProducts = orderRefundProductService.lambdaQuery().eq(OrderRefundProduct::getProductOrderNo, bizNoIn)
                            .eq(OrderRefundProduct::getRefundOrderType, 1).list();
                    List<String> unValidPassengerIds = orderRefundProducts.stream().filter(orderRefundProduct -> orderRefundProduct.getOrderStatus() != RefundOrderStatusEnum.SUPPLIER_REJECTED.getRefundProductOrderCode())
                            .map(OrderRefundProduct::getPassengerId).collect(Collectors.toList());
                    log.info("getAvailableRefundInfo bizNo:{} ,unValidPassengerIds:{}", bizNoIn, JSON.toJSONString(unValidPassengerIds));

                    // When every existing refund row was rejected, the unfiltered list is returned
                    // as is, so rejected refunds can be applied for again.
                    if (CollectionUtils.isEmpty(unValidPassengerIds)) {
                        log.info("getAvailableRefundInfo bizNo:{} ,unValidPassengerIds is null, return", bizNoIn);
                        return passengers;
                    }
                    return passengers.stream().filter(passenger -> !unValidPassengerIds.contains(passenger.getPassengerId())).collect(Collectors.toList());
                }
                if ((orderAfterSaleIn & 0b10) != 0) {

                }
                return null;
            };

            // The lambda is called once with this order's bizNo and mask; its result becomes the
            // response's passenger list.
            List<Passenger> passengerResult = orderDetailPassengerInfoService.orderPassengerDiffInfo(bizNo, orderAfterSale);
            availableRefundOrder.setPassengers(passengerResult);
            return availableRefundOrder;
        }
        // Reached only through the logged status check above, so callers must treat null as
        // "nothing refundable".
        return null;
    }

    /**
     * 自动退票
     */
    @Override
    @Transactional
    public ReservationResult<String> autoRefund(RefundInfoRequest refundInfoRequest) {
        // Creates a refund for the requested flights and passengers from a price quote cached
        // earlier by autoRefundCalculatePrice. It first validates flight and passenger ids, then
        // recomputes the quote. For a whole refund the new search total must equal the cached one.
        // It builds all refund rows in memory, saves them together near the end, and then either
        // submits to the provider or only sends a notice. Without rollbackFor, Spring's default
        // applies, so only unchecked exceptions and errors roll the saves back.
        String orderNo = refundInfoRequest.getOrderNo();
        String bizNo = refundInfoRequest.getBizNo();
        List<String> flightIds = refundInfoRequest.getFlightIds();
        List<String> passengerIds = refundInfoRequest.getPassengerIds();
        Integer refundType = refundInfoRequest.getRefundType();
        // The enum is taken from the type as requested, before any Premium switch below, so the
        // RFAR check sees the caller's value.
        RefundIdeaTypeEnum refundTypeEnum = RefundIdeaTypeEnum.valueOf(refundType);

        //查询商品表
        OrderBizAir orderBizAir = orderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getBizNo, bizNo));
        // Supplier of the product order, used only near the end to decide between automatic
        // submission and a manual-check notice.
        String supplier = orderBizAir.getSupplier();
        // An RFAR request writes no refund rows at all. It only sends a notice asking staff to
        // verify it and returns success with no order number.
        if (RefundIdeaTypeEnum.RFAR.equals(refundTypeEnum)) {
            String text = "订单" + orderNo + "提交了RFAR类型退票，请尽快核实退票信息并处理。";
            dingNoticeDomain.sendRefundMessageText(text);
            return ReservationResult.success();
        }

        //查询所有航班是否一致
        List<OrderFlight> flightList = orderFlightService.list(new LambdaQueryWrapper<OrderFlight>().eq(OrderFlight::getOrderNo, orderNo));
        // isAllRefund starts true and is cleared when the order's flight with sequence 1 departs
        // at or before now. Example: a first flight that left an hour ago makes the refund
        // partial. The price comparison is then skipped, supplier prices stay unset and no
        // provider submission happens.
        boolean isAllRefund = true;
        AtomicBoolean isAllPassengerRefund = new AtomicBoolean(true);
        for (OrderFlight orderFlight : flightList) {
            if (orderFlight.getFlightSequence() == 1 && (orderFlight.getDepTimeDb().isBefore(LocalDateTime.now()) ||
                    orderFlight.getDepTimeDb().equals(LocalDateTime.now()))) {
                isAllRefund = false;
            }
        }
        // When the order has flights, every requested flight id must belong to it; one foreign id
        // returns a generic error before anything is written.
        if (CollectionUtils.isNotEmpty(flightList)) {
            List<String> flightIdList = flightList.stream().map(OrderFlight::getFlightId).collect(Collectors.toList());
            if (!flightIdList.containsAll(flightIds)) {
                return ReservationResult.error();
            }
        }
        // Passengers are read for the whole order. isAllPassengerRefund becomes false when the
        // request names a different number of passengers than the order holds. That later keeps
        // order-level insurance out of the refund.
        List<OrderPassenger> passengerDbAllList = orderPassengerService.list(new LambdaQueryWrapper<OrderPassenger>().eq(OrderPassenger::getOrderNo, orderNo));
        if (CollectionUtils.isNotEmpty(passengerDbAllList)) {
            List<String> passengerIdList = passengerDbAllList.stream().map(OrderPassenger::getPassengerId).collect(Collectors.toList());
            if (passengerIdList.size() != passengerIds.size()) {
                isAllPassengerRefund.set(false);
            }
            if (!passengerIdList.containsAll(passengerIds)) {
                return ReservationResult.error();
            }
        }

        // Taken once so that every row written by this call shares the same create time, and so
        // the Premium and departure-window checks use one reference point.
        LocalDateTime now = LocalDateTime.now();

        // Only the requested passengers, in database order, drive the per-passenger loop below.
        List<OrderPassenger> passengerDbList = passengerDbAllList.stream().filter(orderPassengerItem -> passengerIds.contains(orderPassengerItem.getPassengerId())).collect(Collectors.toList());
        //查询供应商单号id
        List<OrderTicket> orderTicketListByPassengerIds = orderTicketService.list(new LambdaQueryWrapper<OrderTicket>().in(OrderTicket::getPassengerId, passengerIds));
        // Tickets are grouped by passenger id, so each passenger's PNRs can be joined into its
        // flight ticket details; the first ticket overall also supplies the PNR sent to the
        // provider.
        Map<String, List<OrderTicket>> orderTicketMapByPassengerIds = orderTicketListByPassengerIds.stream().collect(Collectors.groupingBy(OrderTicket::getPassengerId));

        // offerType and createTime come from the product order; the elapsed seconds are measured
        // from that creation to now.
        String offerType = orderBizAir.getOfferType();
        LocalDateTime createTime = orderBizAir.getCreateTime();
        Duration duration = Duration.between(createTime, now);
        long durationInSeconds = duration.getSeconds();
        //Premium 产品生单 22 小时内的自愿退票按 24 小时无忧退处理
        long maxSeconds = 79200L;
        // A voluntary request (type 1) on a Premium product created at most 79200 seconds ago is
        // switched to type 6 before quoting. Example: created 10 hours ago gives 36000 ≤ 79200, so
        // type 6. Every row written below and the quote see the new type.
        if (1 == refundInfoRequest.getRefundType() && "Premium".equals(offerType) && durationInSeconds <= maxSeconds) {
            refundInfoRequest.setRefundType(6);
        }
        // The cache key is the quote prefix plus the caller's refundPriceId.
        // autoRefundCalculatePrice stores entries for one hour, so an expired or unknown id fails
        // here with the compare-price error.
        String redisCacheCacheObject = redisCache.getCacheObject("RefundPriceInfo:" + refundInfoRequest.getRefundPriceId());
        if (StringUtils.isBlank(redisCacheCacheObject)) {
            return ReservationResult.error(ReservationResultEnum.COMPARE_PRICE_FAIL.getCode(), orderNo);
        }

        // The cached quote is the price the user was shown; the fresh quote computed next is the
        // one whose amounts are written into the refund rows.
        RefundInfoPriceInfo cacheRefundPriceInfo = gson.fromJson(redisCacheCacheObject, RefundInfoPriceInfo.class);
        // Recomputing also stores a new quote in the cache under a new random id; that entry is
        // not used by this call.
        RefundInfoPriceInfo refundInfoPriceInfo = autoRefundCalculatePrice(refundInfoRequest);
        // Only whole refunds compare totals. Objects.equals on BigDecimal also compares scale, so
        // 100.0 and 100.00 count as different and fail the check. Partial quotes leave the total
        // null.
        if (isAllRefund && !Objects.equals(cacheRefundPriceInfo.getSearchTotalPrice(), refundInfoPriceInfo.getSearchTotalPrice())) {
            log.info("autoRefund cacheRefundPriceInfo SearchTotalPrice:{},refundInfoPriceInfo SearchTotalPrice:{},orderNo:{}", cacheRefundPriceInfo.getSearchTotalPrice(), refundInfoPriceInfo.getSearchTotalPrice(), orderNo);
            return ReservationResult.error(ReservationResultEnum.COMPARE_PRICE_FAIL.getCode(), orderNo);
        }

        // Segments of the requested flights drive the journey text, the check-in lookup and the
        // segment list sent to the provider.
        List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().in(OrderSegment::getFlightId, flightIds));
        // Segments are sorted by segment id as strings before grouping, so each flight's list
        // keeps that order. Example: ids "10" and "9" order as "10", "9", which affects segment
        // numbering in the provider request.
        Map<String, List<OrderSegment>> orderSegmentMap = orderSegmentList.stream().sorted(Comparator.comparing(OrderSegment::getSegmentId)).collect(Collectors.groupingBy(OrderSegment::getFlightId));
        // Flight lookup by id used to attach trip type and flight sequence to each segment; every
        // segment here belongs to one of these flights, so the lookup finds it.
        Map<String, OrderFlight> flightIdMap = new HashMap<>();
        List<OrderFlight> orderFlights = orderFlightService.list(new LambdaQueryWrapper<OrderFlight>().in(OrderFlight::getFlightId, flightIds));
        orderFlights.stream().forEach(orderFlightItem -> {
            flightIdMap.put(orderFlightItem.getFlightId(), orderFlightItem);
        });


        //查询供应商表
        List<OrderBizAirSupplier> bizAirSupplierList = orderBizAirSupplierService.list(new LambdaQueryWrapper<OrderBizAirSupplier>().eq(OrderBizAirSupplier::getBizNo, bizNo));

        //构建航段数据
        List<FlightSegmentVO> flightSegmentVoList = new ArrayList<>();
        // One FlightSegmentVO per segment, carrying city and airport codes plus the parent
        // flight's trip type and sequence. The list is stored as JSON on the refund and the
        // after-sale record.
        FlightSegmentVO flightSegmentVO;
        for (OrderSegment orderSegment : orderSegmentList) {
            flightSegmentVO = new FlightSegmentVO();
            flightSegmentVO.setDepCityCode(orderSegment.getDepCityCode());
            flightSegmentVO.setArrCityCode(orderSegment.getArrCityCode());
            flightSegmentVO.setDepAirportCode(orderSegment.getDepAirportCode());
            flightSegmentVO.setArrAirportCode(orderSegment.getArrAirportCode());
            flightSegmentVO.setTripType(flightIdMap.get(orderSegment.getFlightId()).getTripType());
            flightSegmentVO.setSegmentId(orderSegment.getSegmentId());
            flightSegmentVO.setFlightSequence(flightIdMap.get(orderSegment.getFlightId()).getFlightSequence());
            flightSegmentVoList.add(flightSegmentVO);
        }

        //退票订单
        OrderRefund orderRefund = new OrderRefund();
        //拿到退票单号
        long selectCount = orderRefundService.count(new LambdaQueryWrapper<OrderRefund>().eq(OrderRefund::getOrderNo, orderNo));
        // The refund count for the order plus one numbers this refund and every child number
        // below. Example: with two earlier refunds the number is orderNo followed by REF03; a
        // tenth refund gives REF010, since a literal zero always precedes the count.
        long countAddOne = selectCount + 1;
        String refundOrderNo = orderNo + REFUND_ORDER_PREFIX + "0" + countAddOne;
        // Display penalty rules are built twice, from the product-side and supplier-side segment
        // fields. A failure inside the builder yields an empty list instead of an exception.
        List<PenaltyWithSegment> penalty = getPenaltyWithSegmentsOther(orderBizAir, orderSegmentList, "ProductOrder");
        List<PenaltyWithSegment> supplierPenalty = getPenaltyWithSegmentsOther(orderBizAir, orderSegmentList, "SupplierOrder");

        orderRefund.setRefundOrderNo(refundOrderNo);
        orderRefund.setOrderNo(orderNo);
        orderRefund.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundOrderCode());

        List<String> passengerList = new ArrayList<>();
        List<String> productList = new ArrayList<>();
        List<String> productNoList = new ArrayList<>();
        List<String> productRefNoList = new ArrayList<>();
        List<String> supplierList = new ArrayList<>();
        List<OrderRefundProduct> orderRefundProductList = new ArrayList<>();
        List<OrderRefundTicket> orderRefundTicketList = new ArrayList<>();
        String supplierRefundOrderNo = null;
        // Builds all rows for one passenger: one flight product with one supplier ticket per
        // supplier row, then baggage, check-in/seat and insurance rows where they exist.
        // productList gets an entry per passenger and product and, unlike the lists deduplicated
        // after the loop, is stored as is.
        for (OrderPassenger orderPassenger : passengerDbList) {
            //机票
            productList.add("Flight");
            // The product offer type is set on the refund order on every pass with the same value;
            // convertOfferType gives null for unknown offer types.
            orderRefund.setProductOfferType(convertOfferType(orderBizAir.getOfferType()));
            // Every passenger's flight product shares this business number, refundOrderNo followed
            // by FT0 and the count. Rows are told apart by the UUID in refundBizId, which also
            // links each product to its supplier ticket.
            String refundOrderBizNo = refundOrderNo + FLIGHT_PREFIX + "0" + countAddOne;
            OrderRefundProduct flightOrderRefundProduct = new OrderRefundProduct();
            flightOrderRefundProduct.setRefundBizNo(refundOrderBizNo);
            String uuidFlightOrder = UUIDGenerator.getUUID();
            flightOrderRefundProduct.setRefundBizId(uuidFlightOrder);
            flightOrderRefundProduct.setRefundOrderNo(refundOrderNo);
            flightOrderRefundProduct.setBizNo(bizNo);
            flightOrderRefundProduct.setProductOrderNo(bizNo);
            String passengerId = orderPassenger.getPassengerId();
            flightOrderRefundProduct.setPassengerId(passengerId);
            flightOrderRefundProduct.setPassengerName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
            flightOrderRefundProduct.setOrderTicketId("");

            //退款金额字段需要处理
            String payCurrency = refundInfoPriceInfo.getPayCurrency();
            // Currencies come from the fresh quote: pay is the order's pay currency and search is
            // the order currency.
            String searchCurrency = refundInfoPriceInfo.getSearchCurrency();
            // The pay-to-search rate is stored once per refund order as a type-2 OrderRate row.
            // The first passenger creates it from the exchange rate client, and later passengers
            // find and reuse that same row.
            OrderRate orderRate = orderRateService.lambdaQuery()
                    .eq(OrderRate::getOrderNo, refundOrderNo)
                    .eq(OrderRate::getOriCurrency, payCurrency)
                    .eq(OrderRate::getTarCurrency, searchCurrency)
                    .eq(OrderRate::getOrderRateType, 2)
                    .one();
            if (null == orderRate) {
                CurrencyExchangeRate exchangeRate = exchangeRateClient.getExchangeRate(payCurrency, searchCurrency);
                log.info("autoRefund insert rate oriCurrency:{},tarCurrency:{},exchangeRate:{}", payCurrency, searchCurrency, JSON.toJSONString(exchangeRate));
                orderRate = new OrderRate();
                orderRate.setOrderNo(refundOrderNo).setOrderRateType(2).
                        setRate(exchangeRate.getExChangeRate().toPlainString()).setOriCurrency(payCurrency)
                        .setTarCurrency(searchCurrency).setRateSource(exchangeRate.getExChangeRateSource().name())
                        .setCreateTime(now);
                orderRateService.save(orderRate);
            }
            // Amounts depend on passenger type. Refund amounts are pay-currency values from
            // doTotalPrice, and fees are search-currency values. For a partial refund the quote
            // leaves amounts and fees null, so these rows carry nulls.
            if (orderPassenger.getPassengerType().equals("ADT")) {
                flightOrderRefundProduct.setRefundAmount(refundInfoPriceInfo.getRefundAdtPayPrice());
                flightOrderRefundProduct.setRefundFee(refundInfoPriceInfo.getRefundAdtPriceInfo().getCancellationFee())
                        .setRefundFeeCurrency(searchCurrency)
                        .setServiceFee(refundInfoPriceInfo.getRefundAdtPriceInfo().getServiceFee())
                        .setServiceFeeCurrency(searchCurrency);
            } else if (orderPassenger.getPassengerType().equals("CHD")) {
                flightOrderRefundProduct.setRefundAmount(refundInfoPriceInfo.getRefundChdPayPrice());
                flightOrderRefundProduct.setRefundFee(refundInfoPriceInfo.getRefundChdPriceInfo().getCancellationFee())
                        .setRefundFeeCurrency(searchCurrency)
                        .setServiceFee(refundInfoPriceInfo.getRefundChdPriceInfo().getServiceFee())
                        .setServiceFeeCurrency(searchCurrency);
            } else if (orderPassenger.getPassengerType().equals("INF")) {
                flightOrderRefundProduct.setRefundAmount(refundInfoPriceInfo.getRefundInfPayPrice());
                flightOrderRefundProduct.setRefundFee(refundInfoPriceInfo.getRefundInfPriceInfo().getCancellationFee())
                        .setRefundFeeCurrency(searchCurrency)
                        .setServiceFee(refundInfoPriceInfo.getRefundInfPriceInfo().getServiceFee())
                        .setServiceFeeCurrency(searchCurrency);
            }

            // The search-currency amount is the pay amount times the stored pay-to-search rate.
            // Example: 50 at a rate of 7.1 gives 355.0. A null pay amount keeps it null.
            flightOrderRefundProduct.setRefundAmountSearch(flightOrderRefundProduct.getRefundAmount() == null ? null : (flightOrderRefundProduct.getRefundAmount().multiply(new BigDecimal(orderRate.getRate()))));

            flightOrderRefundProduct.setRefundAmountCurrency(payCurrency);
            flightOrderRefundProduct.setRefundAmountSearchCurrency(searchCurrency);

            flightOrderRefundProduct.setRefundOrderType(RefundTypeEnum.FLIGHT.getValue());

            // The possibly switched request type, such as 6, is stored as its numeric text;
            // getRefundOrders later maps such digit-only values through the enum code.
            flightOrderRefundProduct.setRefundType(refundInfoRequest.getRefundType().toString());
            flightOrderRefundProduct.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundProductOrderCode());
            flightOrderRefundProduct.setPenalties(JSONArray.toJSONString(penalty));
            flightOrderRefundProduct.setOfferType(convertOfferType(orderBizAir.getOfferType()));
            flightOrderRefundProduct.setCreateTime(now);
            flightOrderRefundProduct.setCreateUser("User");
            flightOrderRefundProduct.setUpdateUser("User");
            flightOrderRefundProduct.setRefundMethod("Cash");
            orderRefundProductList.add(flightOrderRefundProduct);

            productNoList.add(bizNo);

            // One supplier ticket is created per supplier row of the product order for each
            // passenger, copying the product's UUID into refundBizId so a ticket can be matched
            // back to its product.
            for (OrderBizAirSupplier orderBizAirSupplier : bizAirSupplierList) {
                OrderRefundTicket flightOrderRefundTicket = new OrderRefundTicket();
                // The ticket number is the shared flight business number plus SP0 and the count,
                // so all flight tickets of this refund share it. The last one assigned is kept as
                // the serial number sent to the provider.
                String refundTicketNo = refundOrderBizNo + SUPPLIER_PREFIX + "0" + countAddOne;
                supplierRefundOrderNo = refundTicketNo;
                flightOrderRefundTicket.setRefundTicketNo(refundTicketNo);
                flightOrderRefundTicket.setRefundBizNo(refundOrderBizNo);
                flightOrderRefundTicket.setRefundOrderNo(refundOrderNo);
                flightOrderRefundTicket.setRefundBizId(uuidFlightOrder);
                flightOrderRefundTicket.setBizNo(bizNo);
                flightOrderRefundTicket.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundSupplierOrderCode());

                if (orderPassenger.getPassengerType().equals("ADT")) {
                    flightOrderRefundTicket.setRefundAmount(refundInfoPriceInfo.getSupplierAdtPrice());
                } else if (orderPassenger.getPassengerType().equals("CHD")) {
                    flightOrderRefundTicket.setRefundAmount(refundInfoPriceInfo.getSupplierChdPrice());
                } else if (orderPassenger.getPassengerType().equals("INF")) {
                    flightOrderRefundTicket.setRefundAmount(refundInfoPriceInfo.getSupplierInfPrice());
                }
                // Supplier amounts come from the quote per passenger type. They are set only for
                // whole refunds, and their currency is the cost currency of the last passenger
                // type priced.
                flightOrderRefundTicket.setRefundAmountCurrency(refundInfoPriceInfo.getSupplierCurrency());
                flightOrderRefundTicket.setSupplier(orderBizAirSupplier.getSupplier());
                flightOrderRefundTicket.setSupplierOrderNo(orderBizAirSupplier.getBizSupplierNo());
                // The supplier penalties go through a JSON string and back so the ticket holds a
                // fastjson JSONArray rather than the typed list.
                flightOrderRefundTicket.setPenalties(JSON.parseArray(JSONArray.toJSONString(supplierPenalty)));
                //航线信息
                flightOrderRefundTicket.setJourney(orderSegmentList.stream().map(info -> info.getDepAirportCode() + "-" + info.getArrAirportCode()).collect(Collectors.joining(";")));
                //机票PNRList
                JSONObject flightServiceDetails = new JSONObject();
                // A passenger's PNRs are joined with commas in ticket order, so tickets with PNRs
                // X1 and X2 store "X1,X2". A passenger without tickets gets an empty details
                // object.
                if (orderTicketMapByPassengerIds.containsKey(passengerId)) {
                    List<OrderTicket> orderTickets = orderTicketMapByPassengerIds.get(passengerId);
                    String pnrs = orderTickets.stream().map(OrderTicket::getPnr).collect(Collectors.joining(","));
                    flightServiceDetails.put("PNR", pnrs);
                }
                flightOrderRefundTicket.setServiceDetails(flightServiceDetails);
                flightOrderRefundTicket.setCreateTime(now);
                flightOrderRefundTicket.setCreateUser("User");
                flightOrderRefundTicket.setRefundMethod("Cash");
                orderRefundTicketList.add(flightOrderRefundTicket);
                supplierList.add(orderBizAirSupplier.getSupplier());
                productRefNoList.add(refundOrderBizNo);
            }


            // Baggage items are matched by passenger, not deleted, and a flightNo column that
            // holds one of the requested flight ids.
            List<BaggageOrderItem> baggageOrderItems = baggageOrderItemMapper.selectList(new LambdaQueryWrapper<BaggageOrderItem>()
                    .eq(BaggageOrderItem::getPassengerNo, passengerId)
                    .eq(BaggageOrderItem::getLogicalDelete, 0)
                    .in(BaggageOrderItem::getFlightNo, flightIds));

            if (CollectionUtils.isNotEmpty(baggageOrderItems)) {
                //行李
                productList.add("Baggage");
                // The flight ids of the found items select the segments whose airports form the
                // baggage tickets' route text.
                List<String> baggageOrderFlightIds = baggageOrderItems.stream().map(BaggageOrderItem::getFlightNo).collect(Collectors.toList());
                List<OrderSegment> baggageOrderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().in(OrderSegment::getFlightId, baggageOrderFlightIds));
                // Items are grouped per baggage sub-order. Each group yields one product row and
                // one supplier ticket, all sharing the business number below.
                Map<String, List<BaggageOrderItem>> baggageOrderItemMapByBaggageOrderNo = baggageOrderItems.stream().collect(Collectors.groupingBy(BaggageOrderItem::getBaggageOrderNo));
                // refundOrderNo followed by BG0 and the count; it is the same for every baggage
                // group and every passenger of this refund.
                String refundOrderBaggageBizNo = refundOrderNo + BAGGAGE_PREFIX + "0" + countAddOne;
                for (Map.Entry<String, List<BaggageOrderItem>> entry : baggageOrderItemMapByBaggageOrderNo.entrySet()) {
                    //计算行李子订单里面每个行李子项的金额之和
                    //子订单号
                    String baggageOrderNo = entry.getKey();
                    //查询行李子订单
                    BaggageOrder baggageOrder = baggageOrderMapper.selectOne(new LambdaQueryWrapper<BaggageOrder>().eq(BaggageOrder::getBaggageOrderNo, baggageOrderNo));
                    //子项
                    List<BaggageOrderItem> baggageOrderItemList = entry.getValue();
                    //计算顾客购买的行李价格之和
                    BigDecimal refundAmount = BigDecimal.ZERO;
                    for (BaggageOrderItem baggageOrderItem : baggageOrderItemList) {
                        refundAmount = refundAmount.add(baggageOrderItem.getPromotionPrice());
                    }
                    log.info("autoRefund方法,baggageOrderNo订单号:{},refundAmount:{}", baggageOrderNo, refundAmount);
                    OrderRefundProduct baggageOrderRefundProduct = new OrderRefundProduct();
                    baggageOrderRefundProduct.setRefundOrderNo(refundOrderNo);
                    baggageOrderRefundProduct.setRefundBizNo(refundOrderBaggageBizNo);
                    String uuidBaggageOrder = UUIDGenerator.getUUID();
                    baggageOrderRefundProduct.setRefundBizId(uuidBaggageOrder);
                    baggageOrderRefundProduct.setBizNo(bizNo);
                    baggageOrderRefundProduct.setProductOrderNo(baggageOrderNo);
                    baggageOrderRefundProduct.setPassengerId(passengerId);
                    baggageOrderRefundProduct.setPassengerName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                    baggageOrderRefundProduct.setOrderTicketId("");
                    // The customer amount for baggage is written as zero, so baggage adds nothing
                    // to the refund's user total.
                    baggageOrderRefundProduct.setRefundAmount(BigDecimal.ZERO);
                    baggageOrderRefundProduct.setRefundAmountCurrency(payCurrency);
                    baggageOrderRefundProduct.setRefundMethod("Cash");
                    baggageOrderRefundProduct.setRefundOrderType(RefundTypeEnum.BAGGAGE.getValue());
                    baggageOrderRefundProduct.setRefundType(refundInfoRequest.getRefundType().toString());
                    baggageOrderRefundProduct.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundProductOrderCode());
                    //获取退票规则信息 , 待处理

                    baggageOrderRefundProduct.setPenalties(JSON.toJSONString(null));
                    // JSON.toJSONString(null) above stores the text "null" as the penalties of
                    // this row.
                    baggageOrderRefundProduct.setCreateUser("User");
                    baggageOrderRefundProduct.setCreateTime(now);
                    orderRefundProductList.add(baggageOrderRefundProduct);
                    //查询行李供应商订单表
                    MerchantBaggageOrder merchantBaggageOrder = merchantBaggageOrderMapper.selectOne(new LambdaQueryWrapper<MerchantBaggageOrder>().eq(MerchantBaggageOrder::getBaggageOrderNo, baggageOrderNo));
                    //查询供应商订单项
                    List<MerchantBaggageItem> merchantBaggageItemList = merchantBaggageItemMapper.selectList(new LambdaQueryWrapper<MerchantBaggageItem>()
                            .eq(MerchantBaggageItem::getPassengerNo, passengerId)
                            .eq(MerchantBaggageItem::getLogicalDelete, 0)
                            .in(MerchantBaggageItem::getFlightNo, flightIds));
                    BigDecimal refundAmountToSupplier = BigDecimal.ZERO;
                    for (MerchantBaggageItem merchantBaggageItem : merchantBaggageItemList) {
                        refundAmountToSupplier = refundAmountToSupplier.add(merchantBaggageItem.getToPrice());
                    }
                    //供应商退票单
                    OrderRefundTicket baggageOrderRefundTicket = new OrderRefundTicket();

                    // Ticket number is the baggage business number plus SP0 and the count,
                    // identical for every baggage ticket of this refund; the refundBizId UUID
                    // tells them apart.
                    baggageOrderRefundTicket.setRefundTicketNo(refundOrderBaggageBizNo + SUPPLIER_PREFIX + "0" + countAddOne);
                    baggageOrderRefundTicket.setRefundBizNo(refundOrderBaggageBizNo);
                    baggageOrderRefundTicket.setRefundOrderNo(refundOrderNo);
                    baggageOrderRefundTicket.setRefundBizId(uuidBaggageOrder);
                    baggageOrderRefundTicket.setBizNo(bizNo);
                    baggageOrderRefundTicket.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundSupplierOrderCode());
                    baggageOrderRefundTicket.setRefundAmount(null);
                    // Currency, provider and supplier order number come from the merchant baggage
                    // order of this sub-order, which must exist for the call to succeed.
                    baggageOrderRefundTicket.setRefundAmountCurrency(merchantBaggageOrder.getCurrency());
                    baggageOrderRefundTicket.setRefundMethod("Cash");
                    baggageOrderRefundTicket.setSupplier(merchantBaggageOrder.getProvider());
                    baggageOrderRefundTicket.setSupplierOrderNo(merchantBaggageOrder.getMerchantBaggageOrderNo());
                    //供应商规则
                    baggageOrderRefundTicket.setPenalties(new JSONArray());
                    //航线信息
                    baggageOrderRefundTicket.setJourney(baggageOrderSegmentList.stream().map(info -> info.getDepAirportCode() + "-" + info.getArrAirportCode()).collect(Collectors.joining(";")));
                    //获取行李单详情
                    String baggageDetailInfo = getBaggageDetailInfo(JSONObject.parseObject(baggageOrderItemList.get(0).getRuleDetailMap(), Map.class));

                    // The detail text comes from the first item's stored rule map, so all items in
                    // a group are described by that item's weight and piece values.
                    JSONObject baggageServiceDetails = new JSONObject();
                    baggageServiceDetails.put("Checked_baggage", baggageDetailInfo);

                    baggageOrderRefundTicket.setServiceDetails(baggageServiceDetails);
                    baggageOrderRefundTicket.setCreateTime(now);
                    baggageOrderRefundTicket.setCreateUser("ADMIN");
                    orderRefundTicketList.add(baggageOrderRefundTicket);
                    productNoList.add(baggageOrderNo);
                    supplierList.add(merchantBaggageOrder.getProvider());
                    productRefNoList.add(refundOrderBaggageBizNo);
                }
            }

            //查询特殊服务
            List<String> segmentNos = orderSegmentList.stream().map(OrderSegment::getSegmentId).collect(Collectors.toList());
            //req订单里面的每个特殊服务商品状态要退(待定)
            List<CheckinSeatOrderItem> checkinSeatOrderItems = checkinSeatOrderItemMapper.selectList(new LambdaQueryWrapper<CheckinSeatOrderItem>()
                    .eq(CheckinSeatOrderItem::getPassengerNo, passengerId)
                    .eq(CheckinSeatOrderItem::getLogicalDelete, 0)
                    .in(CheckinSeatOrderItem::getSegmentNo, segmentNos));
            // Check-in and seat items are matched by passenger, not deleted, and a segment of the
            // requested flights.
            if (CollectionUtils.isNotEmpty(checkinSeatOrderItems)) {
                //特殊服务
                productList.add("CheckinSeat");
                // refundOrderNo followed by CKI0 and the count, shared by every check-in/seat
                // group and passenger of this refund.
                String refundCheckInAndSeatOrderBizNo = refundOrderNo + CHECKIN_SEAT_PREFIX + "0" + countAddOne;
                List<String> checkinSeatOrderSegmentIds = checkinSeatOrderItems.stream().map(CheckinSeatOrderItem::getSegmentNo).collect(Collectors.toList());
                // The segments of the matched items supply the route text of each check-in/seat
                // ticket.
                List<OrderSegment> checkinSeatOrderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().in(OrderSegment::getSegmentId, checkinSeatOrderSegmentIds));
                // One product row and one supplier ticket per check-in/seat sub-order, with a new
                // UUID linking the pair.
                Map<String, List<CheckinSeatOrderItem>> checkinSeatOrderItemMapByCheckinSeatOrderNo = checkinSeatOrderItems.stream().collect(Collectors.groupingBy(CheckinSeatOrderItem::getCheckinSeatOrderNo));
                for (Map.Entry<String, List<CheckinSeatOrderItem>> entry : checkinSeatOrderItemMapByCheckinSeatOrderNo.entrySet()) {
                    //计算特殊服务子订单里面每个商品子项的金额之和
                    //子订单号
                    String checkinSeatOrderNo = entry.getKey();
                    //子项
                    List<CheckinSeatOrderItem> checkinSeatOrderItemList = entry.getValue();
                    //查询特殊服务子订单
                    CheckinSeatOrder checkinSeatOrder = checkinSeatOrderMapper.selectOne(new LambdaQueryWrapper<CheckinSeatOrder>().eq(CheckinSeatOrder::getCheckinSeatOrderNo, checkinSeatOrderNo));
                    //业务逻辑构建checkinSeatOrderRefundProduct
                    //计算顾客购买的特殊服务价格之和
                    BigDecimal refundAmoutToUser = BigDecimal.ZERO;
                    for (CheckinSeatOrderItem checkinSeatOrderItem : checkinSeatOrderItemList) {
                        refundAmoutToUser = refundAmoutToUser.add(checkinSeatOrderItem.getSalePrice());
                    }
                    OrderRefundProduct checkinSeatOrderRefundProduct = new OrderRefundProduct();
                    checkinSeatOrderRefundProduct.setRefundOrderNo(refundOrderNo);
                    checkinSeatOrderRefundProduct.setRefundBizNo(refundCheckInAndSeatOrderBizNo);
                    String uuidCheckinSeatOrder = UUIDGenerator.getUUID();
                    checkinSeatOrderRefundProduct.setRefundBizId(uuidCheckinSeatOrder);
                    checkinSeatOrderRefundProduct.setBizNo(bizNo);
                    checkinSeatOrderRefundProduct.setProductOrderNo(checkinSeatOrderNo);
                    checkinSeatOrderRefundProduct.setPassengerId(passengerId);
                    checkinSeatOrderRefundProduct.setPassengerName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                    checkinSeatOrderRefundProduct.setOrderTicketId("");
                    // The customer amount is written as zero, so these services add nothing to the
                    // refund's user total.
                    checkinSeatOrderRefundProduct.setRefundAmount(BigDecimal.ZERO);
                    checkinSeatOrderRefundProduct.setRefundAmountCurrency(payCurrency);
                    checkinSeatOrderRefundProduct.setRefundMethod("Cash");
                    checkinSeatOrderRefundProduct.setRefundOrderType(RefundTypeEnum.CHECKIN.getValue());
                    checkinSeatOrderRefundProduct.setRefundType(refundInfoRequest.getRefundType().toString());
                    checkinSeatOrderRefundProduct.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundProductOrderCode());
                    //获取退票规则信息 , 待处理
                    checkinSeatOrderRefundProduct.setPenalties(JSON.toJSONString(null));
                    checkinSeatOrderRefundProduct.setCreateUser("User");
                    checkinSeatOrderRefundProduct.setCreateTime(now);
                    orderRefundProductList.add(checkinSeatOrderRefundProduct);
                    //查询特殊服务供应商订单表
                    MerchantCheckinSeatOrder merchantCheckinSeatOrder = merchantCheckinSeatOrderMapper.selectOne(new LambdaQueryWrapper<MerchantCheckinSeatOrder>().eq(MerchantCheckinSeatOrder::getCheckinSeatOrderNo, checkinSeatOrderNo));
                    //查询供应商订单项
                    List<MerchantCheckinSeatItem> merchantCheckinSeatItemList = merchantCheckinSeatItemMapper.selectList(new LambdaQueryWrapper<MerchantCheckinSeatItem>()
                            .eq(MerchantCheckinSeatItem::getMerchantCheckinSeatOrderNo, checkinSeatOrderNo)
                            .eq(MerchantCheckinSeatItem::getPassengerNo, passengerId));
                    BigDecimal refundAmountToSupplier = BigDecimal.ZERO;
                    for (MerchantCheckinSeatItem merchantCheckinSeatItem : merchantCheckinSeatItemList) {
                        refundAmountToSupplier = refundAmountToSupplier.add(merchantCheckinSeatItem.getToPrice());
                    }
                    OrderRefundTicket checkinSeatOrderRefundTicket = new OrderRefundTicket();
                    // Ticket number is the check-in/seat business number plus SP0 and the count.
                    checkinSeatOrderRefundTicket.setRefundTicketNo(refundCheckInAndSeatOrderBizNo + SUPPLIER_PREFIX + "0" + countAddOne);
                    checkinSeatOrderRefundTicket.setRefundBizNo(refundCheckInAndSeatOrderBizNo);
                    checkinSeatOrderRefundTicket.setRefundOrderNo(refundOrderNo);
                    checkinSeatOrderRefundTicket.setRefundBizId(uuidCheckinSeatOrder);
                    checkinSeatOrderRefundTicket.setBizNo(bizNo);
                    checkinSeatOrderRefundTicket.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundSupplierOrderCode());
                    checkinSeatOrderRefundTicket.setRefundAmount(null);
                    checkinSeatOrderRefundTicket.setRefundAmountCurrency(merchantCheckinSeatOrder.getCurrency());
                    checkinSeatOrderRefundTicket.setRefundMethod("Cash");
                    checkinSeatOrderRefundTicket.setSupplier(merchantCheckinSeatOrder.getProvider());
                    checkinSeatOrderRefundTicket.setSupplierOrderNo(merchantCheckinSeatOrder.getMerchantCheckinSeatOrderNo());
                    //供应商规则
                    checkinSeatOrderRefundTicket.setPenalties(new JSONArray());
                    //航线信息
                    checkinSeatOrderRefundTicket.setJourney(checkinSeatOrderSegmentList.stream().map(info -> info.getDepAirportCode() + "-" + info.getArrAirportCode()).collect(Collectors.joining(";")));
                    JSONObject checkInSeatServiceDetail = new JSONObject();
                    // CHECKIN items in any letter case fill the Checkin key and all others the
                    // Seat key. A later item replaces an earlier one under the same key, so with
                    // two seat items only the last seat type remains.
                    for (CheckinSeatOrderItem checkinSeatOrderItem : checkinSeatOrderItemList) {
                        String seatType = checkinSeatOrderItem.getSeatType();
                        if ("CHECKIN".equalsIgnoreCase(seatType)) {
                            checkInSeatServiceDetail.put("Checkin", seatType);
                        } else {
                            checkInSeatServiceDetail.put("Seat", seatType);
                        }
                    }

                    checkinSeatOrderRefundTicket.setServiceDetails(checkInSeatServiceDetail);
                    checkinSeatOrderRefundTicket.setCreateTime(now);
                    checkinSeatOrderRefundTicket.setCreateUser("User");
                    orderRefundTicketList.add(checkinSeatOrderRefundTicket);
                    productNoList.add(checkinSeatOrderNo);
                    supplierList.add(merchantCheckinSeatOrder.getProvider());
                    productRefNoList.add(refundCheckInAndSeatOrderBizNo);
                }
            }
            // Insurance items are read for the whole order, not per flight. Items with a blank
            // passenger number count as order-level and are picked up by every passenger in the
            // loop.
            List<InsuranceOrderItem> insuranceOrderItemList = insuranceOrderItemMapper.selectList(new LambdaQueryWrapper<InsuranceOrderItem>()
                    .eq(InsuranceOrderItem::getOrderNo, orderNo)
                    .eq(InsuranceOrderItem::getLogicalDelete, 0));
            if (CollectionUtils.isNotEmpty(insuranceOrderItemList)) {
                //过滤出这个乘客的保险
                List<InsuranceOrderItem> insuranceOrderItemListByPassengerId = insuranceOrderItemList.stream().filter(insuranceOrderItem1 ->
                        passengerId.equals(insuranceOrderItem1.getPassengerNo()) || org.apache.commons.lang3.StringUtils.isBlank(insuranceOrderItem1.getPassengerNo())).collect(Collectors.toList());
                // The passenger's own items plus the order-level ones; when none exist, no
                // insurance rows are made for this passenger.
                if (CollectionUtils.isNotEmpty(insuranceOrderItemListByPassengerId)) {
                    //保险
                    productList.add("Insurance");
                    // When the request does not cover every passenger on the order, the two
                    // order-level products are removed, so they are refunded only with a
                    // whole-passenger refund.
                    if (!isAllPassengerRefund.get()) {
                        insuranceOrderItemListByPassengerId.removeIf(item -> {
                            if (ORDER_DIMENSION_PRODUCT_LIST.contains(item.getInsuranceType())) {
                                return true;
                            }
                            return false;
                        });
                    }
                    // Items are grouped by insurance type, one product row and one ticket per
                    // type. The counter below restarts for each passenger.
                    Map<String, List<InsuranceOrderItem>> insuranceOrderItemMapByInsuranceType = insuranceOrderItemListByPassengerId.stream().collect(Collectors.groupingBy(InsuranceOrderItem::getInsuranceType));
                    int insuranceCount = 0;
                    for (Map.Entry<String, List<InsuranceOrderItem>> entry : insuranceOrderItemMapByInsuranceType.entrySet()) {
                        insuranceCount++;
                        int finalInsuranceCount = insuranceCount;
                        // refundOrderNo followed by INS0 and the type's position in the map
                        // iteration, so the second type gives INS02. The iteration order of the
                        // grouping map is not defined.
                        String refundInsuranceOrderBizNo = refundOrderNo + INSURANCE_PREFIX + "0" + finalInsuranceCount;
                        String insuranceType = entry.getKey();
                        List<InsuranceOrderItem> insuranceOrderItems = entry.getValue();
                        // The first item of a type supplies the insurance order number used for
                        // the product row and both order lookups.
                        String insuranceOrderNo = insuranceOrderItems.get(0).getInsuranceOrderNo();
                        //顾客退保险金额，和供应商退票没关系
                        //保险主单，保险子项
                        InsuranceOrder insuranceOrder = insuranceOrderMapper.selectOne(new LambdaQueryWrapper<InsuranceOrder>().eq(InsuranceOrder::getInsuranceOrderNo, insuranceOrderNo));
                        //计算金额
                        BigDecimal refundInsuranceAmountToUser = BigDecimal.ZERO;
                        for (InsuranceOrderItem insuranceOrderItem : insuranceOrderItems) {
                            refundInsuranceAmountToUser = refundInsuranceAmountToUser.add(insuranceOrderItem.getSalePrice());
                        }
                        OrderRefundProduct insuranceOrderRefundProduct = new OrderRefundProduct();
                        insuranceOrderRefundProduct.setRefundOrderNo(refundOrderNo);
                        insuranceOrderRefundProduct.setRefundBizNo(refundInsuranceOrderBizNo);
                        String uuidInsuranceOrder = UUIDGenerator.getUUID();
                        insuranceOrderRefundProduct.setRefundBizId(uuidInsuranceOrder);
                        insuranceOrderRefundProduct.setBizNo(bizNo);
                        insuranceOrderRefundProduct.setProductOrderNo(insuranceOrderNo);
                        insuranceOrderRefundProduct.setPassengerId(passengerId);
                        insuranceOrderRefundProduct.setPassengerName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                        insuranceOrderRefundProduct.setOrderTicketId("");
                        // Insurance product rows carry a null amount, which the user-total sum
                        // below treats as zero.
                        insuranceOrderRefundProduct.setRefundAmount(null);
                        insuranceOrderRefundProduct.setRefundAmountCurrency(payCurrency);
                        insuranceOrderRefundProduct.setRefundMethod("Cash");
                        insuranceOrderRefundProduct.setRefundOrderType(RefundTypeEnum.INSURANCE.getValue());
                        insuranceOrderRefundProduct.setRefundType(refundInfoRequest.getRefundType().toString());
                        insuranceOrderRefundProduct.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundProductOrderCode());
                        //TODO 获取退票规则信息 , 待处理
                        insuranceOrderRefundProduct.setPenalties(JSON.toJSONString(null));
                        insuranceOrderRefundProduct.setCreateUser("User");
                        insuranceOrderRefundProduct.setCreateTime(now);
                        orderRefundProductList.add(insuranceOrderRefundProduct);

                        //查询保险供应商订单表
                        MerchantInsuranceOrder merchantInsuranceOrder = merchantInsuranceOrderMapper.selectOne(new LambdaQueryWrapper<MerchantInsuranceOrder>().eq(MerchantInsuranceOrder::getInsuranceOrderNo, insuranceOrderNo));
                        //查询供应商订单项
                        List<MerchantInsuranceItem> merchantInsuranceItems = merchantInsuranceItemMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceItem>().eq(MerchantInsuranceItem::getMerchantInsuranceOrderNo, insuranceOrderNo));
                        BigDecimal refundInsuranceAmountToSupplier = BigDecimal.ZERO;
                        for (MerchantInsuranceItem merchantInsuranceItem : merchantInsuranceItems) {
                            refundInsuranceAmountToSupplier = refundInsuranceAmountToSupplier.add(merchantInsuranceItem.getToPrice());
                        }
                        OrderRefundTicket insuranceOrderRefundTicket = new OrderRefundTicket();
                        // Ticket number is the insurance business number plus SP0 and the same
                        // position, not the refund count.
                        insuranceOrderRefundTicket.setRefundTicketNo(refundInsuranceOrderBizNo + SUPPLIER_PREFIX + "0" + finalInsuranceCount);
                        insuranceOrderRefundTicket.setRefundBizNo(refundInsuranceOrderBizNo);
                        insuranceOrderRefundTicket.setRefundOrderNo(refundOrderNo);
                        insuranceOrderRefundTicket.setBizNo(bizNo);
                        insuranceOrderRefundTicket.setRefundBizId(uuidInsuranceOrder);
                        insuranceOrderRefundTicket.setOrderStatus(RefundOrderStatusEnum.CREATED.getRefundSupplierOrderCode());
                        insuranceOrderRefundTicket.setRefundType(refundInfoRequest.getRefundType().toString());
                        insuranceOrderRefundTicket.setRefundAmount(null);
                        insuranceOrderRefundTicket.setRefundAmountCurrency(merchantInsuranceOrder.getCurrency());
                        insuranceOrderRefundTicket.setRefundMethod("Cash");
                        insuranceOrderRefundTicket.setSupplier(merchantInsuranceOrder.getProvider());
                        insuranceOrderRefundTicket.setSupplierOrderNo(merchantInsuranceOrder.getProviderOrderNo());
                        //供应商规则
                        insuranceOrderRefundTicket.setPenalties(new JSONArray());
                        //航线信息
                        insuranceOrderRefundTicket.setJourney("ALL");
                        // The first substring match picks the details key. Example: a type
                        // containing BRB is stored under BRB even if it also contains RP. A type
                        // matching none leaves the details empty.
                        JSONObject insuranceServiceDetails = new JSONObject();
                        if (insuranceType.contains("BRB")) {
                            insuranceServiceDetails.put("BRB", insuranceType);
                        } else if (insuranceType.contains("RP")) {
                            insuranceServiceDetails.put("RP", insuranceType);
                        } else if (insuranceType.contains("WITHDRAWAL")) {
                            insuranceServiceDetails.put("CFAR", insuranceType);
                        } else if (insuranceType.contains("complete")) {
                            insuranceServiceDetails.put("AH", insuranceType);
                        } else if (insuranceType.contains("FLIGHT_NOTIFICATIONS")) {
                            insuranceServiceDetails.put("SMS", insuranceType);
                        }
                        insuranceOrderRefundTicket.setServiceDetails(insuranceServiceDetails);
                        insuranceOrderRefundTicket.setCreateTime(now);
                        insuranceOrderRefundTicket.setCreateUser("User");
                        orderRefundTicketList.add(insuranceOrderRefundTicket);
                        productNoList.add(insuranceOrderNo);
                        supplierList.add(merchantInsuranceOrder.getProvider());
                        productRefNoList.add(refundInsuranceOrderBizNo);
                    }
                }
            }
            // The name is added once per passenger; duplicates from same-named passengers are
            // removed below.
            passengerList.add(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
        }
        //去重操作
        List<String> distinctPassengerList = passengerList.stream().distinct().collect(Collectors.toList());
        // Passenger names, suppliers, product numbers and child business numbers are deduplicated,
        // because the loop adds shared numbers once per passenger or supplier.
        List<String> distinctSupplierList = supplierList.stream().distinct().collect(Collectors.toList());
        List<String> distinctProductNoList = productNoList.stream().distinct().collect(Collectors.toList());
        List<String> distinctProductRefNoList = productRefNoList.stream().distinct().collect(Collectors.toList());

        // The refund order keeps JSON arrays of names, segments, products and numbers, so readers
        // must parse these columns as JSON.
        orderRefund.setRefundUser(JSON.toJSONString(distinctPassengerList));
        orderRefund.setJourney(JSON.toJSONString(flightSegmentVoList));
        //后续规则待定
        orderRefund.setRefundType(refundInfoRequest.getRefundType().toString());
        // The refund's own exchange-rate column is left as an empty object; the rates used are
        // stored as OrderRate rows below.
        orderRefund.setExchangeRate(new JSONObject());
        // The product list keeps one entry per passenger and product, so two passengers with
        // baggage give two Flight and two Baggage entries.
        orderRefund.setProduct(JSON.toJSONString(productList));
        orderRefund.setProductNo(JSON.toJSONString(distinctProductNoList));
        orderRefund.setProductRefNo(JSON.toJSONString(distinctProductRefNoList));
        orderRefund.setSupplier(JSON.toJSONString(distinctSupplierList));
        orderRefund.setPenalties(JSON.toJSONString(penalty));
        orderRefund.setPenaltiesSupplier(JSON.toJSONString(supplierPenalty));
        orderRefund.setCreateTime(now);
        orderRefund.setRefundSource(RefundSourceEnum.USER.getValue());
        orderRefund.setCreateUser("User");
        orderRefund.setUpdateUser("User");


        //查询支付网关类型
        PaymentResult<String> paymentResult = orderService.getPaymentGateWayType(orderNo);
        // The payment gateway type is looked up remotely by general order number.
        log.info("autoRefund方法,orderNo:{},paymentResult:{}", orderNo, JSON.toJSONString(paymentResult));
        // On a failed result the gateway type is simply left unset and the refund is still
        // created.
        if (paymentResult.isSuccess()) {
            String gateWayType = paymentResult.getBusinessObject();
            orderRefund.setGateWayType(gateWayType);
        }
        // User total sums every product row's amount, null counting as zero. Baggage and seat rows
        // are zero and insurance null, so it is the flight amounts. Example: two adults at 80.00
        // give 160.00.
        BigDecimal refundUserAmount = orderRefundProductList.stream().
                map(refundProduct -> refundProduct.getRefundAmount() != null ? refundProduct.getRefundAmount() : BigDecimal.ZERO).
                reduce(BigDecimal.ZERO, BigDecimal::add);
        orderRefund.setUserTotal(refundUserAmount);
        // The currency comes from the first product row, always a flight row in pay currency. The
        // call needs at least one requested passenger, since get(0) fails on an empty list.
        orderRefund.setUserTotalCurrency(orderRefundProductList.get(0).getRefundAmountCurrency());

        // Remark stored against the refund order number with log type 2 and source 1; attachments
        // are written as a JSON array only when the request has any.
        OrderRemark orderRemark = new OrderRemark();
        orderRemark.setOrderNo(refundOrderNo);
        orderRemark.setOrderLogType(2);
        orderRemark.setRemarkContent(refundInfoRequest.getRemark());
        List<String> fileUrl = refundInfoRequest.getFileUrl();
        if (CollectionUtils.isNotEmpty(fileUrl)) {
            orderRemark.setAttachmentUrls(JSON.toJSONString(fileUrl));
        }
        orderRemark.setEventTime(now);
        orderRemark.setOperateUser("User");
        orderRemark.setRemarkSource(1);
        orderRemark.setCreateTime(now);
        orderRemark.setCreateUser("User");
        orderRemark.setUpdateUser("User");

        // After-sale record handed to the record service, keyed by the general order number and
        // this refund's number, with after-sale type 1 and the created status message.
        AfterSaleCommitReq afterSaleCommitReq = new AfterSaleCommitReq();
        afterSaleCommitReq.setOrderNo(orderNo);
        afterSaleCommitReq.setRecordTime(now);
        afterSaleCommitReq.setRecordOrderNo(refundOrderNo);
        afterSaleCommitReq.setPassengerName(JSON.toJSONString(distinctPassengerList));
        afterSaleCommitReq.setRecordDetails(JSON.toJSONString(flightSegmentVoList));
        // Uses the request type after any Premium switch, so a switched request is recorded under
        // type 6's type text.
        afterSaleCommitReq.setRecordType(RefundIdeaTypeEnum.valueOf(refundInfoRequest.getRefundType()).getType());
        afterSaleCommitReq.setRecordStatus(RefundOrderStatusEnum.CREATED.getRefundOrderMsg());
        afterSaleCommitReq.setAfterSaleType(1);
        afterSaleCommitReq.setCreateUser("System");
        afterSaleCommitReq.setUpdateUser("System");

        // rateMap holds the rates the quote used, keyed as FROM:TO. Splitting on the colon gives
        // the origin and target currencies, so a key of USD:EUR yields origin USD and target EUR.
        Map<String, CurrencyExchangeRate> rateMap = refundInfoPriceInfo.getRateMap();
        if (rateMap != null) {
            for (Map.Entry<String, CurrencyExchangeRate> entry : rateMap.entrySet()) {
                String key = entry.getKey();
                CurrencyExchangeRate value = entry.getValue();
                //分割key
                String[] split = key.split(":");
                // Each rate is saved as another type-2 row for this refund order, alongside the
                // pay-to-search row made in the passenger loop.
                OrderRate orderRate = new OrderRate();
                orderRate.setOrderNo(refundOrderNo).setOrderRateType(2).setOriCurrency(split[0]).setTarCurrency(split[1])
                        .setRate(value.getExChangeRate().toPlainString())
                        // A rate stored on the order by getOrderExchangeRate has no source.
                        .setRateSource(value.getExChangeRateSource() == null ? null : value.getExChangeRateSource().name())
                        .setCreateTime(now).setUpdateTime(now);
                orderRateService.save(orderRate);
            }
        }
        // 把所有数据一次存完
        orderRefundService.save(orderRefund);
        // The refund, its products, its tickets and the remark are saved together here, then the
        // after-sale record is committed. Everything above only built objects in memory, apart
        // from the rate rows.
        orderRefundProductService.saveBatch(orderRefundProductList);
        orderRefundTicketService.saveBatch(orderRefundTicketList);
        iOrderRemarkService.save(orderRemark);
        iOrderRecordService.commitOrder(afterSaleCommitReq);

        // Only these four supplier names are eligible for automatic submission; any other supplier
        // gets a manual-check notice.
        List<String> yuetuSupplier = Arrays.asList("GloryHoliday", "GloryFare", "GloryFare2", "GloryFareCN");
        //创建时间和当前时间的时间差
        Duration createTimeAndNowduration = Duration.between(createTime, now);
        // Seconds since the product order was created; getRefundTypeToSupplier uses it to choose
        // the provider's refund type.
        long seconds = createTimeAndNowduration.getSeconds();

        log.info("autoRefund方法,orderNo:{},supplier:{}", orderNo, supplier);
        // Label for notices: type 6 uses a fixed English name, and other types use the enum's
        // name.
        String name;
        if (6 == refundInfoRequest.getRefundType()) {
            name = "24-Hour Worry-Free Refund";
        } else {
            name = RefundIdeaTypeEnum.valueOf(refundInfoRequest.getRefundType()).getName();
        }
        // 86400 seconds is 24 hours, the window before departure inside which non-type-6 refunds
        // are not submitted automatically.
        long hours24Seconds = 86400;
        // Departure of the requested flight with the lowest sequence. get() requires at least one
        // requested flight to exist.
        LocalDateTime depTimeDb = orderFlights.stream().min(Comparator.comparing(OrderFlight::getFlightSequence)).get().getDepTimeDb();
        // Negative once that flight has departed, which always falls inside the 24-hour window
        // below.
        Duration depAndNowDuration = Duration.between(now, depTimeDb);
        long depAndNowDurationSeconds = depAndNowDuration.getSeconds();
        //起飞时间和当前时间两个时间之间的小时差
        log.info("autoRefund方法,orderNo:{},traceId:{},起飞时间和当前时间两个时间之间的小时差depAndNowDurationSeconds:{}", orderNo, ProductContextHolder.getProductContext().getTraceId(), depAndNowDurationSeconds);
        boolean flag = true;
        // flag is false when the type is not 6 and departure is at most 24 hours away. Example:
        // departure in 20 hours gives 72000 ≤ 86400, so only a verification notice is sent.
        if (6 != refundInfoRequest.getRefundType() && depAndNowDurationSeconds <= hours24Seconds) {
            flag = false;
        }
        //判断是否是约途
        if (yuetuSupplier.contains(supplier)) {
            // The pay total is logged before the decision; it is null for partial quotes.
            log.info("autoRefund方法,orderNo:{},isAllRefund:{},PayTotalPrice:{}", orderNo, isAllRefund, refundInfoPriceInfo.getPayTotalPrice());
            // All three must hold for automatic submission. isAllRefund is tested first, so the
            // pay total, which stays null for partial quotes, is read only for whole refunds.
            if (isAllRefund && refundInfoPriceInfo.getPayTotalPrice().compareTo(BigDecimal.ZERO) > 0 && flag) {
                //请求供应商退票接口
                RefundOrderRequest refundOrderRequest = new RefundOrderRequest();
                // The provider code is fixed for all four eligible suppliers.
                refundOrderRequest.setProvideCode(ProviderEnum.GLORY_HOLIDAY.getProviderCode());
                // The first supplier row's supplier order number identifies the order to the
                // provider.
                refundOrderRequest.setOrderNo(bizAirSupplierList.get(0).getSupplierOrderNo());
                // The PNR is taken from the first ticket found for the requested passengers.
                refundOrderRequest.setPnrCode(orderTicketListByPassengerIds.get(0).getPnr());
                // The serial number is the shared flight supplier ticket number;
                // commitRefundStatus finds the tickets by it when the provider reports back.
                refundOrderRequest.setRefundSerialNo(supplierRefundOrderNo);

                log.info("autoRefund方法,orderNo:{},refundType:{},seconds:{}", orderNo, refundInfoRequest.getRefundType(), seconds);
                // Types 1 and 2 pass through. Type 6 becomes 3 within 79200 seconds of creation
                // and 1 after that.
                Integer refundTypeToSupplier = this.getRefundTypeToSupplier(refundInfoRequest.getRefundType(), seconds);
                log.info("autoRefund方法,orderNo:{},refundTypeToSupplier:{}", orderNo, refundTypeToSupplier);
                refundOrderRequest.setRefundType(refundTypeToSupplier);
                // One provider passenger per requested passenger, each carrying the full list of
                // requested segments.
                List<RefundPassenger> refundPassengers = new ArrayList<>();
                //遍历乘客
                for (OrderPassenger orderPassenger : passengerDbList) {
                    RefundPassenger refundPassenger = new RefundPassenger();
                    refundPassenger.setName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                    if ("ADT".equals(orderPassenger.getPassengerType())) {
                        refundPassenger.setAgeType(0);
                        // The refundable fee is the quote's supplier price for the type converted
                        // to double; those prices are set because this branch runs only for whole
                        // refunds.
                        refundPassenger.setRefundableFee(refundInfoPriceInfo.getSupplierAdtPrice().doubleValue());
                    } else if ("CHD".equals(orderPassenger.getPassengerType())) {
                        refundPassenger.setAgeType(1);
                        refundPassenger.setRefundableFee(refundInfoPriceInfo.getSupplierChdPrice().doubleValue());
                    } else if ("INF".equals(orderPassenger.getPassengerType())) {
                        refundPassenger.setAgeType(2);
                        refundPassenger.setRefundableFee(refundInfoPriceInfo.getSupplierInfPrice().doubleValue());
                    }
                    LocalDate birthday = orderPassenger.getBirthday();
                    // The ISO date text with hyphens removed gives eight digits; a missing
                    // birthday is sent as null.
                    refundPassenger.setBirthday(birthday == null ? null : birthday.toString().replaceAll("-", ""));
                    // Only the exact text FEMALE gives F here; other spellings and null give M.
                    if ("FEMALE".equals(orderPassenger.getPassengerGender())) {
                        refundPassenger.setGender("F");
                    } else
                        refundPassenger.setGender("M");
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(orderPassenger.getCardNo())) {
                        refundPassenger.setCardNum(orderPassenger.getCardNo());
                    }
                    // Only Passport maps to PP; other document types leave the card type unset.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(orderPassenger.getCardType()) && "Passport".equals(orderPassenger.getCardType())) {
                        refundPassenger.setCardType("PP");
                    }
                    refundPassenger.setCurrency(refundInfoPriceInfo.getSupplierCurrency());
                    List<RefundSegmentInfo> refundSegmentInfoList = new ArrayList<>();
                    // Segments are numbered from 1 within each flight in segment-id order, and the
                    // journey number is the flight's sequence. Flights are visited in the grouping
                    // map's iteration order.
                    for (Map.Entry<String, List<OrderSegment>> entry : orderSegmentMap.entrySet()) {
                        String flightId = entry.getKey();
                        List<OrderSegment> segmentList = entry.getValue();
                        // The counter restarts for each flight, so two flights with two segments
                        // each give numbers 1, 2, 1, 2.
                        int segmentNo = 0;
                        for (OrderSegment orderSegment : segmentList) {
                            segmentNo++;
                            RefundSegmentInfo refundSegmentInfo = new RefundSegmentInfo();
                            if (flightIdMap.containsKey(flightId)) {
                                refundSegmentInfo.setJoueneyNo(flightIdMap.get(flightId).getFlightSequence());
                            }
                            refundSegmentInfo.setSegmentNo(segmentNo);
                            refundSegmentInfo.setCarrier(orderSegment.getCarrier());
                            refundSegmentInfo.setFlightNumber(orderSegment.getFlightNo());
                            refundSegmentInfo.setDepAirport(orderSegment.getDepAirportCode());
                            refundSegmentInfo.setDepTerminal(orderSegment.getDepTerminal());
                            // Times use the minute pattern with no separators; segment times must
                            // be non-null for formatting.
                            refundSegmentInfo.setDepTime(formatterYyyyMmDdHhMm.format(orderSegment.getDepDateTime()));
                            refundSegmentInfo.setArrAirport(orderSegment.getArrAirportCode());
                            refundSegmentInfo.setArrTerminal(orderSegment.getArrTerminal());
                            refundSegmentInfo.setArrTime(formatterYyyyMmDdHhMm.format(orderSegment.getArrDateTime()));
                            refundSegmentInfo.setOperatingCarrier(orderSegment.getOperatingCarrier());
                            refundSegmentInfo.setOperatingFlightNo(orderSegment.getOperatingFlightNo());
                            refundSegmentInfoList.add(refundSegmentInfo);
                        }
                    }
                    refundPassenger.setRefundSegmentInfo(refundSegmentInfoList);
                    refundPassengers.add(refundPassenger);
                }
                refundOrderRequest.setRefundPassenger(refundPassengers);
                log.info("autoRefund方法,orderNo:{},refundOrderRequest:{}", orderNo, JSON.toJSONString(refundOrderRequest));
                // Remote submission to the provider; the rows saved above are already in this
                // transaction, so the updates below can read them back.
                ProviderResult<RefundOrderResult> refundOrderResultProviderResult = flightRefundOrderService.refundOrder(refundOrderRequest);
                log.info("autoRefund方法,orderNo:{},refundOrderResult:{}", orderNo, JSON.toJSONString(refundOrderResultProviderResult));
                // On success every type-1 product row of this refund moves to
                // submitted-to-supplier, and so does each supplier ticket that shares its
                // refundBizId.
                if (refundOrderResultProviderResult.isSuccess()) {
                    List<OrderRefundProduct> flightRefundList = orderRefundProductServiceImpl.list(new LambdaQueryWrapper<OrderRefundProduct>()
                            .eq(OrderRefundProduct::getRefundOrderNo, refundOrderNo)
                            .eq(OrderRefundProduct::getRefundOrderType, 1));
                    for (OrderRefundProduct orderRefundProduct : flightRefundList) {
                        orderRefundProduct.setOrderStatus(RefundOrderStatusEnum.SUBMIT_TO_SUPPLIER.getRefundProductOrderCode());
                        orderRefundProductServiceImpl.updateById(orderRefundProduct);
                    }
                    // The second pass re-reads each ticket by refundBizId. getOne expects at most
                    // one ticket per id, which holds when the product order has one supplier row.
                    for (OrderRefundProduct orderRefundProduct : flightRefundList) {
                        OrderRefundTicket refundTicket = iOrderRefundTicketService.getOne(new LambdaQueryWrapper<OrderRefundTicket>().eq(OrderRefundTicket::getRefundBizId,
                                orderRefundProduct.getRefundBizId()));
                        if (refundTicket != null) {
                            refundTicket.setOrderStatus(RefundOrderStatusEnum.SUBMIT_TO_SUPPLIER.getRefundSupplierOrderCode());
                            iOrderRefundTicketService.updateById(refundTicket);
                        }
                    }
                    String text = "【自动退票】用户提交了" + name + "退票，退票订单号为" + refundOrderNo + "，已自动提交给Gloryholiday，请跟踪后续订单情况。";
                    dingNoticeDomain.sendRefundMessageText(text);

                } else {
                    //自动退票失败
                    String text = "【自动退票】用户提交了" + name + "退票，退票订单号为" + refundOrderNo + "，提交给Gloryholiday失败，请客服核实退票情况。";
                    // A failed submission changes no rows; it only sends a notice asking staff to
                    // check the refund.
                    dingNoticeDomain.sendRefundMessageText(text);
                }
                // Success is returned whether or not the provider accepted the refund; the outcome
                // shows only in row states and notices.
                return ReservationResult.success(orderNo);
            }
            // Eligible supplier but not submitted (partial refund, zero pay total, or inside the
            // 24-hour window): staff are asked to verify.
            String text = "【核实退票】用户提交了" + name + "退票，退票订单号为" + refundOrderNo + "退票供应商为" + supplier + "，请客服核实退票信息。";
            dingNoticeDomain.sendRefundMessageText(text);
            return ReservationResult.success(orderNo);
        } else {
            //发送消息
            String text = "【核实退票】用户提交了" + name + "退票，退票订单号为" + refundOrderNo + "退票供应商为" + supplier + "，请客服核实退票信息。";
            dingNoticeDomain.sendRefundMessageText(text);
            return ReservationResult.success(orderNo);
        }
    }

    /**
     * Prices a refund per passenger type and caches the result for one hour under a new random id,
     * which is returned as refundPriceId. Each present type gets ticket price and tax, a
     * cancellation fee and a service fee. Whole refunds also get supplier amounts and, through
     * doTotalPrice, per-type and total refund amounts. Partial refunds return with fees cleared
     * and no totals. The refund type read here is the request's current value, which autoRefund
     * may already have switched to 6.
     */
    @Override
    public RefundInfoPriceInfo autoRefundCalculatePrice(RefundInfoRequest refundInfoRequest) {
        // The trace id comes from the thread-bound product context and appears in every log line,
        // tying one quote's steps together.
        String traceId = ProductContextHolder.getProductContext().getTraceId();
        log.info("autoRefundCalculatePrice方法,traceId:{},refundInfoRequest:{}", traceId, JSON.toJSONString(refundInfoRequest));
        String orderNo = refundInfoRequest.getOrderNo();
        String bizNo = refundInfoRequest.getBizNo();
        List<String> flightIds = refundInfoRequest.getFlightIds();
        List<String> passengerIds = refundInfoRequest.getPassengerIds();
        RefundInfoPriceInfo refundInfoPriceInfo = new RefundInfoPriceInfo();

        // refundType is unboxed in the comparison with 1 further down, so it must be non-null.
        Integer refundType = refundInfoRequest.getRefundType();
        RefundIdeaTypeEnum refundTypeEnum = RefundIdeaTypeEnum.valueOf(refundType);
        //查询所有航班是否一致
        List<OrderFlight> flightList = orderFlightService.list(new LambdaQueryWrapper<OrderFlight>().eq(OrderFlight::getOrderNo, orderNo));
        // Same rule as in autoRefund: a departed first flight (sequence 1, departing at or before
        // now) makes the quote partial.
        boolean isAllRefund = true;
        for (OrderFlight orderFlight : flightList) {
            if (orderFlight.getFlightSequence() == 1 && (orderFlight.getDepTimeDb().isBefore(LocalDateTime.now()) ||
                    orderFlight.getDepTimeDb().equals(LocalDateTime.now()))) {
                isAllRefund = false;
            }
        }
        // RFAR is always priced as a partial refund, so it never gets totals or supplier amounts.
        if (refundTypeEnum.equals(RefundIdeaTypeEnum.RFAR)) {
            //非整单退
            isAllRefund = false;
        }
        // Only the requested passengers are grouped by type; the three price holders exist only
        // for types present, each starting with a zero service fee.
        List<OrderPassenger> passengerList = orderPassengerService.list(new LambdaQueryWrapper<OrderPassenger>().in(OrderPassenger::getPassengerId, passengerIds));
        Map<String, List<OrderPassenger>> passengerMap = passengerList.stream().collect(Collectors.groupingBy(OrderPassenger::getPassengerType));
        RefundPriceInfo refundAdtPriceInfo = null;
        RefundPriceInfo refundChdPriceInfo = null;
        RefundPriceInfo refundInfPriceInfo = null;
        if (passengerMap.containsKey("ADT")) {
            refundAdtPriceInfo = new RefundPriceInfo();
            refundAdtPriceInfo.setServiceFee(new BigDecimal("0"));
        }
        if (passengerMap.containsKey("CHD")) {
            refundChdPriceInfo = new RefundPriceInfo();
            refundChdPriceInfo.setServiceFee(new BigDecimal("0"));
        }
        if (passengerMap.containsKey("INF")) {
            refundInfPriceInfo = new RefundPriceInfo();
            refundInfPriceInfo.setServiceFee(new BigDecimal("0"));
        }
        log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},passengerMap:{}", orderNo, traceId, JSON.toJSONString(passengerMap));
        // The count drives doTotalPrice's totals. Price and tax come from the first passenger of
        // the type alone, so all passengers of one type are priced as that one.
        if (passengerMap.containsKey("ADT")) {
            List<OrderPassenger> adtPassengerList = passengerMap.get("ADT");
            refundInfoPriceInfo.setAdtCount(adtPassengerList.size());
            OrderPassenger orderPassenger = adtPassengerList.get(0);
            String passengerId = orderPassenger.getPassengerId();
            OrderTicketPrice orderTicketPrice = iOrderTicketPriceService.getOne(new LambdaQueryWrapper<OrderTicketPrice>().eq(OrderTicketPrice::getPassengerId, passengerId));
            refundAdtPriceInfo.setTicketPrice(orderTicketPrice.getOrderPrice());
            refundAdtPriceInfo.setTicketTax(orderTicketPrice.getOrderTax());
            // Supplier currency is overwritten by each type present, so it ends as the cost
            // currency of the last one among ADT, CHD and INF.
            refundInfoPriceInfo.setSupplierCurrency(orderTicketPrice.getCostCurrency());
            //给供应商的价格
            if (isAllRefund) {
                // Supplier amount starts as cost price plus cost tax, the full cost, for whole
                // refunds only. Supplier penalties later reduce it, and partial refunds leave it
                // null.
                refundInfoPriceInfo.setSupplierAdtPrice(orderTicketPrice.getCostPrice().add(orderTicketPrice.getCostTax()));
            }
        } else {
            refundInfoPriceInfo.setAdtCount(0);
        }
        if (passengerMap.containsKey("CHD")) {
            List<OrderPassenger> adtPassengerList = passengerMap.get("CHD");
            refundInfoPriceInfo.setChdCount(adtPassengerList.size());
            OrderPassenger orderPassenger = adtPassengerList.get(0);
            String passengerId = orderPassenger.getPassengerId();
            OrderTicketPrice orderTicketPrice = iOrderTicketPriceService.getOne(new LambdaQueryWrapper<OrderTicketPrice>().eq(OrderTicketPrice::getPassengerId, passengerId));
            refundChdPriceInfo.setTicketPrice(orderTicketPrice.getOrderPrice());
            refundChdPriceInfo.setTicketTax(orderTicketPrice.getOrderTax());
            refundInfoPriceInfo.setSupplierCurrency(orderTicketPrice.getCostCurrency());
            //给供应商的价格
            if (isAllRefund) {
                refundInfoPriceInfo.setSupplierChdPrice(orderTicketPrice.getCostPrice().add(orderTicketPrice.getCostTax()));
            }
        } else {
            refundInfoPriceInfo.setChdCount(0);
        }
        if (passengerMap.containsKey("INF")) {
            List<OrderPassenger> adtPassengerList = passengerMap.get("INF");
            refundInfoPriceInfo.setInfCount(adtPassengerList.size());
            OrderPassenger orderPassenger = adtPassengerList.get(0);
            String passengerId = orderPassenger.getPassengerId();
            OrderTicketPrice orderTicketPrice = iOrderTicketPriceService.getOne(new LambdaQueryWrapper<OrderTicketPrice>().eq(OrderTicketPrice::getPassengerId, passengerId));
            refundInfPriceInfo.setTicketPrice(orderTicketPrice.getOrderPrice());
            refundInfPriceInfo.setTicketTax(orderTicketPrice.getOrderTax());
            refundInfoPriceInfo.setSupplierCurrency(orderTicketPrice.getCostCurrency());
            //给供应商的价格
            if (isAllRefund) {
                refundInfoPriceInfo.setSupplierInfPrice(orderTicketPrice.getCostPrice().add(orderTicketPrice.getCostTax()));
            }
        } else {
            refundInfoPriceInfo.setInfCount(0);
        }
        // Collects every rate used, keyed FROM:TO; autoRefund saves these as OrderRate rows.
        Map<String, CurrencyExchangeRate> rateMap = new HashMap<>();

        List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().in(OrderSegment::getFlightId, flightIds));
        List<OrderFlight> orderFlights = orderFlightService.list(new LambdaQueryWrapper<OrderFlight>().in(OrderFlight::getFlightId, flightIds));
        //进行orderFlights 对flightSequence排序
        orderFlights.sort(Comparator.comparing(OrderFlight::getFlightSequence));
        // One now for both the departure window and the Premium age check.
        LocalDateTime now = LocalDateTime.now();
        //航班起飞时间和当前时间
        LocalDateTime depTimeDb = orderFlights.get(0).getDepTimeDb();
        // Seconds until the first requested flight departs, in sequence order; negative after
        // departure. The noshow window checks below compare against it.
        Duration depAndNowDuration = Duration.between(now, depTimeDb);
        long depAndNowDurationSeconds = depAndNowDuration.getSeconds();
        //起飞时间和当前时间两个时间之间的小时差
        log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},起飞时间和当前时间两个时间之间的小时差depAndNowDurationSeconds:{}", orderNo, traceId, depAndNowDurationSeconds);

        // The product order is looked up by general order number here, unlike autoRefund's lookup
        // by bizNo. It supplies the offer type, creation time and stored exchange rates.
        OrderBizAir orderBizAir = orderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));
        OrderGeneral orderGeneral = orderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
        // Search currency is the order currency and pay currency is what the customer paid in;
        // every amount below starts in search currency.
        String searchCurrency = orderGeneral.getOrderCurrency();
        String payCurrency = orderGeneral.getPayCurrency();

        // Only types whose enum type text is Voluntary go through penalty pricing; Involuntary and
        // RFAR get zero fees further down.
        if (refundTypeEnum.getType().equals("Voluntary")) {
            String offerType = orderBizAir.getOfferType();
            LocalDateTime createTime = orderBizAir.getCreateTime();
            Duration duration = Duration.between(createTime, now);
            long durationInSeconds = duration.getSeconds();
            //Premium 产品生单 22 小时内按 24 小时免费退规则计算
            long maxSeconds = 79200L;
            log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},C端生单时间和当前时间两个时间之间的秒数差:{}", orderNo, traceId, durationInSeconds);
            // A Premium product within 79200 seconds of creation takes its cancellation fee from
            // the 24-hour rules stored on the first requested segment. The service fee stays zero,
            // and a type without a REFUND rule keeps a null cancellation fee.
            if ("Premium".equals(offerType) && durationInSeconds <= maxSeconds) {
                log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},offerType:{},C端生单时间和当前时间两个时间之间的秒数差:{}", orderNo, traceId, offerType, durationInSeconds);
                //24小时免费退，查找自定义退票规则
                String penaltyInfoTwentyFourFree = orderSegmentList.get(0).getPenaltyInfoTwentyFourFree();
                List<PenaltiesCustomizeOrder> penaltiesCustomizeOrderList = new ArrayList<>();
                // A blank rule text leaves the list empty, so no fee is set.
                if (StringUtils.isNotBlank(penaltyInfoTwentyFourFree)) {
                    penaltiesCustomizeOrderList = JSONArray.parseArray(penaltyInfoTwentyFourFree, PenaltiesCustomizeOrder.class);
                }
                log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},penaltiesCustomizeOrderList:{}", orderNo, traceId, JSON.toJSONString(penaltiesCustomizeOrderList));
                if (CollectionUtil.isNotEmpty(penaltiesCustomizeOrderList)) {
                    // Rules are grouped by passenger type, and only types present among the
                    // requested passengers are applied.
                    Map<String, List<PenaltiesCustomizeOrder>> listMap = penaltiesCustomizeOrderList.stream().collect(Collectors.groupingBy(PenaltiesCustomizeOrder::getPassengerType));
                    for (Map.Entry<String, List<PenaltiesCustomizeOrder>> entry : listMap.entrySet()) {
                        String passengerType = entry.getKey();
                        //当前这个乘客类型存在才获取自定义规则
                        if (passengerMap.containsKey(passengerType)) {
                            List<PenaltiesCustomizeOrder> penaltiesCustomizeOrders = entry.getValue();
                            // Within a type, the last REFUND rule in the list wins, because each
                            // match overwrites the fee.
                            if ("ADT".equals(passengerType)) {
                                for (PenaltiesCustomizeOrder penaltiesCustomizeOrder : penaltiesCustomizeOrders) {
                                    String penaltyCategory = penaltiesCustomizeOrder.getPenaltyCategory();

                                    if ("REFUND".equalsIgnoreCase(penaltyCategory)) {
                                        refundAdtPriceInfo.setCancellationFee(penaltiesCustomizeOrder.getPenaltyFee());
                                    }
                                }
                            } else if ("CHD".equals(passengerType)) {
                                for (PenaltiesCustomizeOrder penaltiesCustomizeOrder : penaltiesCustomizeOrders) {
                                    String penaltyCategory = penaltiesCustomizeOrder.getPenaltyCategory();
                                    if ("REFUND".equalsIgnoreCase(penaltyCategory)) {
                                        refundChdPriceInfo.setCancellationFee(penaltiesCustomizeOrder.getPenaltyFee());
                                    }
                                }
                            } else if ("INF".equals(passengerType)) {
                                for (PenaltiesCustomizeOrder penaltiesCustomizeOrder : penaltiesCustomizeOrders) {
                                    String penaltyCategory = penaltiesCustomizeOrder.getPenaltyCategory();
                                    if ("REFUND".equalsIgnoreCase(penaltyCategory)) {
                                        refundInfPriceInfo.setCancellationFee(penaltiesCustomizeOrder.getPenaltyFee());
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //查询汇率
                InfraResult<CurrencyExchangeRate> usdToSearch = currencyConverter.getExchangeRate("USD", searchCurrency);
                // Outside that Premium window, the service fee is 20 USD converted into search
                // currency with a live USD-to-search rate.
                log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},searchCurrency:{},exchangeRate:{}", orderNo, traceId, searchCurrency, JSON.toJSONString(usdToSearch));
                // A failed rate lookup aborts the whole quote with a RuntimeException.
                if (usdToSearch.isFailure()) {
                    throw new RuntimeException("获取汇率失败");
                }
                CurrencyExchangeRate rate = usdToSearch.getBusinessObject();
                BigDecimal decimal = rate.getExChangeRate();
                // Recorded under the key USD:SEARCH, where SEARCH is the order currency, so
                // autoRefund stores it with the refund.
                rateMap.put("USD:" + searchCurrency, rate);
                //计算出来费的信息
                if (passengerMap.containsKey("ADT")) {
                    // Example: a rate of 7.2 gives 144 before DealPriceUtil rounds it by the carry
                    // rule for the search currency. Each present type gets the same service fee.
                    refundAdtPriceInfo.setServiceFee(DealPriceUtil.dealPrice(new BigDecimal("20").multiply(decimal), CurrenyCarryEnum.getByCurrey(searchCurrency)));
                }
                if (passengerMap.containsKey("CHD")) {
                    refundChdPriceInfo.setServiceFee(DealPriceUtil.dealPrice(new BigDecimal("20").multiply(decimal), CurrenyCarryEnum.getByCurrey(searchCurrency)));
                }
                if (passengerMap.containsKey("INF")) {
                    refundInfPriceInfo.setServiceFee(DealPriceUtil.dealPrice(new BigDecimal("20").multiply(decimal), CurrenyCarryEnum.getByCurrey(searchCurrency)));
                }

                // Penalty rules come from the first requested segment only, so one rule set prices
                // the whole refund.
                String penaltyInfo = orderSegmentList.get(0).getPenaltyInfo();
                List<Penalty> list = JSONArray.parseArray(penaltyInfo, Penalty.class);
                //按乘客编码，退款类型分组
                Map<String, Map<String, List<Penalty>>> groupedByPassengerAndPenalty = list.stream()
                        .collect(Collectors.groupingBy(
                                Penalty::getPassengerType,
                                Collectors.groupingBy(Penalty::getPenaltyCategory)));
                log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},groupedByPassengerAndPenalty:{}", orderNo, traceId, JSON.toJSONString(groupedByPassengerAndPenalty));

                //计算违约金信息
                for (Map.Entry<String, Map<String, List<Penalty>>> entry : groupedByPassengerAndPenalty.entrySet()) {
                    //乘客类型
                    String passengerType = entry.getKey();
                    // Rules are applied only for passenger types present in the request, and only
                    // in the REFUND category; CHANGE rules are ignored here.
                    if (passengerMap.containsKey(passengerType)) {
                        Map<String, List<Penalty>> listMap = entry.getValue();
                        //退款类型集合，改签的默认0
                        for (Map.Entry<String, List<Penalty>> listEntry : listMap.entrySet()) {
                            String penaltyType = listEntry.getKey();
                            List<Penalty> penalties = listEntry.getValue();
                            if (penaltyType.equals("REFUND")) {
                                //退款类型
                                for (Penalty penalty : penalties) {
                                    //获取时间
                                    Integer noshowTime = penalty.getNoshowTime();
                                    // The noshow time is in hours. Example: 2 hours gives 7200
                                    // seconds, so a departure 3600 seconds away falls inside the
                                    // noshow window.
                                    Integer noshowTimeSeconds = noshowTime * 60 * 60;
                                    // Only whole-journey rules (rule type 2) are used. Inside the
                                    // window the noshow status and fee apply; outside it the
                                    // penalty status and fee apply.
                                    if (penalty.getRuleType() == 2 && depAndNowDurationSeconds <= noshowTimeSeconds) {
                                        // T or E make the cancellation fee the full ticket price
                                        // plus tax, so the refund becomes zero after clamping in
                                        // doTotalPrice.
                                        if ("T".equalsIgnoreCase(penalty.getNoshowStatus()) || "E".equalsIgnoreCase(penalty.getNoshowStatus())) {
                                            //取消费为全额票价
                                            if ("ADT".equalsIgnoreCase(passengerType)) {
                                                refundAdtPriceInfo.setCancellationFee(refundAdtPriceInfo.getTicketPrice().add(refundAdtPriceInfo.getTicketTax()));
                                            } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                                refundChdPriceInfo.setCancellationFee(refundChdPriceInfo.getTicketPrice().add(refundChdPriceInfo.getTicketTax()));
                                            } else if ("INF".equalsIgnoreCase(passengerType)) {
                                                refundInfPriceInfo.setCancellationFee(refundInfPriceInfo.getTicketPrice().add(refundInfPriceInfo.getTicketTax()));
                                            }
                                        } else {
                                            // H charges the rule's noshow fee and F charges
                                            // nothing. Any other status leaves the fee as set by
                                            // an earlier rule, or null if none.
                                            if ("H".equalsIgnoreCase(penalty.getNoshowStatus())) {
                                                //这个规则会有收费金额
                                                if ("ADT".equalsIgnoreCase(passengerType)) {
                                                    refundAdtPriceInfo.setCancellationFee(penalty.getNoshowFee());
                                                } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                                    refundChdPriceInfo.setCancellationFee(penalty.getNoshowFee());
                                                } else if ("INF".equalsIgnoreCase(passengerType)) {
                                                    refundInfPriceInfo.setCancellationFee(penalty.getNoshowFee());
                                                }
                                            } else if ("F".equalsIgnoreCase(penalty.getNoshowStatus())) {
                                                if ("ADT".equalsIgnoreCase(passengerType)) {
                                                    refundAdtPriceInfo.setCancellationFee(BigDecimal.ZERO);
                                                } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                                    refundChdPriceInfo.setCancellationFee(BigDecimal.ZERO);
                                                } else if ("INF".equalsIgnoreCase(passengerType)) {
                                                    refundInfPriceInfo.setCancellationFee(BigDecimal.ZERO);
                                                }
                                            }
                                        }
                                    } else if (penalty.getRuleType() == 2 && depAndNowDurationSeconds > noshowTimeSeconds) {
                                        //暂时没处理多段退一段
                                        if ("T".equalsIgnoreCase(penalty.getPenaltyStatus()) || "E".equalsIgnoreCase(penalty.getPenaltyStatus())) {
                                            //取消费为全额票价
                                            if ("ADT".equalsIgnoreCase(passengerType)) {
                                                refundAdtPriceInfo.setCancellationFee(refundAdtPriceInfo.getTicketPrice().add(refundAdtPriceInfo.getTicketTax()));
                                            } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                                refundChdPriceInfo.setCancellationFee(refundChdPriceInfo.getTicketPrice().add(refundChdPriceInfo.getTicketTax()));
                                            } else if ("INF".equalsIgnoreCase(passengerType)) {
                                                refundInfPriceInfo.setCancellationFee(refundInfPriceInfo.getTicketPrice().add(refundInfPriceInfo.getTicketTax()));
                                            }
                                        } else {
                                            // Same status handling outside the noshow window,
                                            // using the penalty fee instead of the noshow fee.
                                            // Later rules in the list overwrite earlier ones for
                                            // the same type.
                                            if ("H".equalsIgnoreCase(penalty.getPenaltyStatus())) {
                                                //这个规则会有收费金额
                                                if ("ADT".equalsIgnoreCase(passengerType)) {
                                                    refundAdtPriceInfo.setCancellationFee(penalty.getPenaltyFee());
                                                } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                                    refundChdPriceInfo.setCancellationFee(penalty.getPenaltyFee());
                                                } else if ("INF".equalsIgnoreCase(passengerType)) {
                                                    refundInfPriceInfo.setCancellationFee(penalty.getPenaltyFee());
                                                }
                                            } else if ("F".equalsIgnoreCase(penalty.getPenaltyStatus())) {
                                                if ("ADT".equalsIgnoreCase(passengerType)) {
                                                    refundAdtPriceInfo.setCancellationFee(BigDecimal.ZERO);
                                                } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                                    refundChdPriceInfo.setCancellationFee(BigDecimal.ZERO);
                                                } else if ("INF".equalsIgnoreCase(passengerType)) {
                                                    refundInfPriceInfo.setCancellationFee(BigDecimal.ZERO);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (refundTypeEnum.getType().equals("Involuntary") || RefundIdeaTypeEnum.RFAR.equals(refundTypeEnum)) {
            //给各个乘客类型设置违约金为0
            if (passengerMap.containsKey("ADT")) {
                refundAdtPriceInfo.setCancellationFee(new BigDecimal("0"));
            }
            if (passengerMap.containsKey("CHD")) {
                refundChdPriceInfo.setCancellationFee(new BigDecimal("0"));
            }
            if (passengerMap.containsKey("INF")) {
                refundInfPriceInfo.setCancellationFee(new BigDecimal("0"));
            }
        }
        //按供应商退票规则计算给供应商的退款
        if (refundType == 1 && isAllRefund) {
            // Supplier amounts are reduced only for a voluntary type 1 whole refund, using the
            // supplier rules of the first requested segment. A request switched to 6 skips this
            // and keeps the full cost.
            String supplierPenaltyInfo = orderSegmentList.get(0).getSupplierPenaltyInfo();

            // A blank or missing supplier rule text would give a null list, so this step expects
            // supplier rules to be stored.
            List<Penalty> list = JSONArray.parseArray(supplierPenaltyInfo, Penalty.class);
            //按乘客编码，退款类型分组
            Map<String, Map<String, List<Penalty>>> groupedByPassengerAndSupplierPenalty = list.stream()
                    .collect(Collectors.groupingBy(
                            Penalty::getPassengerType,
                            Collectors.groupingBy(Penalty::getPenaltyCategory)));
            log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},groupedByPassengerAndSupplierPenalty:{}", orderNo, traceId, JSON.toJSONString(groupedByPassengerAndSupplierPenalty));
            // Supplier rules are filtered the same way as customer rules: present types, REFUND
            // category, whole-journey rule type.
            for (Map.Entry<String, Map<String, List<Penalty>>> entry : groupedByPassengerAndSupplierPenalty.entrySet()) {
                //乘客类型
                String passengerType = entry.getKey();
                if (passengerMap.containsKey(passengerType)) {
                    Map<String, List<Penalty>> listMap = entry.getValue();
                    //退款类型集合，改签的默认0
                    for (Map.Entry<String, List<Penalty>> listEntry : listMap.entrySet()) {
                        String penaltyType = listEntry.getKey();
                        List<Penalty> penalties = listEntry.getValue();
                        if (penaltyType.equals("REFUND")) {
                            //退款类型
                            for (Penalty penalty : penalties) {
                                //获取时间
                                Integer noshowTime = penalty.getNoshowTime();
                                // Same hours-to-seconds conversion as for customer rules; the
                                // window compares against the same departure offset.
                                Integer noshowTimeSeconds = noshowTime * 60 * 60;
                                if (penalty.getRuleType() == 2 && depAndNowDurationSeconds <= noshowTimeSeconds) {
                                    // T sets the supplier amount to zero. H subtracts the fee, so
                                    // a cost of 560 with a fee of 100 gives 460. F and E leave the
                                    // amount unchanged.
                                    if ("T".equalsIgnoreCase(penalty.getNoshowStatus())) {
                                        //不可退，供应商退款为0
                                        if ("ADT".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierAdtPrice(BigDecimal.ZERO);
                                        } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierChdPrice(BigDecimal.ZERO);
                                        } else if ("INF".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierInfPrice(BigDecimal.ZERO);
                                        }
                                    } else if ("H".equalsIgnoreCase(penalty.getNoshowStatus())) {
                                        //这个规则会有收费金额
                                        if ("ADT".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierAdtPrice(refundInfoPriceInfo.getSupplierAdtPrice().subtract(penalty.getNoshowFee()));
                                        } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierChdPrice(refundInfoPriceInfo.getSupplierChdPrice().subtract(penalty.getNoshowFee()));
                                        } else if ("INF".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierInfPrice(refundInfoPriceInfo.getSupplierInfPrice().subtract(penalty.getNoshowFee()));
                                        }
                                    } else if ("F".equalsIgnoreCase(penalty.getNoshowStatus())) {
                                        if ("ADT".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierAdtPrice(refundInfoPriceInfo.getSupplierAdtPrice().subtract(BigDecimal.ZERO));
                                        } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierChdPrice(refundInfoPriceInfo.getSupplierChdPrice().subtract(BigDecimal.ZERO));
                                        } else if ("INF".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierInfPrice(refundInfoPriceInfo.getSupplierInfPrice().subtract(BigDecimal.ZERO));
                                        }
                                    } else if ("E".equalsIgnoreCase(penalty.getNoshowStatus())) {
                                        //暂不处理
                                    }
                                } else if (penalty.getRuleType() == 2 && depAndNowDurationSeconds > noshowTimeSeconds) {
                                    //暂时没处理多段退一段
                                    if ("T".equalsIgnoreCase(penalty.getPenaltyStatus())) {
                                        //不可退，供应商退款为0
                                        if ("ADT".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierAdtPrice(BigDecimal.ZERO);
                                        } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierChdPrice(BigDecimal.ZERO);
                                        } else if ("INF".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierInfPrice(BigDecimal.ZERO);
                                        }
                                    } else if ("H".equalsIgnoreCase(penalty.getPenaltyStatus())) {
                                        //这个规则会有收费金额
                                        if ("ADT".equalsIgnoreCase(passengerType)) {
                                            // Outside the window the penalty fee is subtracted,
                                            // applied to whatever earlier rules of the same type
                                            // already left.
                                            refundInfoPriceInfo.setSupplierAdtPrice(refundInfoPriceInfo.getSupplierAdtPrice().subtract(penalty.getPenaltyFee()));
                                        } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierChdPrice(refundInfoPriceInfo.getSupplierChdPrice().subtract(penalty.getPenaltyFee()));
                                        } else if ("INF".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierInfPrice(refundInfoPriceInfo.getSupplierInfPrice().subtract(penalty.getPenaltyFee()));
                                        }
                                    } else if ("F".equalsIgnoreCase(penalty.getPenaltyStatus())) {
                                        if ("ADT".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierAdtPrice(refundInfoPriceInfo.getSupplierAdtPrice().subtract(BigDecimal.ZERO));
                                        } else if ("CHD".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierChdPrice(refundInfoPriceInfo.getSupplierChdPrice().subtract(BigDecimal.ZERO));
                                        } else if ("INF".equalsIgnoreCase(passengerType)) {
                                            refundInfoPriceInfo.setSupplierInfPrice(refundInfoPriceInfo.getSupplierInfPrice().subtract(BigDecimal.ZERO));
                                        }
                                    } else if ("E".equalsIgnoreCase(penalty.getPenaltyStatus())) {
                                        //暂不处理
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The quote carries the order, biz number, currencies and a fresh id, which is the id the
        // caller later passes back to autoRefund.
        refundInfoPriceInfo.setOrderNo(orderNo);
        refundInfoPriceInfo.setBizNo(bizNo);
        // A new id is generated for every call, so each quote creates its own cache entry.
        refundInfoPriceInfo.setRefundPriceId(generateRandomId());
        refundInfoPriceInfo.setSearchCurrency(searchCurrency);
        refundInfoPriceInfo.setPayCurrency(payCurrency);
        refundInfoPriceInfo.setRefundAdtPriceInfo(refundAdtPriceInfo);
        refundInfoPriceInfo.setRefundChdPriceInfo(refundChdPriceInfo);
        refundInfoPriceInfo.setRefundInfPriceInfo(refundInfPriceInfo);

        BigDecimal searchToPayRate = null;
        // Holders in fixed ADT, CHD, INF order; a missing type is null and is skipped.
        List<RefundPriceInfo> priceInfoList = Arrays.asList(refundInfoPriceInfo.getRefundAdtPriceInfo(), refundInfoPriceInfo.getRefundChdPriceInfo(), refundInfoPriceInfo.getRefundInfPriceInfo());

        // Only the first non-null holder is examined, then the loop breaks. One search-to-pay rate
        // serves all types, and with no passengers it stays null.
        for (RefundPriceInfo adtPriceInfo : priceInfoList) {
            if (adtPriceInfo == null) {
                continue;
            }
            // When that type's service and cancellation fees are both zero, the rate stored on the
            // product order is preferred, so a free refund converts at the rate used at booking.
            if (BigDecimal.ZERO.compareTo(adtPriceInfo.getServiceFee()) == 0 &&
                    BigDecimal.ZERO.compareTo(adtPriceInfo.getCancellationFee()) == 0) {
                log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},ServiceFee:{},CancellationFee:{}", orderNo, traceId, adtPriceInfo.getServiceFee(), adtPriceInfo.getCancellationFee());
                // The stored rates are a JSON object keyed SEARCH-PAY, with a hyphen, unlike the
                // colon keys used in rateMap.
                JSONObject exchangeRate = JSON.parseObject(orderBizAir.getOrderExchangeRate());
                // No stored rate for the pair falls back to a live lookup; a failed lookup aborts
                // the quote.
                if (!ObjectUtils.isEmpty(exchangeRate.getJSONObject(searchCurrency + "-" + payCurrency))) {
                    // The stored rate is taken whole, with its source, which autoRefund stores with the rate.
                    CurrencyExchangeRate currencyExchangeRate = exchangeRate.getJSONObject(searchCurrency + "-" + payCurrency).toJavaObject(CurrencyExchangeRate.class);
                    searchToPayRate = currencyExchangeRate.getExChangeRate();
                    log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},searchToPayRate:{}", orderNo, traceId, searchToPayRate);
                    rateMap.put(searchCurrency + ":" + payCurrency, currencyExchangeRate);
                } else {
                    InfraResult<CurrencyExchangeRate> exchangeRateInfra = currencyConverter.getExchangeRate(searchCurrency, payCurrency);
                    log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},searchCurrency:{},payCurrency:{},exchangeRateInfra:{}", orderNo, traceId, searchCurrency, payCurrency, JSON.toJSONString(exchangeRateInfra));
                    if (exchangeRateInfra.isFailure()) {
                        throw new RuntimeException("获取汇率失败");
                    }
                    CurrencyExchangeRate currencyExchangeRate = exchangeRateInfra.getBusinessObject();
                    searchToPayRate = currencyExchangeRate.getExChangeRate();
                    rateMap.put(searchCurrency + ":" + payCurrency, currencyExchangeRate);
                }
            } else {
                //退票用支付币种退
                InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate(searchCurrency, payCurrency);
                log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},searchCurrency:{},payCurrency:{},exchangeRate:{}", orderNo, traceId, searchCurrency, payCurrency, JSON.toJSONString(exchangeRate));
                if (exchangeRate.isFailure()) {
                    throw new RuntimeException("获取汇率失败");
                }
                // Any charged fee always converts at the live rate, whatever was stored at
                // booking.
                CurrencyExchangeRate currencyExchangeRate = exchangeRate.getBusinessObject();
                searchToPayRate = currencyExchangeRate.getExChangeRate();
                rateMap.put(searchCurrency + ":" + payCurrency, currencyExchangeRate);
            }
            break;
        }
        //退款总金额的计算
        if (isAllRefund) {
            // Whole refunds get per-type pay prices and both totals from doTotalPrice.
            Map<String, BigDecimal> priceMap = this.doTotalPrice(passengerMap, refundInfoPriceInfo, traceId, searchToPayRate);
            refundInfoPriceInfo.setSearchTotalPrice(priceMap.get("searchTotalPrice"));
            refundInfoPriceInfo.setPayTotalPrice(priceMap.get("payTotalPrice"));
        } else {
            // Partial refunds return no fees at all, and totals and pay prices stay null, so the
            // caller cannot show an amount.
            if (refundAdtPriceInfo != null) {
                refundAdtPriceInfo.setServiceFee(null);
                refundAdtPriceInfo.setCancellationFee(null);
            }
            if (refundChdPriceInfo != null) {
                refundChdPriceInfo.setServiceFee(null);
                refundChdPriceInfo.setCancellationFee(null);
            }
            if (refundInfPriceInfo != null) {
                refundInfPriceInfo.setServiceFee(null);
                refundInfPriceInfo.setCancellationFee(null);
            }
        }
        //构造响应对象的价格
        refundInfoPriceInfo.setRefundAdtPriceInfo(refundAdtPriceInfo);
        refundInfoPriceInfo.setRefundChdPriceInfo(refundChdPriceInfo);
        refundInfoPriceInfo.setRefundInfPriceInfo(refundInfPriceInfo);
        // The rates used here; autoRefund stores them with the refund.
        refundInfoPriceInfo.setRateMap(rateMap);
        // Stored as fastjson text for one hour under the quote prefix and id; autoRefund must be
        // called within that hour with this id.
        redisCache.setCacheObject("RefundPriceInfo:" + refundInfoPriceInfo.getRefundPriceId(), JSON.toJSONString(refundInfoPriceInfo), 1, TimeUnit.HOURS);

        log.info("autoRefundCalculatePrice方法,orderNo:{},traceId:{},refundInfoPriceInfo:{}", orderNo, traceId, JSON.toJSONString(refundInfoPriceInfo));
        return refundInfoPriceInfo;
    }

    /**
     * 退款总金额计算方法
     */
    public Map<String, BigDecimal> doTotalPrice(Map<String, List<OrderPassenger>> passengerMap,
                                                RefundInfoPriceInfo refundInfoPriceInfo,
                                                String traceId,
                                                BigDecimal searchToPayRate) {
        // Computes the refund for one passenger of each present type as ticket price plus tax
        // minus cancellation fee minus service fee, floored at zero, in search currency. That
        // value times the search-to-pay rate, rounded by the pay currency's carry rule, is stored
        // as the type's pay price. Totals multiply the unrounded per-type values by the counts.
        // Example: 300 + 50 − 100 − 20 = 230; at 0.13 that is 29.9; two adults give 460 and 59.8.
        log.info("autoRefundCalculatePrice方法,doTotalPrice方法,traceId:{},refundInfoPriceInfo:{}", traceId, JSON.toJSONString(refundInfoPriceInfo));
        String orderNo = refundInfoPriceInfo.getOrderNo();
        String payCurrency = refundInfoPriceInfo.getPayCurrency();
        // Types not present keep zero singles, so they add nothing to either total.
        BigDecimal searchTotalPrice = BigDecimal.ZERO;
        BigDecimal payTotalPrice = BigDecimal.ZERO;

        // All three counts are set by the caller, with zero for absent types, so the totals never
        // multiply by null.
        Integer adtCount = refundInfoPriceInfo.getAdtCount();
        Integer chdCount = refundInfoPriceInfo.getChdCount();
        Integer infCount = refundInfoPriceInfo.getInfCount();

        //成人退
        BigDecimal refundAdtSignalPrice = BigDecimal.ZERO;
        BigDecimal refundAdtPayPrice = BigDecimal.ZERO;
        //小孩退
        BigDecimal refundChdSignalPrice = BigDecimal.ZERO;
        BigDecimal refundChdPayPrice = BigDecimal.ZERO;
        //婴儿退
        BigDecimal refundInfSignalPrice = BigDecimal.ZERO;
        BigDecimal refundInfPayPrice = BigDecimal.ZERO;

        // A present type needs non-null price, tax, cancellation fee and service fee; a Premium
        // quote with no REFUND rule for the type leaves its fee null.
        if (passengerMap.containsKey("ADT")) {
            RefundPriceInfo refundAdtPriceInfo = refundInfoPriceInfo.getRefundAdtPriceInfo();
            BigDecimal refundAdtTicketPrice = refundAdtPriceInfo.getTicketPrice();
            BigDecimal refundAdtTicketTax = refundAdtPriceInfo.getTicketTax();
            BigDecimal refundAdtCancellationFee = refundAdtPriceInfo.getCancellationFee();
            BigDecimal refundAdtServiceFee = refundAdtPriceInfo.getServiceFee();

            // 计算REFUND金额（机票价格+机票税费-取消费用-服务费用）
            refundAdtSignalPrice = refundAdtTicketPrice.add(refundAdtTicketTax)
                    .subtract(refundAdtCancellationFee)
                    .subtract(refundAdtServiceFee);
            // A fee above the fare gives zero, never negative. Example: price plus tax of 100 with
            // a fee of 150 gives −50, which becomes 0.
            if (refundAdtSignalPrice.compareTo(BigDecimal.ZERO) < 0) {
                refundAdtSignalPrice = BigDecimal.ZERO;
            }
            // searchToPayRate must be non-null here; it is set whenever at least one passenger
            // type exists.
            refundAdtPayPrice = refundAdtSignalPrice.multiply(searchToPayRate);
            //RefundAdtPayPrice的值需要进位，按照payCurrency的币种进行进位
            BigDecimal refundAdtPayPriceDeal = DealPriceUtil.dealPrice(refundAdtPayPrice, CurrenyCarryEnum.getByCurrey(payCurrency));
            // Only the stored per-type pay price is rounded; the unrounded product feeds the pay
            // total below.
            refundInfoPriceInfo.setRefundAdtPayPrice(refundAdtPayPriceDeal);
            log.info("autoRefundCalculatePrice方法,doTotalPrice方法,orderNo:{},traceId:{},成人refundAdtSignalPrice:{},成人refundAdtPayPrice:{}", orderNo, traceId, refundAdtSignalPrice, refundAdtPayPrice);
        }
        if (passengerMap.containsKey("CHD")) {
            RefundPriceInfo refundChdPriceInfo = refundInfoPriceInfo.getRefundChdPriceInfo();
            BigDecimal refundChdTicketPrice = refundChdPriceInfo.getTicketPrice();
            BigDecimal refundChdTicketTax = refundChdPriceInfo.getTicketTax();
            BigDecimal refundChdCancellationFee = refundChdPriceInfo.getCancellationFee();
            BigDecimal refundChdServiceFee = refundChdPriceInfo.getServiceFee();
            // 计算REFUND金额（机票价格+机票税费-取消费用-服务费用）
            refundChdSignalPrice = refundChdTicketPrice.add(refundChdTicketTax)
                    .subtract(refundChdCancellationFee)
                    .subtract(refundChdServiceFee);
            if (refundChdSignalPrice.compareTo(BigDecimal.ZERO) < 0) {
                refundChdSignalPrice = BigDecimal.ZERO;
            }
            refundChdPayPrice = refundChdSignalPrice.multiply(searchToPayRate);
            //RefundChdPayPrice的值需要进位，按照payCurrency的币种进行进位
            BigDecimal refundChdPayPriceDeal = DealPriceUtil.dealPrice(refundChdPayPrice, CurrenyCarryEnum.getByCurrey(payCurrency));
            refundInfoPriceInfo.setRefundChdPayPrice(refundChdPayPriceDeal);
            log.info("autoRefundCalculatePrice方法,doTotalPrice方法,orderNo:{},traceId:{},儿童refundChdSignalPrice:{},儿童refundChdPayPrice:{}", orderNo, traceId, refundChdSignalPrice, refundChdPayPrice);

        }
        if (passengerMap.containsKey("INF")) {
            RefundPriceInfo refundInfPriceInfo = refundInfoPriceInfo.getRefundInfPriceInfo();
            BigDecimal refundInfTicketPrice = refundInfPriceInfo.getTicketPrice();
            BigDecimal refundInfTicketTax = refundInfPriceInfo.getTicketTax();
            BigDecimal refundInfCancellationFee = refundInfPriceInfo.getCancellationFee();
            BigDecimal refundInfServiceFee = refundInfPriceInfo.getServiceFee();
            // 计算REFUND金额（机票价格+机票税费-取消费用-服务费用）
            refundInfSignalPrice = refundInfTicketPrice.add(refundInfTicketTax)
                    .subtract(refundInfCancellationFee)
                    .subtract(refundInfServiceFee);
            if (refundInfSignalPrice.compareTo(BigDecimal.ZERO) < 0) {
                refundInfSignalPrice = BigDecimal.ZERO;
            }
            refundInfPayPrice = refundInfSignalPrice.multiply(searchToPayRate);
            //RefundInfPayPrice的值需要进位，按照payCurrency的币种进行进位
            BigDecimal refundInfPayPriceDeal = DealPriceUtil.dealPrice(refundInfPayPrice, CurrenyCarryEnum.getByCurrey(payCurrency));
            refundInfoPriceInfo.setRefundInfPayPrice(refundInfPayPriceDeal);
            log.info("autoRefundCalculatePrice方法,doTotalPrice方法,orderNo:{},traceId:{},婴儿refundInfSignalPrice:{},婴儿refundInfPayPrice:{}", orderNo, traceId, refundInfSignalPrice, refundInfPayPrice);
        }
        // Search total is the sum of each type's single refund times its count; autoRefund
        // compares this value against the cached quote.
        searchTotalPrice = refundAdtSignalPrice.multiply(new BigDecimal(adtCount))
                .add(refundChdSignalPrice.multiply(new BigDecimal(chdCount)))
                .add(refundInfSignalPrice.multiply(new BigDecimal(infCount)));
        // Pay total uses the unrounded per-type pay values, so it can differ slightly from the
        // rounded per-type prices times their counts.
        payTotalPrice = refundAdtPayPrice.multiply(new BigDecimal(adtCount))
                .add(refundChdPayPrice.multiply(new BigDecimal(chdCount)))
                .add(refundInfPayPrice.multiply(new BigDecimal(infCount)));
        log.info("autoRefundCalculatePrice方法,doTotalPrice方法,orderNo:{},traceId:{},searchTotalPrice:{},payTotalPrice:{}", orderNo, traceId, searchTotalPrice, payTotalPrice);
        // Returned under the two fixed keys the caller reads back.
        Map<String, BigDecimal> map = new HashMap<>();
        map.put("searchTotalPrice", searchTotalPrice);
        map.put("payTotalPrice", payTotalPrice);
        return map;
    }


    /**
     * A random UUID with its hyphens removed, giving 32 hex characters; it is used as the quote's
     * cache key suffix and id.
     */
    public static String generateRandomId() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replace("-", "");
    }

    /**
     * Maps the three known offer types, with an exact case-sensitive match, to their display
     * names. Any other value, including null, gives null.
     */
    private static String convertOfferType(String offerType) {
        if (StrUtil.equals("Basic", offerType)) {
            return "economySaver";
        }
        if (StrUtil.equals("Flexible", offerType)) {
            return "baggageIncluded";
        }
        if (StrUtil.equals("Premium", offerType)) {
            return "24HourWorryFreeRefund";
        }
        return null;
    }

    /**
     * Builds display penalty rules for a product order. "ProductOrder" reads the product-side rule
     * key and rule JSON; any other type reads the supplier-side fields. Segments sharing a rule
     * key form one route, such as AAA-BBB;BBB-CCC, and the rules are parsed from that group's
     * first segment. Each passenger type gets one entry per route and one Penalty per category.
     * Whole-journey rules fill the All fields and segment rules the Partial fields, with a later
     * rule overwriting an earlier one. Product orders then append the 24-hour custom rules. Any
     * exception is logged and an empty list returned.
     */
    public List<PenaltyWithSegment> getPenaltyWithSegmentsOther(OrderBizAir orderBizAir, List<OrderSegment> orderSegmentList,
                                                                String type) {
        try {
            List<PenaltyWithSegment> faraRules = new ArrayList<>();
            // Search currency of the product order labels product-side fees, and supplier fees
            // whose own currency is blank.
            String searchCurrency = orderBizAir.getSearchCurrency();
            //根据类型分组取出第一个对象的规则
            Map<String, List<OrderSegment>> productOrderMap;
            // A null rule key makes groupingBy throw, which the catch turns into an empty list.
            if ("ProductOrder".equals(type)) {
                productOrderMap = orderSegmentList.stream().collect(Collectors.groupingBy(OrderSegment::getPenaltyInfoKey));
            } else {
                productOrderMap = orderSegmentList.stream().collect(Collectors.groupingBy(OrderSegment::getSupplierPenaltyInfoKey));
            }
            // The grouping map's iteration order sets the order of routes in the result.
            productOrderMap.forEach((penaltyInfoKey, orderSegmentListByPenaltyInfoKey) -> {
                //处理航程
                StringBuilder concatenatedKeys = new StringBuilder();
                for (OrderSegment orderSegment : orderSegmentListByPenaltyInfoKey) {
                    String key = orderSegment.getDepAirportCode() + "-" + orderSegment.getArrAirportCode();
                    concatenatedKeys.append(key).append(";");
                }
                // The trailing semicolon is removed, so one segment gives AAA-BBB with no
                // separator.
                if (concatenatedKeys.length() > 0) {
                    concatenatedKeys.deleteCharAt(concatenatedKeys.length() - 1);  // 删除最后一个分号
                }
                String key = concatenatedKeys.toString();

                // Rules are taken from the group's first segment only, on the assumption that
                // segments sharing a key share rules.
                List<Penaltys> list;
                if ("ProductOrder".equals(type)) {
                    list = JSONArray.parseArray(orderSegmentListByPenaltyInfoKey.get(0).getPenaltyInfo(), Penaltys.class);
                } else {
                    list = JSONArray.parseArray(orderSegmentListByPenaltyInfoKey.get(0).getSupplierPenaltyInfo(), Penaltys.class);
                }
                //按乘客编码分组
                Map<String, Map<String, List<Penaltys>>> groupedByPassengerAndPenalty = list.stream()
                        .collect(Collectors.groupingBy(
                                Penaltys::getPassengerType,
                                Collectors.groupingBy(Penaltys::getPenaltyCategory)));

                // One PenaltyWithSegment per passenger type per route, so two routes produce two
                // ADT entries.
                groupedByPassengerAndPenalty.forEach((k, v) -> {
                    List<com.pribedor.airytrip.order.basic.Penalty> penaltyList = new ArrayList<>();
                    PenaltyWithSegment penaltyWithSegment = new PenaltyWithSegment();
                    penaltyWithSegment.setPassengerType(k);
                    // One Penalty per category, such as REFUND or CHANGE, combining that
                    // category's rules.
                    v.forEach((x, value) -> {
                        com.pribedor.airytrip.order.basic.Penalty penalty = new com.pribedor.airytrip.order.basic.Penalty();
                        // Statuses become text: T is None, H is the fee plus a currency, F is
                        // Free, and E is a fixed Chinese note referring to the airline's own
                        // rules.
                        for (Penaltys penaltys : value) {

                            String penaltyStatus = penaltys.getPenaltyStatus();
                            String noshowStatus = penaltys.getNoshowStatus();
                            // 全程改区
                            if (penaltys.getRuleType() == 2) {
                                // The Penalty's rule type is set to the category name, and only
                                // from whole-journey rules; a category with only segment rules
                                // leaves it unset.
                                penalty.setRuleType(penaltys.getPenaltyCategory());
                                penalty.setPenaltyType(penaltys.getPenaltyType());
                                penalty.setAllPenaltyStatus(penaltyStatus);
                                penalty.setAllNoshowStatus(noshowStatus);
                                penalty.setAllUnusedNoShowTime(penaltys.getNoshowTime());
                                //起飞前规则处理
                                if ("T".equals(penaltyStatus)) {
                                    penalty.setAllUnusedBeforeDeparture("None");
                                } else if ("H".equals(penaltyStatus)) {

                                    // Product-side fees always use the search currency.
                                    // Supplier-side fees use the rule's own currency when present,
                                    // so a fee of 50 with currency EUR reads 50EUR.
                                    if ("ProductOrder".equals(type)) {
                                        penalty.setAllUnusedBeforeDeparture(penaltys.getPenaltyFee() + searchCurrency);
                                    } else {
                                        penalty.setAllUnusedBeforeDeparture(penaltys.getPenaltyFee() + (StringUtils.isBlank(penaltys.getCurrency()) ? searchCurrency : penaltys.getCurrency()));
                                    }
                                } else if ("F".equals(penaltyStatus)) {
                                    penalty.setAllUnusedBeforeDeparture("Free");
                                } else if ("E".equals(penaltyStatus)) {
                                    penalty.setAllUnusedBeforeDeparture("以航司客规为准");
                                }
                                //起飞后规则处理
                                if ("T".equals(noshowStatus)) {
                                    penalty.setAllUnusedAfterDeparture("None");
                                } else if ("H".equals(noshowStatus)) {
                                    if ("ProductOrder".equals(type)) {
                                        penalty.setAllUnusedAfterDeparture(penaltys.getNoshowFee() + searchCurrency);
                                    } else {
                                        penalty.setAllUnusedAfterDeparture(penaltys.getNoshowFee() + (StringUtils.isBlank(penaltys.getCurrency()) ? searchCurrency : penaltys.getCurrency()));
                                    }
                                } else if ("F".equals(noshowStatus)) {
                                    penalty.setAllUnusedAfterDeparture("Free");
                                } else if ("E".equals(noshowStatus)) {
                                    penalty.setAllUnusedAfterDeparture("以航司客规为准");
                                }
                            }
                            //段改区
                            if (penaltys.getRuleType() == 1) {
                                // Segment-level rules (rule type 1) fill only the Partial fields,
                                // which mirror the whole-journey handling above.
                                penalty.setPartialPenaltyStatus(penaltyStatus);
                                penalty.setPartialNoshowStatus(noshowStatus);
                                penalty.setPartialNoShowTime(penaltys.getNoshowTime());
                                //起飞前规则处理
                                if ("T".equals(penaltyStatus)) {
                                    penalty.setPartialBeforeDeparture("None");
                                } else if ("H".equals(penaltyStatus)) {

                                    if ("ProductOrder".equals(type)) {
                                        penalty.setPartialBeforeDeparture(penaltys.getPenaltyFee() + searchCurrency);
                                    } else {
                                        penalty.setPartialBeforeDeparture(penaltys.getPenaltyFee() + (StringUtils.isBlank(penaltys.getCurrency()) ? searchCurrency : penaltys.getCurrency()));
                                    }
                                } else if ("F".equals(penaltyStatus)) {
                                    penalty.setPartialBeforeDeparture("Free");
                                } else if ("E".equals(penaltyStatus)) {
                                    penalty.setPartialBeforeDeparture("以航司客规为准");
                                }
                                //起飞后规则处理
                                if ("T".equals(noshowStatus)) {
                                    penalty.setPartialAfterDeparture("None");
                                } else if ("H".equals(noshowStatus)) {
                                    if ("ProductOrder".equals(type)) {
                                        penalty.setPartialAfterDeparture(penaltys.getNoshowFee() + searchCurrency);
                                    } else {
                                        penalty.setPartialAfterDeparture(penaltys.getNoshowFee() + (StringUtils.isBlank(penaltys.getCurrency()) ? searchCurrency : penaltys.getCurrency()));
                                    }
                                } else if ("F".equals(noshowStatus)) {
                                    penalty.setPartialAfterDeparture("Free");
                                } else if ("E".equals(noshowStatus)) {
                                    penalty.setPartialAfterDeparture("以航司客规为准");
                                }
                            }
                        }
                        // The same list object is set again on each category pass, so the entry
                        // ends up holding one Penalty per category.
                        penaltyList.add(penalty);
                        penaltyWithSegment.setPenalties(penaltyList);
                    });
                    // The route text is shared by every passenger type of this group.
                    penaltyWithSegment.setSegments(key);
                    faraRules.add(penaltyWithSegment);
                });
            });

            //判断是否有24小时spnr,spnc 规则  退票规则
            List<PenaltiesCustomizeOrder> penaltiesCustomizeOrderList = new ArrayList<>();
            // The 24-hour custom rules are added only for product orders, read from the first
            // segment overall, not per route.
            if ("ProductOrder".equals(type)) {
                String penaltyInfoTwentyFourFree = orderSegmentList.get(0).getPenaltyInfoTwentyFourFree();
                if (StringUtils.isNotBlank(penaltyInfoTwentyFourFree)) {
                    penaltiesCustomizeOrderList = JSONArray.parseArray(penaltyInfoTwentyFourFree, PenaltiesCustomizeOrder.class);
                }
                // A blank or empty rule text adds nothing, leaving only the regular rules.
                if (CollectionUtil.isNotEmpty(penaltiesCustomizeOrderList)) {
                    // Custom rules are grouped by passenger type and appended to every route entry
                    // of a matching type.
                    Map<String, List<PenaltiesCustomizeOrder>> listMap = penaltiesCustomizeOrderList.stream().collect(Collectors.groupingBy(PenaltiesCustomizeOrder::getPassengerType));
                    //放入规则--- 处理其他乘客类型的数据
                    log.info("getPenaltyWithSegmentsOther方法,listMap:{}", JSON.toJSONString(listMap));
                    //这个是获取到需要展示的规则，24小时内spnr、spnc的取消、改签条件
                    for (PenaltyWithSegment faraRule : faraRules) {
                        String passengerType = faraRule.getPassengerType();
                        List<com.pribedor.airytrip.order.basic.Penalty> penalties = faraRule.getPenalties();
                        // Types with no custom rules keep only their regular penalties.
                        if (listMap.containsKey(passengerType)) {
                            List<PenaltiesCustomizeOrder> penaltiesCustomizeOrders = listMap.get(passengerType);
                            //首条为改签时倒序
                            if (!penaltiesCustomizeOrders.isEmpty() && "CHANGE".equalsIgnoreCase(penaltiesCustomizeOrders.get(0).getPenaltyCategory())) {
                                // When the first custom rule is CHANGE, the list is reversed in
                                // place, so a CHANGE, REFUND pair becomes REFUND, CHANGE and the
                                // refund rule is shown first. Because this reverses the shared
                                // grouped list, a second route of the same type flips it back.
                                Collections.reverse(penaltiesCustomizeOrders);
                            }
                            // Each custom rule becomes one extra Penalty with all four display
                            // fields set to the same text.
                            for (PenaltiesCustomizeOrder penaltiesCustomizeOrder : penaltiesCustomizeOrders) {
                                com.pribedor.airytrip.order.basic.Penalty penalty = new com.pribedor.airytrip.order.basic.Penalty();
                                String penaltyCategory = penaltiesCustomizeOrder.getPenaltyCategory();
                                if ("CHANGE".equalsIgnoreCase(penaltyCategory)) {
                                    // The rule type label is a literal with three spaces between
                                    // words, and display code receives it as is.
                                    penalty.setRuleType("24   HOUR   CHANGE");
                                    if ("T".equalsIgnoreCase(penaltiesCustomizeOrder.getPenaltyStatus())) {
                                        //不允许改签
                                        penalty.setAllUnusedAfterDeparture("Change not permitted");
                                        penalty.setAllUnusedBeforeDeparture("Change not permitted");
                                        penalty.setPartialAfterDeparture("Change not permitted");
                                        penalty.setPartialBeforeDeparture("Change not permitted");
                                    } else if ("H".equalsIgnoreCase(penaltiesCustomizeOrder.getPenaltyStatus())) {
                                        //收费
                                        penalty.setAllUnusedAfterDeparture(penaltiesCustomizeOrder.getPenaltyFee().toPlainString() + searchCurrency);
                                        // H shows the plain-text fee plus search currency, so
                                        // 50.00 becomes 50.00 followed by the currency code.
                                        penalty.setAllUnusedBeforeDeparture(penaltiesCustomizeOrder.getPenaltyFee().toPlainString() + searchCurrency);
                                        penalty.setPartialAfterDeparture(penaltiesCustomizeOrder.getPenaltyFee().toPlainString() + searchCurrency);
                                        penalty.setPartialBeforeDeparture(penaltiesCustomizeOrder.getPenaltyFee().toPlainString() + searchCurrency);
                                    } else if ("F".equalsIgnoreCase(penaltiesCustomizeOrder.getPenaltyStatus())) {
                                        //免费
                                        penalty.setAllUnusedAfterDeparture(0 + searchCurrency);
                                        // F shows zero followed by the search currency, for
                                        // example 0USD, instead of the word Free used by regular
                                        // rules.
                                        penalty.setAllUnusedBeforeDeparture(0 + searchCurrency);
                                        penalty.setPartialAfterDeparture(0 + searchCurrency);
                                        penalty.setPartialBeforeDeparture(0 + searchCurrency);
                                    }
                                } else if ("REFUND".equalsIgnoreCase(penaltyCategory)) {
                                    // Refund rules are labeled the same way as change rules; T
                                    // shows a not-permitted message, and any other status leaves
                                    // the fields unset.
                                    penalty.setRuleType("24   HOUR   REFUND");
                                    if ("T".equalsIgnoreCase(penaltiesCustomizeOrder.getPenaltyStatus())) {
                                        //不允许退款
                                        penalty.setAllUnusedAfterDeparture("Cancellation not permitted");
                                        penalty.setAllUnusedBeforeDeparture("Cancellation not permitted");
                                        penalty.setPartialAfterDeparture("Cancellation not permitted");
                                        penalty.setPartialBeforeDeparture("Cancellation not permitted");
                                    } else if ("H".equalsIgnoreCase(penaltiesCustomizeOrder.getPenaltyStatus())) {
                                        //收费
                                        penalty.setAllUnusedAfterDeparture(penaltiesCustomizeOrder.getPenaltyFee().toPlainString() + searchCurrency);
                                        penalty.setAllUnusedBeforeDeparture(penaltiesCustomizeOrder.getPenaltyFee().toPlainString() + searchCurrency);
                                        penalty.setPartialAfterDeparture(penaltiesCustomizeOrder.getPenaltyFee().toPlainString() + searchCurrency);
                                        penalty.setPartialBeforeDeparture(penaltiesCustomizeOrder.getPenaltyFee().toPlainString() + searchCurrency);
                                    } else if ("F".equalsIgnoreCase(penaltiesCustomizeOrder.getPenaltyStatus())) {
                                        //免费
                                        penalty.setAllUnusedAfterDeparture(0 + searchCurrency);
                                        penalty.setAllUnusedBeforeDeparture(0 + searchCurrency);
                                        penalty.setPartialAfterDeparture(0 + searchCurrency);
                                        penalty.setPartialBeforeDeparture(0 + searchCurrency);
                                    }
                                }
                                // Appended to the entry's existing penalty list, after the regular
                                // category rules.
                                penalties.add(penalty);
                            }
                        }
                    }
                }
            }

            return faraRules;

        } catch (Exception e) {
            // Any failure, including malformed JSON or a null key, is logged and yields an empty
            // list, which autoRefund then stores as an empty JSON array.
            log.error("getPenaltyWithSegments error result:", e);
            return Lists.newArrayList();
        }
    }

    /**
     * Formats a baggage rule map for the supplier ticket details. WEIGHTING gives weight then
     * piece, such as 23KG (1P). PIECE gives piece times weight, such as 2 x 23 KG. Any other or
     * missing way gives an empty string.
     */
    private static String getBaggageDetailInfo(Map<String, String> baggageDetailMap) {
        String way = baggageDetailMap.get("way");
        String baggageDetail = "";
        if (org.apache.commons.lang.StringUtils.equals("WEIGHTING", way)) {
            String pieceValue = baggageDetailMap.get("piece");
            baggageDetail = baggageDetailMap.get("weight") + "KG (" + pieceValue + "P)";
        } else if (org.apache.commons.lang.StringUtils.equals("PIECE", way)) {
            // Missing piece or weight values appear as the text null in the result, since string
            // concatenation prints null.
            String pieceValue = baggageDetailMap.get("piece");
            String weightValue = baggageDetailMap.get("weight");
            baggageDetail = pieceValue + " x " + weightValue + " KG";
        }
        // The result is stored under the Checked_baggage key of the baggage ticket's service
        // details.
        return baggageDetail;
    }

    /**
     * 转换为供应商退票类型，24 小时无忧退在生单 22 小时内为 3，否则为 1
     */
    public Integer getRefundTypeToSupplier(Integer refundType, long seconds) {
        // Types 1 and 2 are passed through unchanged, and any type other than 1, 2 or 6 gives
        // null. refundType must be non-null because it is unboxed in the comparisons. seconds is
        // the time since the product order was created.
        if (refundType == 1) {
            return 1;
        } else if (refundType == 2) {
            return 2;
        } else if (refundType == 6) {
            // Example: a type-6 refund at 90000 seconds exceeds 79200 and is sent as 1; at 36000
            // seconds it is sent as 3.
            int maxSeconds = 79200;
            if (seconds <= maxSeconds) {
                return 3;
            } else {
                return 1;
            }
        }
        // autoRefund passes this result straight into the provider request, so unknown types reach
        // the provider with no refund type.
        return null;
    }
}
