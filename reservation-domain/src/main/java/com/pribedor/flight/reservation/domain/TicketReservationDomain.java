/*
 * Moves a flight order through cancellation, ticket issuing and ticket fill-back, and builds its
 * detail view. Orders are stored as a general row, product rows keyed by bizNo and supplier rows
 * keyed by bizSupplierNo, each with its own OrderStatusEnum code, plus one ticket row per
 * passenger and segment. issue screens for duplicate bookings and interception policies, sends
 * ticket requests and sets ISSUING. getTicketInfo, both notifyTicket variants and the szjz methods
 * then match supplier passengers to stored ones and write ticket numbers and PNRs. getDetail
 * builds PackageTicketOrder objects, using findTransferInfo, collectCCap and getLocalDateTimeByMap
 * for layovers.
 */
package com.pribedor.flight.reservation.domain;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.ancillary.AncillaryDomain;
import com.pribedor.flight.reservation.domain.ancillary.GordianBaggageService;
import com.pribedor.flight.reservation.domain.ancillary.GordianService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.factory.InsuranceProductFactory;
import com.pribedor.flight.reservation.domain.producer.producer.CommonProducer;
import com.pribedor.flight.reservation.domain.producer.producer.EmailProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightTransferService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderHistoryLogService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderScheduleChangeSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderScheduleChangeService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.domain.util.ListHashUtil;
import com.pribedor.flight.reservation.domain.waylay.IIssueConfigService;
import com.pribedor.flight.reservation.domain.waylay.filter.IssueConfigFilter;
import com.pribedor.flight.reservation.domain.waylay.filter.IssueContext;
import com.pribedor.flight.reservation.entity.IssueConfig;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderFlightTransfer;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderHistoryLog;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderScheduleChange;
import com.pribedor.flight.reservation.entity.OrderScheduleChangeSegment;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.basic.BaggageCheckThrough;
import com.pribedor.flight.reservation.model.basic.Contact;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import com.pribedor.flight.reservation.model.basic.PriceInfo;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.PassengerTypeEnum;
import com.pribedor.flight.reservation.model.enums.PriceCategoryEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.enums.ScheduleChangeOrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.TicketResultEnum;
import com.pribedor.flight.reservation.model.gh.TicketNewNumber;
import com.pribedor.flight.reservation.model.gh.TicketNumber;
import com.pribedor.flight.reservation.model.gh.TicketNumberInfo;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateNewRequest;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateRequest;
import com.pribedor.flight.reservation.model.req.AncillaryOrderReq;
import com.pribedor.flight.reservation.model.req.CancelInfo;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.model.resp.ScheduleChangeOrderNoResp;
import com.pribedor.flight.reservation.model.ticket.OdVo;
import com.pribedor.infra.client.ccap.Ccap;
import com.pribedor.infra.client.ccap.CcapSearchClient;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;
import com.pribedor.payment.enums.PaymentStatus;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderInfoResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResultRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.TicketResultResponse;
import com.pribedor.provider.aggregator.model.enums.ProviderEnum;
import com.pribedor.provider.aggregator.model.gloryholiday.GHPnrinfo;
import com.pribedor.provider.aggregator.model.gloryholiday.GHTicketNoItem;
import com.pribedor.provider.aggregator.model.gloryholiday.UpstreamInfo;
import com.pribedor.provider.aggregator.model.justgo.JustGoTicketNumberInfo;
import com.pribedor.provider.aggregator.service.FlightOrderService;
import com.pribedor.provider.aggregator.service.FlightTicketService;
import com.pribedor.quotation.model.response.CrossDayDetail;
import com.pribedor.quotation.model.response.Transfer;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * Registered as a Spring bean, so all callers share one instance. Apart from injected
 * collaborators, the only state it holds is bindOrderStatus, filled once at startup. The public
 * methods read and write the order tables through the injected MyBatis-Plus services and reach
 * suppliers through the Dubbo references.
 */
@Service
public class TicketReservationDomain {

    private static final Logger log = LoggerFactory.getLogger(TicketReservationDomain.class);
    /**
     * Framework logger used only by LogUtil.traceLog in the two notifyTicket methods, to record
     * the raw supplier notification under the Supplier_Flight_Issued_RQ tag; all other logging
     * goes through log.
     */
    protected final CommonLogger commonLogger = CommonLoggerFactory.getLogger(getClass());

    /**
     * With check = false, Dubbo skips its startup availability check, so this bean can start
     * without a live provider. ticket in issue and ticketResult in getTicketInfo go through this
     * reference.
     */
    @DubboReference(version = "1.0.0", check = false)
    private FlightTicketService flightTicketService;

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    /**
     * Serves the supplier-order reads and writes in issue, getDetail and both notifyTicket
     * methods, and the final status writes in the two szjz methods.
     */
    @Autowired
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;

    @Autowired
    private IOrderFlightService iOrderFlightService;

    @Autowired
    private IOrderTicketService iOrderTicketService;

    @Autowired
    private IOrderTicketPriceService iOrderTicketPriceService;

    @Autowired
    private IOrderSegmentService iOrderSegmentService;

    @Autowired
    private IOrderContactService iOrderContactService;

    @Autowired
    private IOrderPassengerService iOrderPassengerService;

    @Autowired
    private AncillaryDomain ancillaryDomain;

    @Autowired
    private IOrderFlightTransferService iOrderFlightTransferService;

    /**
     * Sends delayed messages. issue queues SZJZ_ORDER_INFO for the JUST_GO provider codes, and
     * szjzTicketInfo queues GH_Ticket_Issued_Circle once a supplier order is marked ISSUED.
     */
    @Autowired
    private CommonProducer<String> commonProducer;

    /**
     * issue calls this when a supplier rejects the ticket request, passing the order number and
     * that supplier's order number.
     */
    @Autowired
    private OrderPaySuccessDingNoticeDomain orderPaySuccessDingNoticeDomain;

    /**
     * Source of the interception policies that issue checks before each supplier ticket request.
     */
    @Autowired
    private IIssueConfigService issueConfigService;

    /**
     * Stores the before and after ticket values when the second notifyTicket receives ticket data
     * for a product order that is already ISSUED.
     */
    @Autowired
    private IOrderHistoryLogService orderHistoryLogService;

    /**
     * Layout for segment times and the order time in getDetail. findTransferInfo parses segment
     * time strings back with this same formatter, so the writer and the reader must keep one
     * layout.
     */
    private static final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Compact minute-precision layout used only for the departure and arrival times of flights in
     * the changed itinerary.
     */
    private static final DateTimeFormatter fmtDate = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    /**
     * Date-only layout used for passenger birthdays in getDetail.
     */
    private static final DateTimeFormatter dayfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Dubbo reference whose getOrder both szjz methods call to fetch the supplier's order with its
     * passengers and ticket data.
     */
    @DubboReference(version = "1.0.0", check = false)
    private FlightOrderService flightOrderService;

    /**
     * Same service type as iOrderBizAirSupplierService. The szjz methods read the supplier row
     * through this field and write its status through the other one.
     */
    @Autowired
    private IOrderBizAirSupplierService orderBizAirSupplierService;

    @Autowired
    private EmailProducer emailProducer;

    /**
     * The first notifyTicket queries this for paid, not logically deleted insurance orders of one
     * provider, whose purchase follows ticketing.
     */
    @Autowired
    MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;

    /**
     * Resolves an insurance product handler by provider name. The first notifyTicket asks it to
     * purchase the policy for the order.
     */
    @Autowired
    private InsuranceProductFactory insuranceProductFactory;

    @Autowired
    private GordianService gordianService;

    @Autowired
    private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;

    @Autowired
    private GordianBaggageService gordianBaggageService;

    /**
     * Robot message sender. issue uses it to report blocked duplicate bookings and policy
     * interceptions, and catches and logs any send failure so that the block still takes effect.
     */
    @DubboReference(version = "1.0.0", check = false)
    private DingDingService dingDingService;

    /**
     * 需要绑定订单的状态
     */
    private ArrayList<Integer> bindOrderStatus = new ArrayList<>(4);

    /**
     * Runs once after injection, before the bean serves calls, so issue always sees the list
     * filled. After that the list is only read.
     */
    @PostConstruct
    private void initBindTicketStatus() {
        // Product-order codes for ISSUING, ISSUANCE_FAILURE and ISSUED. An existing product order
        // in any of these states with the same passenger-and-segment hash blocks a new issue.
        bindOrderStatus.add(OrderStatusEnum.ISSUING.getProductOrderCode());
        bindOrderStatus.add(OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode());
        bindOrderStatus.add(OrderStatusEnum.ISSUED.getProductOrderCode());
        log.info("initBindTicketStatus :{}", JSON.toJSONString(bindOrderStatus));
    }

    /**
     * Spring injects every IssueConfigFilter bean in the context. issue keeps a policy only if all
     * of them accept it.
     */
    @Autowired
    private List<IssueConfigFilter> issueConfigFilters;

    /**
     * Used only by szjzTicketInfoRefresh, which sends GH_Ticket_Issued_Circle at once instead of
     * with a delay.
     */
    @Autowired
    private RocketMQTemplate rocketMQTemplate;

    @Autowired
    private IOrderScheduleChangeSegmentService iOrderScheduleChangeSegmentService;

    @Autowired
    private IOrderScheduleChangeService iOrderScheduleChangeService;

    /**
     * Looks up airport data, including the time zone id, for collectCCap.
     */
    @Autowired
    private CcapSearchClient ccapSearchClient;

    /**
     * 辅营订单状态变更的Topic
     */
    private static final String AncillaryTopic = "Topic_Alter_Status";

    /**
     * 订单取消
     *
     * @return 取消结果
     */
    public ReservationResult cancel(CancelInfo cancelInfo) {
        // The order number is the only value read from cancelInfo. A missing general order ends
        // the call with ORDER_NOT_FOUND before any write.
        OrderGeneral one = iOrderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, cancelInfo.getOrderNo()).one();
        if (ObjectUtils.isEmpty(one)) {
            log.error("不存在该笔订单， 订单号：{}", cancelInfo.getOrderNo());
            return ReservationResult.error(ReservationResultEnum.ORDER_NOT_FOUND);
        }
        // Only five states can be cancelled: INITIALIZED, CREATING, CREATED_FAILED,
        // CREATED_SUCCESSFULLY and PAYMENT_FAILED. Any other state, for example ISSUING or ISSUED,
        // returns ORDER_CANCEL_FAILED and leaves every row unchanged.
        if (OrderStatusEnum.INITIALIZED.getGeneralOrderCode() != one.getOrderStatus() &&
                OrderStatusEnum.CREATING.getGeneralOrderCode() != one.getOrderStatus() &&
                OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode() != one.getOrderStatus() &&
                OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode() != one.getOrderStatus() &&
                OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode() != one.getOrderStatus()) {
            log.error("该笔订单：{}的状态是：{}, 不能取消", cancelInfo.getOrderNo(), one.getOrderStatus());
            return ReservationResult.error(ReservationResultEnum.ORDER_CANCEL_FAILED);
        }
        //修改主订单状态为已取消
        iOrderGeneralService.update(new LambdaUpdateWrapper<OrderGeneral>()
                .set(OrderGeneral::getOrderStatus, OrderStatusEnum.CANCELED.getGeneralOrderCode())
                .eq(OrderGeneral::getOrderNo, cancelInfo.getOrderNo()));
        //修改品类订单状态为已取消
        iOrderBizAirService.update(new LambdaUpdateWrapper<OrderBizAir>()
                .set(OrderBizAir::getOrderStatus, OrderStatusEnum.CANCELED.getProductOrderCode())
                .eq(OrderBizAir::getOrderNo, cancelInfo.getOrderNo()));
        // Both updates above match by order number, so every product row of the order becomes
        // CANCELED while supplier rows keep their status. The ancillary orders are then moved to
        // CANCELED as a non-after-sale change stamped with the current time.
        AncillaryOrderReq ancillaryOrderReq = new AncillaryOrderReq();
        ancillaryOrderReq.setOrderNo(cancelInfo.getOrderNo());
        ancillaryOrderReq.setAfterSale(false);
        ancillaryOrderReq.setStatus(OrderStatusEnum.CANCELED);
        ancillaryOrderReq.setStatusAlterTime(LocalDateTime.now());
        log.info("订单取消辅营:{}", JSON.toJSONString(ancillaryOrderReq));
        // Runs after the status updates, so the general and product rows are already CANCELED when
        // the ancillary change is made. The call's return value is not read, and success is
        // returned afterwards.
        ancillaryDomain.alterAncillaryOrderStatus(ancillaryOrderReq);
        return ReservationResult.success();
    }

    /**
     * 航班出票
     *
     * @param bizNo    品类订单号
     * @param paymentStatus 支付状态
     * @return 航班出票结果
     */
    public ReservationResult issue(String bizNo, PaymentStatus paymentStatus) {
        //根据biz_no查询该笔订单是否存在 存在才出票
        OrderBizAir orderBizAir = iOrderBizAirService.getByBizNo(bizNo);
        // A missing product order returns ORDER_NOT_FOUND before any supplier is contacted.
        if (ObjectUtils.isEmpty(orderBizAir)) {
            log.warn("不存在该笔订单, 订单号：{}", bizNo);
            return ReservationResult.error(ReservationResultEnum.ORDER_NOT_FOUND);
        }
        //查询票务信息
        List<OrderTicket> tickets = iOrderTicketService.getTicketByBizNo(bizNo);
        // The ticket rows are only checked for existence here. An order without them returns
        // TICKET_NOT_FOUND.
        if (CollectionUtils.isEmpty(tickets)) {
            return ReservationResult.error(ReservationResultEnum.TICKET_NOT_FOUND);
        }
        // 是否成功发出过出票请求，如果有一家成功发出请求就认为整单下发成功
        boolean flag = false;
        // Supplier orders are fetched by order number, not by bizNo, so every supplier row of the
        // whole order is processed. If there are none, the call ends with error code 13001.
        List<OrderBizAirSupplier> orderBizAirSupplierList = iOrderBizAirSupplierService.list(new LambdaQueryWrapper<OrderBizAirSupplier>().eq(OrderBizAirSupplier::getOrderNo, orderBizAir.getOrderNo()));
        if (CollectionUtils.isEmpty(orderBizAirSupplierList)) {
            return ReservationResult.error(13001, "orderBizAirSupplierList is empty");
        }

        // Supplies the trace id, the cid, market, brand and meta sent upstream, and the cid
        // matched against the policies.
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderBizAir.getOrderNo()));
        // Joins the product order to its segments and passengers, giving one row per segment and
        // passenger pair. For two passengers on three segments that is six rows. Each row carries
        // the route, flight number and departure time together with the passenger's name, gender
        // and birthday.
        List<OdVo> odVoList = iOrderBizAirService.selectJoinList(OdVo.class, new MPJLambdaWrapper<OrderBizAir>()
                .selectAs(OrderSegment::getDepAirportCode, OdVo::getDepAirport)
                .selectAs(OrderSegment::getArrAirportCode, OdVo::getArrAirport)
                .selectAs(OrderSegment::getFlightNo, OdVo::getFlightNo)
                .selectAs(OrderSegment::getDepDateTime, OdVo::getDepTime)
                .selectAs(OrderPassenger::getFirstName, OdVo::getFirstName)
                .selectAs(OrderPassenger::getLastName, OdVo::getLastName)
                .selectAs(OrderPassenger::getPassengerGender, OdVo::getGender)
                .selectAs(OrderPassenger::getBirthday, OdVo::getBirthday)
                .innerJoin(OrderSegment.class, OrderSegment::getOrderNo, OrderBizAir::getOrderNo)
                .innerJoin(OrderPassenger.class, OrderPassenger::getOrderNo, OrderBizAir::getOrderNo)
                .eq(OrderBizAir::getBizNo, orderBizAir.getBizNo()));
        // The hash of those rows identifies the booked itinerary together with its travellers. It
        // is the value stored in odHash once a ticket request goes out.
        String sha256HashOd = ListHashUtil.getSHA256HashOd(odVoList);
        // Any product order already in ISSUING, ISSUANCE_FAILURE or ISSUED with the same hash
        // counts as a duplicate. odHash is written only after a request is accepted, so calling
        // issue again for an order that already reached ISSUING finds its own row and is blocked
        // too.
        List<OrderBizAir> mustBeBind = iOrderBizAirService.lambdaQuery()
                .eq(OrderBizAir::getOdHash, sha256HashOd)
                .in(OrderBizAir::getOrderStatus, bindOrderStatus).list();
        // A duplicate stops the whole order: no supplier is asked to ticket and nothing is
        // written. The robot message names the first matching order.
        if (CollectionUtils.isNotEmpty(mustBeBind)) {
            log.info("进入出票拦截，orderNo:{},odHash:{}", orderGeneral.getOrderNo(), sha256HashOd);
            // b stays false if sendMessage throws, so the finally log shows whether the notice
            // went out. A send failure never changes the ISSUED_BIND result.
            boolean b=false;
            try {
                 b = dingDingService.sendMessage(RobotType.EMAIL, "订单: " + orderGeneral.getOrderNo() + "重复预定，与订单" + mustBeBind.get(0).getOrderNo() + "预定信息一致，已拦截出票，请客服同学核实出票。");
            }catch (Exception e){
                log.error("出票拦截通知失败 to dingding error orderNo：{} ",orderGeneral.getOrderNo(),e);
            }finally {
                log.info("出票拦截finally 支付成功不出票 to dingding res orderNo：{} ,result:{}",orderGeneral.getOrderNo(),b);
            }
            return ReservationResult.error(ReservationResultEnum.ISSUED_BIND);
        }

        String orderNo = orderBizAir.getOrderNo();
        // One UpstreamInfo, carrying the general order's cid, market, brand and meta, is shared by
        // every supplier request in the loop.
        UpstreamInfo upstreamInfo = new UpstreamInfo();
        upstreamInfo.setCid(orderGeneral.getCid());
        upstreamInfo.setMarket(orderGeneral.getMarket());
        upstreamInfo.setBrand(orderGeneral.getBrand());
        upstreamInfo.setMeta(orderGeneral.getMeta());
        // A single timestamp serves the policy expiry check, the filter context and the issuing
        // time written to accepted supplier rows, so all three agree within one call.
        LocalDateTime now = LocalDateTime.now();
        DayOfWeek dayOfWeek = now.getDayOfWeek();
        LocalTime localTimeNow = now.toLocalTime();

        // The flights of the whole order are loaded once and given to every supplier's filter
        // context.
        List<OrderFlight> orderFlights = iOrderFlightService.lambdaQuery().eq(OrderFlight::getOrderNo, orderNo).list();

        //出票拦截
        for (OrderBizAirSupplier orderBizAirSupplier : orderBizAirSupplierList) {
            // A policy is active when it has not expired and its valid flag is 1. Its JSON cid
            // array must contain the order's cid or the wildcard "*", and its provider array must
            // contain this supplier or "*". For example, a policy with cid ["*"] and provider
            // ["X"] applies to every channel but only to supplier X.
            List<IssueConfig> issueConfigs = issueConfigService.lambdaQuery().gt(IssueConfig::getExpiredTime, now)
                    .eq(IssueConfig::getValidFlag, 1)
                    .and(wrapper -> wrapper.apply("json_contains(cid,json_array({0})) OR json_contains(cid,json_array({1}))", orderGeneral.getCid(), "*"))
                    .and(wrapper -> wrapper.apply("json_contains(provider,json_array({0})) OR json_contains(provider,json_array({1}))", orderBizAirSupplier.getSupplier(), "*"))
                    .list();

            // Only this supplier order's segments, in id order, go into the context, while the
            // flights cover the whole order.
            List<OrderSegment> orderSegments = iOrderSegmentService.lambdaQuery()
                    .eq(OrderSegment::getBizSupplierNo, orderBizAirSupplier.getBizSupplierNo())
                    .orderByAsc(OrderSegment::getId).list();

            // Holds everything the filters compare against. One context is built per supplier
            // order.
            IssueContext issueContext = new IssueContext();
            issueContext.setSupplierBizNo(orderBizAirSupplier.getBizSupplierNo())
                    .setNow(now)
                    .setLocalTimeNow(localTimeNow)
                    .setDayOfWeek(dayOfWeek)
                    .setOrderFlights(orderFlights)
                    .setOrderSegments(orderSegments);
            //policies命中，则被拦截
            issueConfigs = issueConfigs.parallelStream()
                    .filter(issueConfig -> issueConfigFilters.stream().allMatch(issueConfigFilter -> {
                        try {
                            return issueConfigFilter.filter(issueConfig, issueContext);
                        } catch (Exception e) {
                            log.error("出票政策拦截 error policy:{}", JSON.toJSONString(issueConfig), e);
                            return false;
                        }
                    })).collect(Collectors.toList());

            // A surviving policy intercepts this supplier only. It gets no request, its status
            // stays as it was, and the loop moves on, so other suppliers of the same order can
            // still be ticketed. The message quotes the first surviving policy's id.
            if (CollectionUtils.isNotEmpty(issueConfigs)) {
                log.info("出票政策拦截 supplierBizNo:{}", orderBizAirSupplier.getBizSupplierNo());
                boolean b=false;
                try {
                    b = dingDingService.sendMessage(RobotType.ORDER_NOTICE,
                            String.format("供应订单:%s，自动拦截出票。 出票拦截政策id:%s,请核实。", orderBizAirSupplier.getBizSupplierNo(), issueConfigs.get(0).getPolicyId()));
                }catch (Exception e){
                    log.error("出票政策拦截通知失败 to dingding error supplierBizNo：{} ",orderBizAirSupplier.getBizSupplierNo(),e);
                }finally {
                    log.info("出票政策拦截 finally 支付成功不出票 to dingding res supplierBizNo：{} ,result:{}",orderBizAirSupplier.getBizSupplierNo(),b);
                }
                // continue also skips the delayed query below, so an intercepted JUST_GO supplier
                // order gets no SZJZ_ORDER_INFO message.
                continue;
            }
            //向供应商发出出票请求
            TicketRequest ticketRequest = new TicketRequest();
            // This random id is replaced a few lines down by the booking session id, which is the
            // value actually sent.
            ticketRequest.setSessionId(UUID.randomUUID().toString());
            // The supplier's own order number goes into orderNo and our bizSupplierNo into
            // platformOrderNo. The payment currency and price are the supplier order's amounts.
            ticketRequest.setOrderNo(orderBizAirSupplier.getSupplierOrderNo());
            ticketRequest.setPlatformOrderNo(orderBizAirSupplier.getBizSupplierNo());
            ticketRequest.setPayCurrency(orderBizAirSupplier.getOrderCurrency());
            ticketRequest.setPayPrice(orderBizAirSupplier.getOrderPrice());
            ticketRequest.setProvideCode(orderBizAirSupplier.getSupplier());
            ticketRequest.setUpstreamInfo(upstreamInfo);
            // Sets the general order's trace id in the thread's product context before the remote
            // call, so the request is tied to that trace.
            ProductContextHolder.getProductContext().setTraceId(orderGeneral.getTraceId());
            //SessionId 和 预定一致
            ticketRequest.setSessionId(orderBizAirSupplier.getOrderSessionId());
            log.info("调用出票接口请求信息：{}", JSON.toJSONString(ticketRequest));
            ProviderResult<TicketResult> ticketResponse = flightTicketService.ticket(ticketRequest);
            log.info("调用出票接口响应信息 supplierBizNo:{},result{}", ticketRequest.getPlatformOrderNo(), JSON.toJSONString(ticketResponse));
            // A rejected request leaves flag and the supplier row unchanged, and hands the case to
            // the paid-order notice job.
            if (ticketResponse.isFailure()) {
                //出票请求失败 钉钉通知
                log.info("发送出票失败钉钉通知, orderBizAirSupplier is {}", JSON.toJSONString(orderBizAirSupplier));
                orderPaySuccessDingNoticeDomain.orderTicketJobTask(orderBizAir.getOrderNo(), orderBizAirSupplier.getSupplierOrderNo());
            } else {
                // One accepted supplier is enough to count the whole order as sent. Only an
                // accepted request moves its supplier order to ISSUING with this call's timestamp.
                flag = true;
                //出票中
                iOrderBizAirSupplierService.update(new LambdaUpdateWrapper<OrderBizAirSupplier>()
                        .set(OrderBizAirSupplier::getOrderStatus, OrderStatusEnum.ISSUING.getSupplierOrderCode())
                        .set(OrderBizAirSupplier::getIssuingTime, now)
                        .eq(OrderBizAirSupplier::getBizSupplierNo, orderBizAirSupplier.getBizSupplierNo()));
            }
            // For either JUST_GO provider code, a delayed SZJZ_ORDER_INFO message is sent, keyed
            // by bizSupplierNo, the same key szjzTicketInfo takes. It goes out whether the request
            // above succeeded or failed, with the arguments 3000 and 9 passed through as they are.
            if (StringUtils.equals(orderBizAirSupplier.getSupplier(), ProviderEnum.JUST_GO.getProviderCode()) ||
                    StringUtils.equals(orderBizAirSupplier.getSupplier(), ProviderEnum.JUST_GO_LCC.getProviderCode())) {
                log.info("SZJZ_ORDER_INFO 查询出票信息:{},delay:{}", orderBizAirSupplier.getBizSupplierNo(), 9);
                commonProducer.sendMessageDelay("SZJZ_ORDER_INFO", orderBizAirSupplier.getBizSupplierNo(), 3000, 9);
            }
        }

        // The parent rows move to ISSUING only when at least one supplier accepted. Example: with
        // two supplier orders where one is intercepted and one accepted, the general and product
        // rows become ISSUING, the accepted supplier row becomes ISSUING, the intercepted one is
        // unchanged, and the call returns success.
        if (flag) {
            //主订单和产品订单状态改为 出票中
            iOrderGeneralService.update(new LambdaUpdateWrapper<OrderGeneral>()
                    .set(OrderGeneral::getOrderStatus, OrderStatusEnum.ISSUING.getGeneralOrderCode())
                    .eq(OrderGeneral::getOrderNo, orderBizAir.getOrderNo()));
            // Storing odHash here is what lets the duplicate check above catch later orders with
            // identical rows.
            iOrderBizAirService.update(new LambdaUpdateWrapper<OrderBizAir>()
                    .set(OrderBizAir::getOrderStatus, OrderStatusEnum.ISSUING.getProductOrderCode())
                    .set(OrderBizAir::getOdHash, sha256HashOd)
                    .eq(OrderBizAir::getBizNo, bizNo));
        }
        // TICKETING_FAILED means no supplier accepted, whether each was intercepted or rejected.
        return flag ? ReservationResult.success() : ReservationResult.error(ReservationResultEnum.TICKETING_FAILED);
    }

    /**
     * 根据订单号获取票务信息
     *
     * @param orderNo 订单号
     */
    @Transactional
    public void getTicketInfo(String orderNo) {
        // Suppliers are polled only while a product order of this order is ISSUING; otherwise
        // nothing is queried or written.
        List<OrderBizAir> ticketingOrder = iOrderBizAirService.lambdaQuery().eq(OrderBizAir::getOrderNo, orderNo)
                .eq(OrderBizAir::getOrderStatus, OrderStatusEnum.ISSUING.getProductOrderCode()).list();

        if (CollectionUtils.isEmpty(ticketingOrder)) {
            return;
        }
        // Loads the ticket rows of the ISSUING product orders of this order, one row per passenger
        // and segment of each supplier order.
        List<OrderTicket> orderTickets = iOrderTicketService.selectJoinList(OrderTicket.class, new MPJLambdaWrapper<OrderTicket>()
                .selectAll(OrderTicket.class)
                .leftJoin(OrderBizAir.class, OrderBizAir::getBizNo, OrderTicket::getBizNo)
                .eq(OrderBizAir::getOrderNo, orderNo)
                .eq(OrderBizAir::getOrderStatus, OrderStatusEnum.ISSUING.getProductOrderCode())
        );

        // Grouping by supplier order number means each supplier order is queried once. Its first
        // ticket row supplies the provider code, the supplier order number and the bizNo used
        // below.
        Map<String, List<OrderTicket>> supplierMap = orderTickets.stream().collect(Collectors.groupingBy(OrderTicket::getSupplierOrderNo));
        // Inside this forEach, a return skips only the current supplier order.
        supplierMap.forEach((key, oneSupplierOrderTickets) -> {
            log.info("出票信息查询 supplierOrderNo:{},oneSupplierOrderTickets:{}", key, JSON.toJSONString(oneSupplierOrderTickets));
            OrderTicket orderTicket = oneSupplierOrderTickets.get(0);
            TicketResultRequest ticketResultRequest = new TicketResultRequest()
                    .setProvideCode(orderTicket.getSupplier())
                    .setOrderNo(orderTicket.getSupplierOrderNo());
            log.info("出票信息查询 ticketResultRequest:{}", JSON.toJSONString(ticketResultRequest));
            ProviderResult<TicketResultResponse> ticketResultResponseProviderResult = flightTicketService.ticketResult(ticketResultRequest);
            log.info("出票信息查询 ticketResultResponseProviderResult:{}", JSON.toJSONString(ticketResultResponseProviderResult));

            TicketResultResponse businessObject = ticketResultResponseProviderResult.getBusinessObject();
            // A result without a body leaves that supplier order's tickets untouched.
            if (businessObject == null) {
                log.info("出票信息查询 businessObject is null supplierOrderNo:{}", key);
                return;
            }
            List<GHTicketNoItem> ticketNoItems = businessObject.getTicketNoItems();
            for (GHTicketNoItem ticketNoItem : ticketNoItems) {
                String flightNumber = ticketNoItem.getFlightNumber();
                // The item's flight number is matched to segments of the product order. With no
                // match the item is skipped; with several segments of the same flight number, only
                // the first is used.
                List<OrderSegment> list = iOrderSegmentService.lambdaQuery()
                        .eq(OrderSegment::getBizNo, orderTicket.getBizNo())
                        .eq(OrderSegment::getFlightNo, flightNumber).list();
                if (CollectionUtils.isEmpty(list)) {
                    continue;
                }
                List<GHPnrinfo> pnrinfo = ticketNoItem.getPnrinfo();
                OrderSegment orderSegment = list.get(0);
                String segmentId = orderSegment.getSegmentId();
                for (GHPnrinfo ghPnrinfo : pnrinfo) {
                    OrderPassenger one = null;
                    // A passenger is matched by document number when the supplier sends one.
                    // Otherwise the name, in the form LAST/FIRST, is split at the slash and
                    // compared with the stored last and first names.
                    if (StringUtils.isNotBlank(ghPnrinfo.getIdNo())) {
                        //证件号
                        one = iOrderPassengerService.lambdaQuery()
                                .eq(OrderPassenger::getBizNo, orderTicket.getBizNo())
                                .eq(OrderPassenger::getCardNo, ghPnrinfo.getIdNo()).one();
                    } else {
                        //乘客名
                        String[] name = ghPnrinfo.getPsrName().split("/");
                        one = iOrderPassengerService.lambdaQuery()
                                .eq(OrderPassenger::getBizNo, orderTicket.getBizNo())
                                .eq(OrderPassenger::getLastName, name[0])
                                .eq(OrderPassenger::getFirstName, name[1]).one();
                    }
                    // An unmatched passenger is logged and skipped; the other passengers of the
                    // item are still filled.
                    if (one == null) {
                        log.info("bizNo:{},乘客没有信息 psrName:{}", orderTicket.getBizNo(), ghPnrinfo.getPsrName());
                        continue;
                    }
                    // Writes the ticket number, both PNRs and the fill-back time to the one ticket
                    // row of this segment and passenger. No status changes here. Under
                    // @Transactional, all writes of the call commit or roll back together.
                    iOrderTicketService.lambdaUpdate()
                            .set(OrderTicket::getTicketNo, ghPnrinfo.getTktNo())
                            .set(OrderTicket::getFillbackTime, LocalDateTime.now())
                            .set(OrderTicket::getPnr, ghPnrinfo.getPnrCode())
                            .set(OrderTicket::getAirPnr, ghPnrinfo.getAirlinePnr())
                            .eq(OrderTicket::getSegmentId, segmentId)
                            .eq(OrderTicket::getPassengerId, one.getPassengerId()).update();
                }
            }
        });
    }

    /**
     * Provider names, taken from the ticket.deadline.48 property, for which getDetail marks the
     * order with ticket deadline "48".
     */
    @Value("${ticket.deadline.48}")
    private Set<String> ticketDeadline48;

    //根据orderNo 获取票面行程信息
    public ReservationResult<List<PackageTicketOrder>> getDetail(String orderNo, OrderStatusEnum orderStatusEnum) {
        // A missing general order, or no product order for the given status, returns the code of
        // ORDER_NOT_FOUND.
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
        if (ObjectUtils.isEmpty(orderGeneral)) {
            return ReservationResult.error(ReservationResultEnum.ORDER_NOT_FOUND.getCode());
        }
        List<OrderBizAir> orderBizAirs = iOrderBizAirService.getOrderBizAirByOrderNo(orderNo, orderStatusEnum);
        if (CollectionUtils.isEmpty(orderBizAirs)) {
            return ReservationResult.error(ReservationResultEnum.ORDER_NOT_FOUND.getCode());
        }
        List<PackageTicketOrder> packageTicketOrderList = new ArrayList<>();

        // Builds one PackageTicketOrder per product order. The general order supplies the trace
        // id, the creation-success time and the general status.
        for (OrderBizAir bizAir : orderBizAirs) {
            String bizNo = bizAir.getBizNo();

            List<OrderBizAirSupplier> orderBizAirSuppliers = iOrderBizAirSupplierService.lambdaQuery().eq(OrderBizAirSupplier::getBizNo, bizNo).list();
            // The first supplier order with a non-null, non-zero specialQuality decides the
            // order's value; otherwise it stays unset.
            Optional<OrderBizAirSupplier> specialQuality = orderBizAirSuppliers.stream()
                    .filter(supplierOrder -> supplierOrder.getSpecialQuality() != null && supplierOrder.getSpecialQuality() != 0)
                    .findFirst();

            // If any supplier order's provider name is in ticketDeadline48, the deadline is set to
            // "48"; otherwise it stays unset.
            Optional<OrderBizAirSupplier> ticket48 = orderBizAirSuppliers.stream()
                    .filter(supplierOrder -> CollectionUtil.contains(ticketDeadline48, supplierOrder.getProviderName()))
                    .findFirst();

            PackageTicketOrder packageTicketOrder = new PackageTicketOrder();
            packageTicketOrder.setOrderNo(orderNo);
            specialQuality.ifPresent(sq -> packageTicketOrder.setSpecialQuality(sq.getSpecialQuality()));
            ticket48.ifPresent(sishiba -> packageTicketOrder.setTicketDeadline("48"));
            packageTicketOrder.setTraceId(orderGeneral.getTraceId());
            packageTicketOrder.setBizNo(bizNo);
            packageTicketOrder.setOrderTime(bizAir.getOrderTime().format(fmt));
            packageTicketOrder.setCreateTime(bizAir.getCreateTime());
            packageTicketOrder.setCreateSuccessTime(orderGeneral.getCreateTime());
            packageTicketOrder.setParentOrderNo(bizAir.getParentOrderNo());
            packageTicketOrder.setBrand(bizAir.getBrand());
            packageTicketOrder.setCid(bizAir.getCid());
            packageTicketOrder.setMeta(bizAir.getMeta());
            packageTicketOrder.setMarket(bizAir.getMarket());
            packageTicketOrder.setCostPrice(bizAir.getCostPrice());
            packageTicketOrder.setCostCurrency(bizAir.getCostCurrency());
            packageTicketOrder.setOrderPrice(bizAir.getOrderPrice());
            packageTicketOrder.setOrderCurrency(bizAir.getOrderCurrency());
            packageTicketOrder.setPayPrice(bizAir.getPayPrice());
            packageTicketOrder.setPayCurrency(bizAir.getPayCurrency());
            packageTicketOrder.setGeneralOrderCode(orderGeneral.getOrderStatus());
            // The general and product status codes are turned into messages through
            // OrderStatusEnum lookups.
            packageTicketOrder.setGeneralOrderMsg(OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus()).getGeneralOrderMsg());
            packageTicketOrder.setProductOrderCode(bizAir.getOrderStatus());
            packageTicketOrder.setProductOrderMsg(OrderStatusEnum.fromProductOrderCode(bizAir.getOrderStatus()).getProductOrderMsg());
            packageTicketOrder.setOrderExchangeRate(bizAir.getOrderExchangeRate());
            packageTicketOrder.setLanguage(bizAir.getLanguage());
            packageTicketOrder.setSupplier(bizAir.getSupplier());
            packageTicketOrder.setMetaClickId(bizAir.getMetaClickId());
            packageTicketOrder.setOfferType(bizAir.getOfferType());
            packageTicketOrder.setSpliceAirport(bizAir.getSpliceAirport())
                    .setSpliceType(bizAir.getSpliceType())
                    .setSplicingTag(bizAir.getSplicingTag());

            List<OrderTicket> orderTickets = iOrderTicketService.getTicketByBizNo(bizNo);
            // Tickets exist per passenger and segment, so several share one segment id, and the
            // merge function keeps the last one. Only the supplier is read from this map.
            Map<String, OrderTicket> orderTicketMap = orderTickets.stream()
                    .collect(Collectors.toMap(OrderTicket::getSegmentId, order -> order, (existing, replacement) -> replacement));
            Contact contact = new Contact();
            OrderContact orderContact = iOrderContactService.getByBizNo(bizNo);
            // Contact is attached only when a contact row exists, copied property by property.
            if (!ObjectUtils.isEmpty(orderContact)) {
                BeanUtils.copyProperties(orderContact, contact);
                packageTicketOrder.setContact(contact);
            }
            // One price box per passenger type is shared by every flight below. Each passenger
            // overwrites the box of its type, so the last passenger of a type defines it.
            PriceBoxInfo adultPriceInfo = new PriceBoxInfo();
            PriceBoxInfo childPriceInfo = new PriceBoxInfo();
            PriceBoxInfo infantPriceInfo = new PriceBoxInfo();
            Set<String> nationalityList = new HashSet<>();
            List<OrderPassenger> list = iOrderPassengerService.getByBizNo(bizNo);
            // Maps each stored passenger to the view model and, as a side effect, fills the price
            // boxes and the nationality set. The stream is sequential, so the boxes are complete
            // once collect returns.
            List<Passenger> passengers = list.stream().map(orderPassenger -> {
                Passenger passenger = new Passenger();
                BeanUtils.copyProperties(orderPassenger, passenger);
                // Age type codes: ADT becomes 0, CHD 1 and INF 2; any other type leaves it unset.
                if("ADT".equals(orderPassenger.getPassengerType())){
                    passenger.setAgeType(0L);
                }else if("CHD".equals(orderPassenger.getPassengerType())){
                    passenger.setAgeType(1L);
                }else if("INF".equals(orderPassenger.getPassengerType())){
                    passenger.setAgeType(2L);
                }
                passenger.setBirthday(ObjectUtils.isEmpty(orderPassenger.getBirthday()) ? null : orderPassenger.getBirthday().format(dayfmt));
                passenger.setNationality(orderPassenger.getCountryCode());
                passenger.setCardNum(orderPassenger.getCardNo());
                // Only FEMALE, in any letter case, yields F; every other value, including null,
                // yields M.
                passenger.setGender("FEMALE".equalsIgnoreCase(orderPassenger.getPassengerGender()) ? "F" : "M");
                List<PriceInfo> priceInfos = new ArrayList<>();
                PriceInfo priceInfo = new PriceInfo();
                // price and amount both take the order price of the passenger's ticket price row,
                // and tax takes its order tax.
                OrderTicketPrice orderTicketPrice = iOrderTicketPriceService.getTicketPrice(orderPassenger.getPassengerId(), bizNo);
                priceInfo.setPrice(orderTicketPrice.getOrderPrice());
                priceInfo.setCurrency(orderTicketPrice.getOrderCurrency());
                priceInfo.setAmount(orderTicketPrice.getOrderPrice());
                priceInfo.setTax(orderTicketPrice.getOrderTax());
                // The price name and the shared box follow the passenger type. The box copies the
                // price row and wraps priceSpecialRules in a map under the key rule.
                if (PassengerTypeEnum.ADT.name().equals(orderPassenger.getPassengerType())) {
                    priceInfo.setPriceName(PriceCategoryEnum.TICKET_ADT.getMsg());
                    BeanUtils.copyProperties(orderTicketPrice, adultPriceInfo);
                    Map<String, String> ruleDetails = new HashMap<>();
                    ruleDetails.put("rule", orderTicketPrice.getPriceSpecialRules());
                    adultPriceInfo.setRuleDetails(ruleDetails);
                    adultPriceInfo.setPassengerType(orderPassenger.getPassengerType());
                } else if (PassengerTypeEnum.CHD.name().equals(orderPassenger.getPassengerType())) {
                    priceInfo.setPriceName(PriceCategoryEnum.TICKET_CHD.getMsg());
                    BeanUtils.copyProperties(orderTicketPrice, childPriceInfo);
                    Map<String, String> ruleDetails = new HashMap<>();
                    ruleDetails.put("rule", orderTicketPrice.getPriceSpecialRules());
                    childPriceInfo.setRuleDetails(ruleDetails);
                    childPriceInfo.setPassengerType(orderPassenger.getPassengerType());
                } else if (PassengerTypeEnum.INF.name().equals(orderPassenger.getPassengerType())) {
                    priceInfo.setPriceName(PriceCategoryEnum.TICKET_INF.getMsg());
                    BeanUtils.copyProperties(orderTicketPrice, infantPriceInfo);
                    Map<String, String> ruleDetails = new HashMap<>();
                    ruleDetails.put("rule", orderTicketPrice.getPriceSpecialRules());
                    infantPriceInfo.setRuleDetails(ruleDetails);
                    infantPriceInfo.setPassengerType(orderPassenger.getPassengerType());
                }
                priceInfos.add(priceInfo);
                passenger.setPriceInfos(priceInfos);
                // Nationalities are collected in a set, so repeats collapse. They are later joined
                // with commas onto each flight, in the set's iteration order.
                nationalityList.add(orderPassenger.getCountryCode());
                return passenger;
            }).collect(Collectors.toList());

            packageTicketOrder.setPassengers(passengers);

            // 原程行程信息 内部封装多条flight
            Journey journey = new Journey();

            //改签航班行程
            Journey updateJourney = new Journey();

            // Collects schedule-change references across all flights of this product order for the
            // response.
            List<ScheduleChangeOrderNoResp> scheduleChangeOrderNoRespList = new ArrayList<>();

            List<Flight> flights = new ArrayList<>();

            List<Flight> updateFlights = new ArrayList<>();
            // Original itinerary: one Flight per stored OrderFlight, with its segments in the
            // order getSegmentsByFlightId returns them.
            List<OrderFlight> flightList = iOrderFlightService.getFlightByBizNo(bizNo);
            for (OrderFlight f : flightList) {
                List<OrderSegment> orderSegments = iOrderSegmentService.getSegmentsByFlightId(f.getFlightId());
                Flight flight = new Flight();
                flight.setFlightId(f.getFlightId());
                flight.setAdultPriceInfo(adultPriceInfo);
                flight.setChildPriceInfo(childPriceInfo);
                flight.setInfantPriceInfo(infantPriceInfo);
                flight.setCurrency(bizAir.getOrderCurrency());
                flight.setNationality(String.join(",", nationalityList));
                //设置飞行总时长

                flight.setDuration(f.getDuration());

                // Each segment copies matching properties, then sets the renamed airport, stop and
                // flight-number fields and formats the times with fmt. A missing time becomes
                // null.
                List<Segment> segments = orderSegments.stream().map(orderSegment -> {
                    Segment segment = new Segment();
                    BeanUtils.copyProperties(orderSegment, segment);
                    segment.setDepAirport(orderSegment.getDepAirportCode());
                    segment.setArrAirport(orderSegment.getArrAirportCode());
                    segment.setStopAirports(orderSegment.getStopAirport());
                    segment.setSupplier(orderTicketMap.get(orderSegment.getSegmentId()).getSupplier());
                    segment.setArrTime(orderSegment.getArrDateTime() != null ? orderSegment.getArrDateTime().format(fmt) : null);
                    segment.setDepTime(orderSegment.getDepDateTime() != null ? orderSegment.getDepDateTime().format(fmt) : null);
                    segment.setFlightNumber(orderSegment.getFlightNo());
                    segment.setStopCities(orderSegment.getStopCity());
                    segment.setPenalty24Free(orderSegment.getPenaltyInfoTwentyFourFree());
                    return segment;
                }).collect(Collectors.toList());

                flight.setSegments(segments);
                // 设置行李直挂信息
                List<BaggageCheckThrough> baggageCheckThroughs = new ArrayList<>();
                // Baggage check-through is always sent as an empty list.
                flight.setBaggageCheckThroughs(baggageCheckThroughs);
                flight.setTripType(f.getTripType());
                flight.setDuration(f.getDuration());
                flight.setDepAirportCode(f.getDepAirportCode());
                flight.setDepCityCode(f.getDepCityCode());
                flight.setArrAirportCode(f.getArrAirportCode());
                flight.setArrCityCode(f.getArrCityCode());
                flight.setDepTime(f.getDepTime());
                flight.setArrTime(f.getArrTime());
                flight.setDepTimeDb(f.getDepTimeDb()).setArrTimeDb(f.getArrTimeDb());
                // Transfers and cross-day details come from stored transfer rows. The from and to
                // airport are both the single stored transfer airport, and segmentIdRef is split
                // on commas, so "s1,s2" gives two refs.
                List<Transfer> transfers = new ArrayList<>();
                List<CrossDayDetail> crossDayDetails = new ArrayList<>();
                List<OrderFlightTransfer> orderFlightTransfers = iOrderFlightTransferService.getFlightTransferByFlightId(f.getFlightId());
                for (OrderFlightTransfer tr : orderFlightTransfers) {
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
                    crossDayDetail.setCrossDay((tr.getCrossDay()));
                    crossDayDetail.setSegmentRefs(Arrays.asList(tr.getSegmentIdRef().split(",")));
                    crossDayDetails.add(crossDayDetail);
                }
                flight.setTransfer(transfers);
                flight.setCrossDayDetails(crossDayDetails);
                flight.setJourneyType(f.getFlightSequence());
                flights.add(flight);
                // journey is the same object on every pass, so setting it again keeps the growing
                // flights list attached.
                journey.setFlights(flights);
                packageTicketOrder.setJourney(journey);

                // The ticket list does not depend on the flight. Every pass rebuilds the same list
                // of all the product order's tickets, and the last assignment stands. With no
                // flights, neither journey nor tickets is set.
                List<com.pribedor.flight.reservation.model.resp.OrderTicket> tickets = new ArrayList<>();
                for (OrderTicket orderTicket : orderTickets) {
                    com.pribedor.flight.reservation.model.resp.OrderTicket orderTicketModel = new com.pribedor.flight.reservation.model.resp.OrderTicket();
                    orderTicketModel.setTicketId(orderTicket.getTicketId());
                    orderTicketModel.setOrderNo(orderTicket.getOrderNo());
                    orderTicketModel.setBizNo(orderTicket.getBizNo());
                    orderTicketModel.setBizSupplierNo(orderTicket.getBizSupplierNo());
                    orderTicketModel.setSegmentId(orderTicket.getSegmentId());
                    orderTicketModel.setPassengerId(orderTicket.getPassengerId());
                    orderTicketModel.setCostPrice(orderTicket.getCostPrice());
                    orderTicketModel.setCostCurrency(orderTicket.getCostCurrency());
                    orderTicketModel.setCostTax(orderTicket.getCostTax());
                    orderTicketModel.setOrderPrice(orderTicket.getOrderPrice());
                    orderTicketModel.setOrderCurrency(orderTicket.getOrderCurrency());
                    orderTicketModel.setOrderTax(orderTicket.getOrderTax());
                    orderTicketModel.setTicketNo(orderTicket.getTicketNo());
                    orderTicketModel.setFillbackTime(orderTicket.getFillbackTime());
                    orderTicketModel.setPnr(orderTicket.getPnr());
                    orderTicketModel.setAirPnr(orderTicket.getAirPnr());
                    orderTicketModel.setIssueDeadline(orderTicket.getIssueDeadline());
                    orderTicketModel.setPriceSpecialRules(orderTicket.getPriceSpecialRules());
                    orderTicketModel.setSupplier(orderTicket.getSupplier());
                    orderTicketModel.setSupplierOrderNo(orderTicket.getSupplierOrderNo());
                    orderTicketModel.setSessionId(orderTicket.getSessionId());
                    orderTicketModel.setCreateUserId(orderTicket.getCreateUserId());
                    orderTicketModel.setUpdateTime(orderTicket.getUpdateTime());
                    orderTicketModel.setCreateTime(orderTicket.getCreateTime());
                    orderTicketModel.setUpdateUserId(orderTicket.getUpdateUserId());
                    tickets.add(orderTicketModel);

                }

                packageTicketOrder.setOrderTickets(tickets);
            }

            // Schedule changes are looked up by order number, and the changed itinerary is built
            // only when some exist.
            List<OrderScheduleChange> orderScheduleChanges = iOrderScheduleChangeService.list(new LambdaQueryWrapper<OrderScheduleChange>()
                    .eq(OrderScheduleChange::getOrderNo,orderNo));

            if(CollectionUtil.isNotEmpty(orderScheduleChanges)){
                // Keyed by schedule order number; when a key repeats, the later entry wins.
                Map<String, OrderScheduleChange> scheduleChangeMap = orderScheduleChanges.stream()
                        .collect(Collectors.toMap(OrderScheduleChange::getScheduleOrderNo, order -> order, (existing, replacement) -> replacement));
                for (OrderFlight f : flightList) {
                    // Segments are reloaded per flight to find each one's newest change row by
                    // create time. Segments without a change row map to null.
                    List<OrderSegment> orderSegments = iOrderSegmentService.getSegmentsByFlightId(f.getFlightId());

                    List<String> segmentIds = orderSegments.stream().map(OrderSegment::getSegmentId).collect(Collectors.toList());
                    Map<String, OrderScheduleChangeSegment> segmentMap = new HashMap<>();
                    for (String segmentId : segmentIds) {
                        LambdaQueryWrapper<OrderScheduleChangeSegment> queryWrapper = new LambdaQueryWrapper<OrderScheduleChangeSegment>()
                                .eq(OrderScheduleChangeSegment::getOriginalSegmentId, segmentId)
                                .orderByDesc(OrderScheduleChangeSegment::getCreateTime)
                                .last("LIMIT 1");
                        OrderScheduleChangeSegment orderScheduleChangeSegment = iOrderScheduleChangeSegmentService.getOne(queryWrapper);
                        segmentMap.put(segmentId, orderScheduleChangeSegment);
                    }
                    // True when every segment has a change row with segmentStatus 1. Such a flight
                    // is left out of the changed itinerary. So is a flight with no segments, since
                    // allMatch on an empty map is true.
                    boolean allSegmentStatusIsZero = segmentMap.entrySet().stream()
                            .allMatch(entry -> entry.getValue() != null && entry.getValue().getSegmentStatus() == 1);
                    if(allSegmentStatusIsZero){
                        continue;
                    }
                    Flight flight = new Flight();
                    flight.setFlightId(f.getFlightId());
                    flight.setAdultPriceInfo(adultPriceInfo);
                    flight.setChildPriceInfo(childPriceInfo);
                    flight.setInfantPriceInfo(infantPriceInfo);
                    flight.setCurrency(bizAir.getOrderCurrency());
                    flight.setNationality(String.join(",", nationalityList));
                    List<Segment> segments = new ArrayList<>();
                    for (OrderSegment item : orderSegments) {
                        String segmentId = item.getSegmentId();
                        OrderScheduleChangeSegment orderScheduleChangeSegment = null;
                        if(segmentMap.containsKey(segmentId)){
                            orderScheduleChangeSegment = segmentMap.get(segmentId);
                        }

                        Segment segment = new Segment();
                        // A segment with a change row always adds a reference entry holding the
                        // old and new segment ids and the change order number. The change order's
                        // status code and message are added only when that change order was found.
                        if (orderScheduleChangeSegment != null) {
                            ScheduleChangeOrderNoResp scheduleChangeOrderNoResp = new ScheduleChangeOrderNoResp();
                            scheduleChangeOrderNoResp.setOriginalSegmentId(orderScheduleChangeSegment.getOriginalSegmentId());
                            scheduleChangeOrderNoResp.setNewSegmentId(orderScheduleChangeSegment.getSegmentId());
                            String scheduleOrderNo = orderScheduleChangeSegment.getScheduleOrderNo();
                            scheduleChangeOrderNoResp.setScheduleChangeOrderNo(scheduleOrderNo);

                            if(scheduleChangeMap.containsKey(scheduleOrderNo)){
                                OrderScheduleChange orderScheduleChange = scheduleChangeMap.get(scheduleOrderNo);
                                scheduleChangeOrderNoResp.setScheduleChangeOrderStatusMsg(ScheduleChangeOrderStatusEnum.fromRefundProductOrderCode(orderScheduleChange.getOrderStatus()).getScheduleChangeOrderMsg());
                                scheduleChangeOrderNoResp.setScheduleChangeOrderStatus(orderScheduleChange.getOrderStatus());
                            }
                            scheduleChangeOrderNoRespList.add(scheduleChangeOrderNoResp);

                            Integer segmentStatus = orderScheduleChangeSegment.getSegmentStatus();
                            // Only segmentStatus 2 or 3 puts the new segment into the changed
                            // flight. Any other status drops the segment from it entirely, so
                            // neither the new nor the original version appears.
                            if(2 != segmentStatus && 3 != segmentStatus) {
                                continue;
                            }


                            // 处理改签行程

                            segment.setSegmentId(orderScheduleChangeSegment.getSegmentId());
                            segment.setArrAirport(orderScheduleChangeSegment.getArrAirportCode());
                            // Carrier, cabin, penalty and baggage data stay those of the original
                            // segment, while route, times, terminals and flight number come from
                            // the change row.
                            segment.setOperatingCarrier(item.getOperatingCarrier());
                            segment.setOperatingFlightNo(orderScheduleChangeSegment.getFlightNo());
                            segment.setArrTime(orderScheduleChangeSegment.getArrDateTime() != null ? orderScheduleChangeSegment.getArrDateTime().format(fmt) : null);
                            segment.setCarrier(item.getCarrier());

                            segment.setCabin(item.getCabin());
                            segment.setCabinClass(item.getCabinClass());
                            segment.setDepAirport(orderScheduleChangeSegment.getDepAirportCode());
                            segment.setDepTime(orderScheduleChangeSegment.getDepDateTime() != null ? orderScheduleChangeSegment.getDepDateTime().format(fmt) : null);
                            segment.setFlightNumber(orderScheduleChangeSegment.getFlightNo());
                            segment.setDepTerminal(orderScheduleChangeSegment.getDepTerminal());
                            segment.setArrTerminal(orderScheduleChangeSegment.getArrTerminal());
                            segment.setSupplier(orderTicketMap.get(item.getSegmentId()).getSupplier());
                            // 处理duration
                            LocalDateTime depTimeDb = orderScheduleChangeSegment.getDepTimeDb();
                            LocalDateTime arrTimeDb = orderScheduleChangeSegment.getArrTimeDb();
                            segment.setDepTimeDb(depTimeDb);
                            segment.setArrTimeDb(arrTimeDb);
                            // Segment duration from the stored Db times: 95 minutes gives "1h
                            // 35m", and 120 minutes gives "2h".
                            long totalMinutes = Duration.between(depTimeDb, arrTimeDb).toMinutes();
                            long hours = totalMinutes / 60;
                            long minutes = totalMinutes % 60;
                            String durationStr;
                            if (minutes == 0) {
                                durationStr = hours + "h";
                            } else {
                                durationStr = hours + "h " + minutes + "m";
                            }
                            segment.setDuration(durationStr);

                            //设置新字段
                            segment.setDepCityCode(orderScheduleChangeSegment.getDepCityCode());
                            segment.setDepCountryCode(orderScheduleChangeSegment.getDepCountryCode());
                            segment.setArrCityCode(orderScheduleChangeSegment.getArrCityCode());
                            segment.setArrCountryCode(orderScheduleChangeSegment.getArrCountryCode());
                            segment.setCarrierName(item.getCarrierName());
                            segment.setOperatingCarrierName(item.getOperatingCarrierName());
                            segment.setPenaltyInfo(item.getPenaltyInfo());
                            segment.setSupplierPenaltyInfo(item.getSupplierPenaltyInfo());
                            segment.setSupplierBaggageInfo(item.getSupplierBaggageInfo());
                            segment.setBaggageInfo(item.getBaggageInfo());
                            segment.setSupplierPenaltyInfoKey(item.getSupplierPenaltyInfoKey());
                            segment.setPenaltyInfoKey(item.getPenaltyInfoKey());
                            segment.setPenalty24Free(item.getPenaltyInfoTwentyFourFree());

                            segments.add(segment);
                        }else{
                            //原行程
                            BeanUtils.copyProperties(item, segment);
                            // A segment without a change row is copied from the original as in the
                            // original itinerary. Its Db times, however, are set to the local
                            // departure and arrival times, so the flight duration below can use
                            // them.
                            segment.setDepAirport(item.getDepAirportCode());
                            segment.setArrAirport(item.getArrAirportCode());
                            segment.setStopAirports(item.getStopAirport());
                            segment.setSupplier(orderTicketMap.get(item.getSegmentId()).getSupplier());
                            segment.setArrTime(item.getArrDateTime() != null ? item.getArrDateTime().format(fmt) : null);
                            segment.setDepTime(item.getDepDateTime() != null ? item.getDepDateTime().format(fmt) : null);
                            segment.setArrTimeDb(item.getArrDateTime());
                            segment.setDepTimeDb(item.getDepDateTime());
                            segment.setFlightNumber(item.getFlightNo());
                            segment.setStopCities(item.getStopCity());
                            segment.setPenalty24Free(item.getPenaltyInfoTwentyFourFree());
                            segments.add(segment);
                        }

                    }


                    flight.setSegments(segments);
                    // 设置行李直挂信息
                    List<BaggageCheckThrough> baggageCheckThroughs = new ArrayList<>();
                    flight.setBaggageCheckThroughs(baggageCheckThroughs);
                    flight.setTripType(f.getTripType());

                    // A flight whose segments were all dropped is skipped.
                    if (segments.isEmpty()) {
                        continue;
                    }
                    // The flight's endpoints, times and total duration come from the first and
                    // last segments actually kept, which may mix original and changed segments.
                    Segment firstSegment = segments.get(0);
                    Segment lastSegment = segments.get(segments.size() - 1);
                    /**
                     * 二次删减segments 获得首个segment 和 尾个segment
                     */
                    flight.setDepAirportCode(firstSegment.getDepAirport());
                    flight.setDepCityCode(firstSegment.getDepCityCode());
                    flight.setArrAirportCode(lastSegment.getArrAirport());
                    flight.setArrCityCode(lastSegment.getArrCityCode());
                    String depTime = firstSegment.getDepTime();
                    // Parses with the same layout fmt wrote, then reformats with fmtDate.
                    DateTimeFormatter parser = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                    LocalDateTime depDateTime = LocalDateTime.parse(depTime, parser);

                    flight.setDepTime(depDateTime.format(fmtDate));
                    String arrTime = lastSegment.getArrTime();
                    LocalDateTime arrDateTime = LocalDateTime.parse(arrTime, parser);

                    flight.setArrTime(arrDateTime.format(fmtDate));

                    // 总飞行时间 从首尾segment计算
                    long totalMinutes = Duration.between(firstSegment.getDepTimeDb(), lastSegment.getArrTimeDb()).toMinutes();
                    long hours = totalMinutes / 60;
                    long minutes = totalMinutes % 60;
                    String durationStr;
                    if (minutes == 0) {
                        durationStr = hours + "h";
                    } else {
                        durationStr = hours + "h " + minutes + "m";
                    }
                    flight.setDuration(durationStr);
                    List<CrossDayDetail> crossDayDetails = new ArrayList<>();
                    // Changed flights have no stored transfer rows, so layovers are recomputed
                    // from the kept segments; cross-day details stay empty.
                    List<Transfer> transfers = findTransferInfo(orderNo,segments);
                    log.info("getDetail方法,orderNo:{},transfers:{}",orderNo,JSON.toJSONString(transfers));
                    flight.setTransfer(transfers);
                    flight.setCrossDayDetails(crossDayDetails);
                    flight.setJourneyType(f.getFlightSequence());
                    updateFlights.add(flight);
                    // updateJourney holds the shared updateFlights list, so each kept flight
                    // extends the same itinerary.
                    updateJourney.setFlights(updateFlights);
                    packageTicketOrder.setUpdateJourney(updateJourney);
                }
                // Set once all flights are processed, so it lists the references from every flight
                // of the product order.
                packageTicketOrder.setScheduleChangeOrderNoRespList(scheduleChangeOrderNoRespList);
                // scheduleChangeConfirmed becomes 1 when any referenced change order has status 2;
                // otherwise it stays unset.
                boolean match = scheduleChangeOrderNoRespList.stream().anyMatch(resp -> resp != null && resp.getScheduleChangeOrderStatus() != null && resp.getScheduleChangeOrderStatus() == 2);
                if (match){
                    packageTicketOrder.setScheduleChangeConfirmed(1);
                }
            }

            packageTicketOrderList.add(packageTicketOrder);
        }
        return ReservationResult.success(packageTicketOrderList);
    }

    //-----------------出票结果通知----------------------
    /**
     * @param ticketStateUpdateRequest
     * @return true if the ticket numbers were filled back by this notification; false otherwise
     */
    @Transactional
    public boolean notifyTicket(TicketStateUpdateRequest ticketStateUpdateRequest) {
        // All three levels start at ISSUANCE_FAILURE and are raised to ISSUED only at the end of a
        // completed TICKETED branch. TICKET_FAILED and unsupported states therefore fall through
        // with the failure codes.
        Integer generalOrderStatus = OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode();
        Integer productOrderStatus = OrderStatusEnum.ISSUANCE_FAILURE.getProductOrderCode();
        Integer supplierOrderStatus = OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode();
        boolean notifyFlag = false;
        log.info("biz_supplier_no  {} ticketed,state:{}", ticketStateUpdateRequest.getReferenceOrderNo(), ticketStateUpdateRequest.getState());
        // The notification's reference order number is our bizSupplierNo. A missing supplier row
        // or general order returns false without writing anything.
        OrderBizAirSupplier bizAirSupplier = iOrderBizAirSupplierService.lambdaQuery().eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateRequest.getReferenceOrderNo()).one();
        if (bizAirSupplier == null) {
            log.info("flight biz_supplier_no not found by api biz_supplier_no:{}", ticketStateUpdateRequest.getReferenceOrderNo());
            return notifyFlag;
        }

        OrderGeneral orderGeneral = iOrderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, bizAirSupplier.getOrderNo()).one();
        if (null == orderGeneral) {
            log.info("flight orderNo not found by api biz_supplier_no:{}, orderNo:{}", ticketStateUpdateRequest.getReferenceOrderNo(), bizAirSupplier.getOrderNo());
            return notifyFlag;
        }

        // Attaches the order's trace id before the raw request is trace-logged.
        ProductContextHolder.getProductContext().setTraceId(orderGeneral.getTraceId());
        LogUtil.traceLog(commonLogger, "Supplier_Flight_Issued_RQ", JSON.toJSONString(ticketStateUpdateRequest));
        String orderNo = null;
        String orderBizNo = null;
        switch (ticketStateUpdateRequest.getState()) {
            case TICKETED://出票成功 修改出票时间
                OrderBizAir orderBizAir = iOrderBizAirService.lambdaQuery().eq(OrderBizAir::getBizNo, bizAirSupplier.getBizNo()).one();
                if (orderBizAir == null) {
                    log.info("flight biz_no not found by api biz_no:{}", bizAirSupplier.getBizNo());
                    return notifyFlag;
                }
                // These two keys scope the general and product updates after the switch.
                orderNo = orderBizAir.getOrderNo();
                orderBizNo = orderBizAir.getBizNo();
                // An already ISSUED product order makes the notification a no-op that returns
                // false, so repeated notifications do not overwrite ticket numbers.
                if (orderBizAir.getOrderStatus() == OrderStatusEnum.ISSUED.getProductOrderCode()) {
                    log.info("biz_supplier_no {} already marked as ticketed ignore this notification", ticketStateUpdateRequest.getReferenceOrderNo());
                    return notifyFlag;
                }
                // Ticket rows must exist for this supplier order under both our bizSupplierNo and
                // the supplier's order number from the request. The rows are only checked for
                // existence.
                List<OrderTicket> orderTickets = iOrderTicketService.selectJoinList(OrderTicket.class, new MPJLambdaWrapper<OrderTicket>()
                        .selectAll(OrderTicket.class)
                        .innerJoin(OrderBizAirSupplier.class, OrderBizAirSupplier::getBizSupplierNo, OrderTicket::getBizSupplierNo)
                        .eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateRequest.getReferenceOrderNo())
                        .eq(OrderBizAirSupplier::getSupplierOrderNo, ticketStateUpdateRequest.getOrderNo()));
                if (CollectionUtils.isEmpty(orderTickets)) {
                    log.error("orderTickets is null bizNo:{}", ticketStateUpdateRequest.getReferenceOrderNo());
                    return notifyFlag;
                }
                List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getBizNo, orderBizAir.getBizNo()).list();
                // The request must carry exactly one ticket-number entry per stored passenger of
                // the product order, and each entry must hold at least one ticket number.
                // Otherwise nothing is written and false is returned.
                if (orderPassengers.size() != ticketStateUpdateRequest.getTicketNumbers().size()) {
                    log.error("ticket numbers is unmatch the passengers bizNo:{} ,amount:{}", orderBizAir.getBizNo(), orderPassengers.size());
                    return notifyFlag;
                }
                if (!checkAllTickNumberExists(ticketStateUpdateRequest.getTicketNumbers())) {
                    log.error("state notify request ticketNumbers exists null,lt's bad request,please check request ,biz_supplier_no is:{}", ticketStateUpdateRequest.getReferenceOrderNo());
                    return notifyFlag;
                }
                List<TicketNumber> ticketNumbers = ticketStateUpdateRequest.getTicketNumbers();
                List<String> pnr = ticketStateUpdateRequest.getPnr();
                // Document-number matching is used only if every passenger has a document number.
                // A single passenger without one makes all matching go by name.
                List<OrderPassenger> noCardList = orderPassengers.stream().filter(orderPassenger -> StringUtils.isBlank(orderPassenger.getCardNo())).collect(Collectors.toList());
                Map<String, OrderPassenger> cardNoMap = null;
                if (CollectionUtils.isEmpty(noCardList)) {
                    // Two passengers with the same document number make Collectors.toMap throw
                    // IllegalStateException, which ends the call and rolls back under
                    // @Transactional.
                    cardNoMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getCardNo, Function.identity()));
                }
                // Name keys have the form LAST/FIRST, the same form in which the request's
                // passenger field is looked up.
                Map<String, OrderPassenger> nameMap = orderPassengers.stream()
                        .collect(Collectors.toMap(orderPassenger -> orderPassenger.getLastName() + "/" + orderPassenger.getFirstName(), Function.identity()));
                String pnrAll = null;
                // All PNRs are joined with commas, so two PNRs P1 and P2 give "P1,P2" on every
                // ticket. With none, the PNR column is left alone.
                if (!CollectionUtils.isEmpty(pnr)) {
                    pnrAll = String.join(",", pnr);
                }
                for (TicketNumber ticketNumber : ticketNumbers) {
                    OrderPassenger orderPassenger = null;
                    if (cardNoMap != null) {
                        orderPassenger = cardNoMap.get(ticketNumber.getCardNum());
                    }
                    // A name match is accepted only if the request birthday equals the stored
                    // birthday. A document-number match needs no birthday check.
                    if (null == orderPassenger) {
                        orderPassenger = nameMap.get(ticketNumber.getPassenger());
                        if (null == orderPassenger) {
                            log.error("bizNo:{} passenger is not exist cardNo:{},name:{}", ticketStateUpdateRequest.getReferenceOrderNo(), ticketNumber.getCardNum(), ticketNumber.getPassenger());
                            continue;
                        }
                        String birthday = ticketNumber.getBirthday(); //yyyyMMdd
                        // A birthday that does not parse as yyyyMMdd throws
                        // DateTimeParseException, which ends the call and rolls back its writes.
                        LocalDate date = LocalDate.parse(birthday, DateTimeFormatter.ofPattern("yyyyMMdd"));
                        LocalDate passengerBirthday = orderPassenger.getBirthday();
                        if (!date.isEqual(passengerBirthday)) {
                            log.error("bizNo:{} passenger birthday unmatch cardNo:{},birthday:{}", ticketStateUpdateRequest.getReferenceOrderNo(), ticketNumber.getCardNum(), birthday);
                            continue;
                        }
                    }
                    // All of a passenger's ticket numbers, joined with commas, go into every
                    // ticket row of that passenger in this supplier order. A two-segment trip with
                    // numbers T1 and T2 stores "T1,T2" on both rows.
                    String ticketNoAll = String.join(",", ticketNumber.getTicketNumbers());
                    iOrderTicketService.lambdaUpdate()
                            .set(StringUtils.isNotBlank(pnrAll),OrderTicket::getPnr, pnrAll)
                            .set(OrderTicket::getTicketNo, ticketNoAll)
                            .set(OrderTicket::getFillbackTime, LocalDateTime.now())
                            .eq(OrderTicket::getBizSupplierNo, ticketStateUpdateRequest.getReferenceOrderNo())
                            .eq(OrderTicket::getPassengerId, orderPassenger.getPassengerId()).update();
                }
                // Statuses become ISSUED even if some passengers were skipped as unmatched; only
                // the earlier checks prevent that.
                generalOrderStatus = OrderStatusEnum.ISSUED.getGeneralOrderCode();
                productOrderStatus = OrderStatusEnum.ISSUED.getProductOrderCode();
                supplierOrderStatus = OrderStatusEnum.ISSUED.getSupplierOrderCode();
                notifyFlag = true;
                break;
            case TICKET_FAILED:
                log.info("ticket failed request received for bizNo {}", ticketStateUpdateRequest.getReferenceOrderNo());
                break;
            default:
                log.error("unsupported ticket bizNo:{} state:{}", ticketStateUpdateRequest.getReferenceOrderNo(), ticketStateUpdateRequest.getState());
        }

        // orderNo and orderBizNo are assigned only in the TICKETED branch, so on the other paths
        // they are still null when these two filters are built. issuedTime is set only together
        // with ISSUED.
        iOrderGeneralService.lambdaUpdate()
                .set(OrderGeneral::getOrderStatus, generalOrderStatus)
                .set(generalOrderStatus == OrderStatusEnum.ISSUED.getGeneralOrderCode(), OrderGeneral::getIssuedTime, LocalDateTime.now())
                .set(OrderGeneral::getUpdateTime, LocalDateTime.now())
                .eq(OrderGeneral::getOrderNo, orderNo).update();

        iOrderBizAirService.lambdaUpdate()
                .set(OrderBizAir::getOrderStatus, productOrderStatus)
                .set(OrderBizAir::getUpdateTime, LocalDateTime.now())
                .eq(OrderBizAir::getBizNo, orderBizNo).update();

        // The supplier row is always targeted by bizSupplierNo from the request, so a
        // TICKET_FAILED notice marks it ISSUANCE_FAILURE.
        iOrderBizAirSupplierService.lambdaUpdate()
                .set(OrderBizAirSupplier::getOrderStatus, supplierOrderStatus)
                .set(supplierOrderStatus == OrderStatusEnum.ISSUED.getSupplierOrderCode(), OrderBizAirSupplier::getIssuedTime, LocalDateTime.now())
                .set(OrderBizAirSupplier::getUpdateTime, LocalDateTime.now())
                .eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateRequest.getReferenceOrderNo()).update();
        //保险保单
        List<MerchantInsuranceOrder> airHelpOrders = merchantInsuranceOrderMapper.selectList(new LambdaQueryWrapper<MerchantInsuranceOrder>()
                .eq(MerchantInsuranceOrder::getOrderNo, orderNo)
                .eq(MerchantInsuranceOrder::getProvider, "AirHelp")
                .eq(MerchantInsuranceOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getSupplierOrderCode())
                .eq(MerchantInsuranceOrder::getLogicalDelete, 0));
        // If the order has a paid, not deleted insurance order with the named provider, its
        // purchase is triggered. This runs on every path that reaches the status writes, using
        // orderNo as it stands at this point.
        if (CollectionUtil.isNotEmpty(airHelpOrders)) {
            insuranceProductFactory.booking("AirHelp").purchaseInsurance(orderNo);
        }

        // true only when the TICKETED branch completed.
        return notifyFlag;
    }


    //-----------------出票结果通知V2----------------------
    /**
     * @param ticketStateUpdateNewRequest
     * @return SUCCESS if filled back, SUCCESS_UPDATE if already ticketed and updated, FAIL otherwise
     */
    @Transactional
    public TicketResultEnum notifyTicket(TicketStateUpdateNewRequest ticketStateUpdateNewRequest) {
        // This version manages only the supplier row's status, which starts at ISSUANCE_FAILURE,
        // while the result starts at FAIL.
        Integer supplierOrderStatus = OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode();
        TicketResultEnum notifyFlag = TicketResultEnum.FAIL;
        log.info("biz_supplier_no  {} ticketed,state:{}", ticketStateUpdateNewRequest.getReferenceOrderNo(), ticketStateUpdateNewRequest.getState());
        // The lookup and early exits mirror the first notifyTicket, and each exit returns FAIL
        // without writing.
        OrderBizAirSupplier bizAirSupplier = iOrderBizAirSupplierService.lambdaQuery().eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateNewRequest.getReferenceOrderNo()).one();
        if (bizAirSupplier == null) {
            log.info("flight biz_supplier_no not found by api biz_supplier_no:{}", ticketStateUpdateNewRequest.getReferenceOrderNo());
            return notifyFlag;
        }
        OrderGeneral orderGeneral = iOrderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, bizAirSupplier.getOrderNo()).one();
        if (null == orderGeneral) {
            log.info("flight orderNo not found by api biz_supplier_no:{}, orderNo:{}", ticketStateUpdateNewRequest.getReferenceOrderNo(), bizAirSupplier.getOrderNo());
            return notifyFlag;
        }
        ProductContextHolder.getProductContext().setTraceId(orderGeneral.getTraceId());
        LogUtil.traceLog(commonLogger, "Supplier_Flight_Issued_RQ", JSON.toJSONString(ticketStateUpdateNewRequest));
        String orderNo = null;
        String orderBizNo = null;
        switch (ticketStateUpdateNewRequest.getState()) {
            case TICKETED://出票成功 修改出票时间
                OrderBizAir orderBizAir = iOrderBizAirService.lambdaQuery().eq(OrderBizAir::getBizNo, bizAirSupplier.getBizNo()).one();
                if (orderBizAir == null) {
                    log.info("flight biz_no not found by api biz_no:{}", bizAirSupplier.getBizNo());
                    return notifyFlag;
                }
                orderNo = orderBizAir.getOrderNo();
                orderBizNo = orderBizAir.getBizNo();

                // An already ISSUED product order is not rejected here. Its tickets are refilled
                // and the old values recorded before SUCCESS_UPDATE is returned.
                boolean issued = orderBizAir.getOrderStatus() == OrderStatusEnum.ISSUED.getProductOrderCode();
                // Ticket rows are sorted by id, so the snapshot of old values is built in a stable
                // order.
                List<OrderTicket> orderTickets = iOrderTicketService.selectJoinList(OrderTicket.class, new MPJLambdaWrapper<OrderTicket>()
                        .selectAll(OrderTicket.class)
                        .innerJoin(OrderBizAirSupplier.class, OrderBizAirSupplier::getBizSupplierNo, OrderTicket::getBizSupplierNo)
                        .eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateNewRequest.getReferenceOrderNo())
                        .eq(OrderBizAirSupplier::getSupplierOrderNo, ticketStateUpdateNewRequest.getOrderNo())
                        .orderByAsc(OrderTicket::getId));
                if (CollectionUtils.isEmpty(orderTickets)) {
                    log.error("orderTickets is null bizNo:{}", ticketStateUpdateNewRequest.getReferenceOrderNo());
                    return notifyFlag;
                }
                List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getBizNo, orderBizAir.getBizNo()).list();
                // The same guards as the first notifyTicket apply: one ticket entry per stored
                // passenger, each with at least one ticket number, or FAIL.
                if (orderPassengers.size() != ticketStateUpdateNewRequest.getTicketNumbers().size()) {
                    log.error("ticket numbers is unmatch the passengers bizNo:{} ,amount:{}", orderBizAir.getBizNo(), orderPassengers.size());
                    return notifyFlag;
                }
                if (!checkNewAllTickNumberExists(ticketStateUpdateNewRequest.getTicketNumbers())) {
                    log.error("state notify request ticketNumbers exists null,lt's bad request,please check request ,biz_supplier_no is:{}", ticketStateUpdateNewRequest.getReferenceOrderNo());
                    return notifyFlag;
                }
                // Resolves passenger names for the snapshot of existing tickets.
                Map<String, OrderPassenger> passengerIdMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getPassengerId, Function.identity()));
                List<TicketNewNumber> ticketNumbers = ticketStateUpdateNewRequest.getTicketNumbers();

                List<OrderPassenger> noCardList = orderPassengers.stream().filter(orderPassenger -> StringUtils.isBlank(orderPassenger.getCardNo())).collect(Collectors.toList());
                Map<String, OrderPassenger> cardNoMap = null;
                if (CollectionUtils.isEmpty(noCardList)) {
                    cardNoMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getCardNo, Function.identity()));
                }
                Map<String, OrderPassenger> nameMap = orderPassengers.stream()
                        .collect(Collectors.toMap(orderPassenger -> orderPassenger.getLastName() + "/" + orderPassenger.getFirstName(), Function.identity()));
                // Segments of this supplier order, sorted by departure time, give the sequence
                // numbers that request entries refer to.
                List<OrderSegment> orderSegments = iOrderSegmentService.lambdaQuery()
                        .eq(OrderSegment::getOrderNo, orderNo)
                        .eq(OrderSegment::getBizSupplierNo, ticketStateUpdateNewRequest.getReferenceOrderNo())
                        .orderByAsc(OrderSegment::getDepDateTime)
                        .list();
                // 为每个出发和到达机场组合编号 处理多航段需要知道航段序号
                AtomicInteger segmentIndex = new AtomicInteger(1);
                // Keys have the form DEP-ARR-n, with n counting from 1 in departure order. An
                // out-and-back trip from AAA to BBB and back gets AAA-BBB-1 and BBB-AAA-2. The
                // counter makes every key distinct, so the merge function is never reached.
                Map<String, String> segmentMap = orderSegments.stream()
                        .collect(Collectors.toMap(
                                segment -> {
                                    String baseKey = segment.getDepAirportCode() + "-" + segment.getArrAirportCode();
                                    return baseKey + "-" + segmentIndex.getAndIncrement(); // 添加唯一编号
                                },
                                OrderSegment::getSegmentId,
                                (existing, replacement) -> { throw new IllegalStateException("重复键"); },
                                HashMap::new // 使用普通 HashMap
                        ));

                // Maps segment id to segment, giving the airports of existing tickets for the
                // snapshot.
                Map<String, OrderSegment> segmentIdMap = orderSegments.stream()
                        .collect(Collectors.toMap(OrderSegment::getSegmentId, Function.identity()));
                List<TicketNewNumber> ticketNumberIssued = new ArrayList<>();
                // For an ISSUED order, snapshots each passenger's current ticket number, PNR and
                // airline PNR with the segment airports, before the loop below overwrites them.
                if (issued) {
                    log.info("已经出过票 orderNo:{}", orderNo);
                    Map<String, List<OrderTicket>> ticketMapByPassengerId = orderTickets.stream().collect(Collectors.groupingBy(OrderTicket::getPassengerId));
                    ticketMapByPassengerId.forEach((passengerId, orderTicketsByPassengerId) -> {
                        TicketNewNumber ticketNewNumber = new TicketNewNumber();
                        ticketNumberIssued.add(ticketNewNumber);
                        OrderPassenger orderPassenger = passengerIdMap.get(passengerId);
                        ticketNewNumber.setPassenger(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                        List<TicketNumberInfo> ticketNumbersPassenger = new ArrayList<>();
                        ticketNewNumber.setTicketNumbers(ticketNumbersPassenger);
                        for (OrderTicket orderTicket : orderTicketsByPassengerId) {
                            TicketNumberInfo ticketNumberInfo = new TicketNumberInfo();
                            OrderSegment orderSegment = segmentIdMap.get(orderTicket.getSegmentId());
                            ticketNumbersPassenger.add(ticketNumberInfo);
                            ticketNumberInfo
                                    .setTicketNumber(orderTicket.getTicketNo())
                                    .setPnr(orderTicket.getPnr())
                                    .setAirlineCode(orderTicket.getAirPnr())
                                    .setDepAirport(orderSegment.getDepAirportCode())
                                    .setArrAirport(orderSegment.getArrAirportCode());

                        }
                    });
                }
                boolean hasNullAirlineCode = false;
                // Passengers are matched as in the first notifyTicket: by document number when
                // every passenger has one, otherwise by LAST/FIRST name plus birthday.
                for (TicketNewNumber ticketNumber : ticketNumbers) {
                    OrderPassenger orderPassenger = null;
                    if (cardNoMap != null) {
                        orderPassenger = cardNoMap.get(ticketNumber.getCardNum());
                    }
                    if (null == orderPassenger) {
                        orderPassenger = nameMap.get(ticketNumber.getPassenger());
                        if (null == orderPassenger) {
                            log.error("bizNo:{} passenger is not exist cardNo:{},name:{}", ticketStateUpdateNewRequest.getReferenceOrderNo(), ticketNumber.getCardNum(), ticketNumber.getPassenger());
                            continue;
                        }
                        String birthday = ticketNumber.getBirthday(); //yyyyMMdd
                        LocalDate date = LocalDate.parse(birthday, DateTimeFormatter.ofPattern("yyyyMMdd"));
                        LocalDate passengerBirthday = orderPassenger.getBirthday();
                        if (!date.isEqual(passengerBirthday)) {
                            log.error("bizNo:{} passenger birthday unmatch cardNo:{},birthday:{}", ticketStateUpdateNewRequest.getReferenceOrderNo(), ticketNumber.getCardNum(), birthday);
                            continue;
                        }
                    }
                    //详细信息
                    List<TicketNumberInfo> ticketNumberSegments = ticketNumber.getTicketNumbers();
                    for (TicketNumberInfo ticketNumberSegment : ticketNumberSegments) {
                        hasNullAirlineCode = StringUtils.isBlank(ticketNumberSegment.getAirlineCode());
                        // Each ticket entry finds its segment by departure, arrival and the
                        // segment number the supplier sent. An unknown combination is logged and
                        // skipped.
                        String segmentId = segmentMap.get(ticketNumberSegment.getDepAirport() + "-" + ticketNumberSegment.getArrAirport() + "-" + ticketNumberSegment.getSegmentNo());
                        if (StringUtils.isBlank(segmentId)) {
                            log.error("gh ticket fulfill segmentId not exist depAirport:{},arrAirport:{},segmentNo:{}", ticketNumberSegment.getDepAirport(), ticketNumberSegment.getArrAirport(), ticketNumberSegment.getSegmentNo());
                            continue;
                        }

                        // Updates the single ticket row of this passenger and segment. A blank
                        // PNR, ticket number or airline code leaves the stored value in place,
                        // while the fill-back time is always refreshed.
                        iOrderTicketService.lambdaUpdate()
                                .set(StringUtils.isNotBlank(ticketNumberSegment.getPnr()),OrderTicket::getPnr, ticketNumberSegment.getPnr())
                                .set(StringUtils.isNotBlank(ticketNumberSegment.getTicketNumber()),OrderTicket::getTicketNo, ticketNumberSegment.getTicketNumber())
                                .set(StringUtils.isNotBlank(ticketNumberSegment.getAirlineCode()),OrderTicket::getAirPnr, ticketNumberSegment.getAirlineCode())
                                .set(OrderTicket::getFillbackTime, LocalDateTime.now())
                                .eq(OrderTicket::getBizSupplierNo, ticketStateUpdateNewRequest.getReferenceOrderNo())
                                .eq(OrderTicket::getPassengerId, orderPassenger.getPassengerId()).eq(OrderTicket::getSegmentId, segmentId).update();
                    }

                }
                // Reaching this point means the checks passed, so both paths below move the
                // supplier row to ISSUED.
                supplierOrderStatus = OrderStatusEnum.ISSUED.getSupplierOrderCode();
                if(issued){
                    if(CollectionUtils.isNotEmpty(ticketNumberIssued)){
                        // Sorted by passenger name for a stable old value. Each passenger's ticket
                        // list is then replaced by an object keyed DEP-ARR whose entries carry
                        // airPnr, pnr, ticketNo and the two airports.
                        ticketNumberIssued.sort(Comparator.comparing(obj -> obj.getPassenger()));
                        JSONArray ticketNumberIssuedArr = new JSONArray();
                        ticketNumberIssued.forEach(ticketNewNumber -> {
                            JSONObject ticketNewNumberObj = JSON.parseObject(JSON.toJSONString(ticketNewNumber));
                            ticketNumberIssuedArr.add(ticketNewNumberObj);
                            List<TicketNumberInfo> ticketNumberInfos = ticketNewNumber.getTicketNumbers();
                            Map<String, JSONObject> ticketNumberInfoMap = ticketNumberInfos.stream().collect(Collectors.toMap(ticket -> ticket.getDepAirport() + "-" + ticket.getArrAirport(),ticket -> {
                                JSONObject ticketJson = new JSONObject();
                                ticketJson.put("airPnr",ticket.getAirlineCode());
                                ticketJson.put("pnr",ticket.getPnr());
                                ticketJson.put("ticketNo",ticket.getTicketNumber());
                                ticketJson.put("depAirport",ticket.getDepAirport());
                                ticketJson.put("arrAirport",ticket.getArrAirport());
                                return ticketJson;
                            }));
                            ticketNewNumberObj.put("ticketNumbers",JSON.parse(JSON.toJSONString(ticketNumberInfoMap)));
                        });
                        OrderHistoryLog orderHistoryLog = new OrderHistoryLog();
                        // History entry keyed by bizSupplierNo for table t_order_ticket. The old
                        // value is the snapshot, the new value is the request's ticket numbers,
                        // and the request's operator is recorded.
                        orderHistoryLog.setOrderNo(bizAirSupplier.getBizSupplierNo()).setOrderLogType(1).setEventTime(LocalDateTime.now()).setCreateTime(LocalDateTime.now()).setTableName("t_order_ticket").setOperateUser(ticketStateUpdateNewRequest.getOperateUser()).setModifiedModule("UPDATE_TICKET_PNR").setOldValue(ticketNumberIssuedArr.toJSONString()).setNewValue(JSON.toJSONString(ticketStateUpdateNewRequest.getTicketNumbers()));
                        orderHistoryLogService.save(orderHistoryLog);
                        log.info("已经出过票 orderNo:{},更新pnr信息:{}",orderNo, JSON.toJSONString(orderHistoryLog));
                    }
                    // Re-stamps the issued time and source on the supplier row and returns
                    // SUCCESS_UPDATE without touching the general or product rows.
                    iOrderBizAirSupplierService.lambdaUpdate()
                            .set(OrderBizAirSupplier::getOrderStatus, supplierOrderStatus)
                            .set(OrderBizAirSupplier::getIssuedTime, LocalDateTime.now())
                            .set(OrderBizAirSupplier::getUpdateTime, LocalDateTime.now())
                            .set(OrderBizAirSupplier::getSource, ticketStateUpdateNewRequest.getSource())
                            .eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateNewRequest.getReferenceOrderNo()).update();
                    log.info("已经出过票 orderNo:{},流程结束",orderNo);
                    return TicketResultEnum.SUCCESS_UPDATE;
                }
                // A first-time fill returns SUCCESS after the shared supplier update below.
                notifyFlag = TicketResultEnum.SUCCESS;
                break;
            case TICKET_FAILED:
                log.info("ticket failed request received for bizNo {}", ticketStateUpdateNewRequest.getReferenceOrderNo());
                break;
            default:
                log.error("unsupported ticket bizNo:{} state:{}", ticketStateUpdateNewRequest.getReferenceOrderNo(), ticketStateUpdateNewRequest.getState());
        }

        // Writes ISSUED with an issued time after a first fill, or ISSUANCE_FAILURE for
        // TICKET_FAILED and unsupported states, together with the request's source.
        iOrderBizAirSupplierService.lambdaUpdate()
                .set(OrderBizAirSupplier::getOrderStatus, supplierOrderStatus)
                .set(supplierOrderStatus == OrderStatusEnum.ISSUED.getSupplierOrderCode(), OrderBizAirSupplier::getIssuedTime, LocalDateTime.now())
                .set(OrderBizAirSupplier::getUpdateTime, LocalDateTime.now())
                .set(OrderBizAirSupplier::getSource, ticketStateUpdateNewRequest.getSource())
                .eq(OrderBizAirSupplier::getBizSupplierNo, ticketStateUpdateNewRequest.getReferenceOrderNo()).update();

        return notifyFlag;
    }

    /**
     * True when every entry has at least one ticket number. An entry with a null or empty list
     * fails the check, and an empty input passes.
     */
    private boolean checkAllTickNumberExists(List<TicketNumber> ticketNumbers) {
        List<TicketNumber> list = ticketNumbers.stream()
                .filter(t -> t.getTicketNumbers() == null || t.getTicketNumbers().size() == 0)
                .collect(Collectors.toList());
        return list.size() <= 0;
    }

    /**
     * Same rule as checkAllTickNumberExists, for the second notification's entry type.
     */
    private boolean checkNewAllTickNumberExists(List<TicketNewNumber> ticketNumbers) {
        List<TicketNewNumber> list = ticketNumbers.stream()
                .filter(t -> t.getTicketNumbers() == null || t.getTicketNumbers().size() == 0)
                .collect(Collectors.toList());
        return list.size() <= 0;
    }

    /**
     * JustGo出票确认
     * JustGo ISSUING 查询出票信息
     *
     * @param bizSupplierOrderNo
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean szjzTicketInfo(String bizSupplierOrderNo) {
        // rollbackFor = Exception.class makes any exception, such as a birthday that does not
        // parse as yyyyMMdd, roll back every ticket write of the call.
        Integer supplierOrderStatus = OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode();
        // Returns true whenever the tickets cannot yet be confirmed: provider status non-zero, no
        // passengers, a count mismatch, an incomplete fill, or a failed call. Returns false when
        // the row is missing, is not ISSUING, or has just been marked ISSUED.
        OrderBizAirSupplier one = orderBizAirSupplierService.lambdaQuery()
                .eq(OrderBizAirSupplier::getBizSupplierNo, bizSupplierOrderNo).one();
        if (one == null) {
            log.info("SZJZOrderInfoConsumer bizSupplierOrderNo is null:{} ", bizSupplierOrderNo);
            return false;
        }
        String bizNo = one.getBizNo();
        String orderNo = one.getOrderNo();
        LocalDateTime now = LocalDateTime.now();
        // Only a supplier order still ISSUING is queried. Any other status, ISSUED included,
        // returns false without a remote call.
        if (one.getOrderStatus() == OrderStatusEnum.ISSUING.getSupplierOrderCode()) {
            log.info("SZJZOrderInfoConsumer bizSupplierOrderNo :{} issuing ", bizSupplierOrderNo);
            OrderInfoRequest orderInfoRequest = new OrderInfoRequest();
            orderInfoRequest.setProvideCode(one.getSupplier())
                    .setOrderNo(one.getSupplierOrderNo())
                    .setPlatformOrderNo(one.getBizSupplierNo());
            log.info("SZJZOrderInfoConsumer bizSupplierOrderNo :{} , getOrderReq:{} ", bizSupplierOrderNo, JSON.toJSONString(orderInfoRequest));
            ProviderResult<OrderInfoResult> orderResult = flightOrderService.getOrder(orderInfoRequest);
            log.info("SZJZOrderInfoConsumer bizSupplierOrderNo :{} , getOrderRes:{} ", bizSupplierOrderNo, JSON.toJSONString(orderResult));
            if (orderResult.isSuccess()) {
                OrderInfoResult businessObject = orderResult.getBusinessObject();
                // The provider's order status must be 0 before any ticket data is read.
                if (businessObject.getStatus() != 0) {
                    log.info("SZJZOrderInfoConsumer getStatus is error bizSupplierOrderNo:{}", bizSupplierOrderNo);
                    return true;
                }
                List<com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger> passengers = businessObject.getPassengers();
                if (CollectionUtils.isEmpty(passengers)) {
                    log.info("SZJZOrderInfoConsumer passengers is null bizSupplierOrderNo:{}", bizSupplierOrderNo);
                    return true;
                }
                List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getBizNo, bizNo).list();
                // The provider must list exactly as many passengers as are stored for the product
                // order.
                if (orderPassengers.size() != passengers.size()) {
                    log.info("szjz ticket numbers is unmatch the passengers bizNo:{} ,amount:{}", bizNo, orderPassengers.size());
                    return true;
                }
                // A document-number map is built only when every stored passenger has a document
                // number; otherwise matching goes by LAST/FIRST name.
                List<OrderPassenger> noCardList = orderPassengers.stream().filter(orderPassenger -> StringUtils.isBlank(orderPassenger.getCardNo())).collect(Collectors.toList());
                Map<String, OrderPassenger> cardNoMap = null;
                if (CollectionUtils.isEmpty(noCardList)) {
                    cardNoMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getCardNo, Function.identity()));
                }
                Map<String, OrderPassenger> nameMap = orderPassengers.stream()
                        .collect(Collectors.toMap(orderPassenger -> orderPassenger.getLastName() + "/" + orderPassenger.getFirstName(), Function.identity()));
                List<OrderSegment> orderSegments = iOrderSegmentService.lambdaQuery()
                        .eq(OrderSegment::getBizSupplierNo, bizSupplierOrderNo)
                        .list();
                // Segments are keyed DEP-ARR with no sequence number, so ticket entries find their
                // segment by airports alone.
                Map<String, String> segmentMap = orderSegments.stream()
                        .collect(Collectors.toMap(segment -> segment.getDepAirportCode() + "-" + segment.getArrAirportCode(), OrderSegment::getSegmentId));
                // All ticket rows of the supplier order, one per passenger and segment, set the
                // count that a complete fill must reach.
                List<OrderTicket> orderTickets = iOrderTicketService.lambdaQuery()
                        .eq(OrderTicket::getBizSupplierNo, bizSupplierOrderNo).list();
                int issuedCount = 0;
                for (com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger passenger : passengers) {
                    OrderPassenger orderPassenger = null;
                    if (cardNoMap != null) {
                        orderPassenger = cardNoMap.get(passenger.getCardNum());
                    }
                    // A name match requires the provider birthday to equal the stored one; a
                    // document-number match skips that check.
                    if (orderPassenger == null) {
                        orderPassenger = nameMap.get(passenger.getName());
                        if (null == orderPassenger) {
                            log.error("szjz bizNo:{} passenger is not exist cardNo:{},name:{}", bizNo, passenger.getCardNum(), passenger.getName());
                            continue;
                        }
                        String birthday = passenger.getBirthday(); //yyyyMMdd
                        LocalDate date = LocalDate.parse(birthday, DateTimeFormatter.ofPattern("yyyyMMdd"));
                        LocalDate passengerBirthday = orderPassenger.getBirthday();
                        if (!date.isEqual(passengerBirthday)) {
                            log.error("szjz bizNo:{} passenger birthday unmatch cardNo:{}，name:{},birthday:{}", bizNo, passenger.getCardNum(), passenger.getName(), birthday);
                            continue;
                        }
                    }
                    List<JustGoTicketNumberInfo> ticketNumberInfos = passenger.getTicketNumberInfos();
                    // A passenger with no ticket entries is skipped and adds nothing to the count.
                    if (CollectionUtils.isEmpty(ticketNumberInfos)) {
                        log.error("szjz bizNo:{} passenger birthday unmatch cardNo:{}，name:{}", bizNo, passenger.getCardNum(), passenger.getName());
                        continue;
                    }
                    for (JustGoTicketNumberInfo ticketNumberInfo : ticketNumberInfos) {
                        String segmentId = segmentMap.get(ticketNumberInfo.getDepAirport() + "-" + ticketNumberInfo.getArrAirport());
                        if (StringUtils.isBlank(segmentId)) {
                            log.error("szjz ticket fulfill segmentId not exist depAirport:{},arrAirport:{}", ticketNumberInfo.getDepAirport(), ticketNumberInfo.getArrAirport());
                            continue;
                        }
                        // Blank provider fields leave stored values in place, and the fill-back
                        // time is the call's single timestamp.
                        boolean updated = iOrderTicketService.lambdaUpdate()
                                .set(StringUtils.isNotBlank(ticketNumberInfo.getPnr()),OrderTicket::getPnr, ticketNumberInfo.getPnr())
                                .set(StringUtils.isNotBlank(ticketNumberInfo.getAirlineCode()),OrderTicket::getAirPnr, ticketNumberInfo.getAirlineCode())
                                .set(StringUtils.isNotBlank(ticketNumberInfo.getTicketNumber()),OrderTicket::getTicketNo, ticketNumberInfo.getTicketNumber())
                                .set(OrderTicket::getFillbackTime, now)
                                .eq(OrderTicket::getBizSupplierNo, bizSupplierOrderNo)
                                .eq(OrderTicket::getPassengerId, orderPassenger.getPassengerId())
                                .eq(OrderTicket::getSegmentId, segmentId).update();
                        // A row counts as issued only when the update hit a row and both the
                        // ticket number and the airline code are non-blank.
                        if(updated && StringUtils.isNotBlank(ticketNumberInfo.getTicketNumber()) && StringUtils.isNotBlank(ticketNumberInfo.getAirlineCode())){
                            issuedCount ++;
                        }
                    }
                }
                // Example: two passengers on two segments make four ticket rows. If one entry
                // lacks the airline code, the count is 3, the call returns true and the status
                // stays ISSUING. The other rows keep the data written above, since no exception
                // occurred.
                if(issuedCount != orderTickets.size()){
                    log.info("SZJZOrderInfoConsumer 出票与人数不一致 bizSupplierOrderNo:{}", bizSupplierOrderNo);
                    return true;
                }
                // Marks only the supplier row ISSUED, then sends a delayed GH_Ticket_Issued_Circle
                // message keyed by bizSupplierNo, with the arguments 3000 and 5.
                supplierOrderStatus = OrderStatusEnum.ISSUED.getSupplierOrderCode();
                iOrderBizAirSupplierService.lambdaUpdate()
                        .set(OrderBizAirSupplier::getOrderStatus, supplierOrderStatus)
                        .set(OrderBizAirSupplier::getIssuedTime, LocalDateTime.now())
                        .set(OrderBizAirSupplier::getUpdateTime, LocalDateTime.now())
                        .eq(OrderBizAirSupplier::getBizSupplierNo, bizSupplierOrderNo).update();
                log.info("szjz 订单已出票 bizSupplierOrderNo:{}", bizSupplierOrderNo);
                SendResult sendResult = commonProducer.sendMessageDelay("GH_Ticket_Issued_Circle", bizSupplierOrderNo, 3000, 5);
                log.info("szjz 订单已出票 bizSupplierOrderNo:{} ,sendResult:{} ", bizSupplierOrderNo, JSON.toJSONString(sendResult));
                return false;

            } else {
                log.info("SZJZOrderInfoConsumer orderResult is error bizSupplierOrderNo:{}", bizSupplierOrderNo);
                return true;
            }
        } else {
            log.info("SZJZOrderInfoConsumer not issuing bizSupplierOrderNo :{}  ", bizSupplierOrderNo);
            return false;
        }
    }

    /**
     * JustGo出票确认
     * JustGo 再次查询出票信息
     *
     * @param bizSupplierOrderNo
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean szjzTicketInfoRefresh(String bizSupplierOrderNo) {
        // Same matching and counting as szjzTicketInfo, but without the ISSUING check. It also
        // queries and refills supplier orders in any other status, ISSUED included.
        Integer supplierOrderStatus = OrderStatusEnum.ISSUANCE_FAILURE.getSupplierOrderCode();
        OrderBizAirSupplier one = orderBizAirSupplierService.lambdaQuery()
                .eq(OrderBizAirSupplier::getBizSupplierNo, bizSupplierOrderNo).one();
        if (one == null) {
            log.info("szjzTicketInfoRefresh bizSupplierOrderNo is null:{} ", bizSupplierOrderNo);
            return false;
        }
        String bizNo = one.getBizNo();
        LocalDateTime now = LocalDateTime.now();
        log.info("szjzTicketInfoRefresh bizSupplierOrderNo :{} issuing ", bizSupplierOrderNo);
        OrderInfoRequest orderInfoRequest = new OrderInfoRequest();
        orderInfoRequest.setProvideCode(one.getSupplier())
                .setOrderNo(one.getSupplierOrderNo())
                .setPlatformOrderNo(one.getBizSupplierNo());
        log.info("szjzTicketInfoRefresh bizSupplierOrderNo :{} , getOrderReq:{} ", bizSupplierOrderNo, JSON.toJSONString(orderInfoRequest));
        // Same return convention as szjzTicketInfo: true while the tickets cannot be confirmed,
        // false when the row is missing or the fill completes.
        ProviderResult<OrderInfoResult> orderResult = flightOrderService.getOrder(orderInfoRequest);
        log.info("szjzTicketInfoRefresh bizSupplierOrderNo :{} , getOrderRes:{} ", bizSupplierOrderNo, JSON.toJSONString(orderResult));
        if (orderResult.isSuccess()) {
            OrderInfoResult businessObject = orderResult.getBusinessObject();
            if (businessObject.getStatus() != 0) {
                log.info("szjzTicketInfoRefresh getStatus is error bizSupplierOrderNo:{}", bizSupplierOrderNo);
                return true;
            }
            List<com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger> passengers = businessObject.getPassengers();
            if (CollectionUtils.isEmpty(passengers)) {
                log.info("szjzTicketInfoRefresh passengers is null bizSupplierOrderNo:{}", bizSupplierOrderNo);
                return true;
            }
            List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getBizNo, bizNo).list();
            if (orderPassengers.size() != passengers.size()) {
                log.info("szjzTicketInfoRefresh ticket numbers is unmatch the passengers bizNo:{} ,amount:{}", bizNo, orderPassengers.size());
                return true;
            }
            List<OrderPassenger> noCardList = orderPassengers.stream().filter(orderPassenger -> StringUtils.isBlank(orderPassenger.getCardNo())).collect(Collectors.toList());
            Map<String, OrderPassenger> cardNoMap = null;
            if (CollectionUtils.isEmpty(noCardList)) {
                cardNoMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getCardNo, Function.identity()));
            }
            Map<String, OrderPassenger> nameMap = orderPassengers.stream()
                    .collect(Collectors.toMap(orderPassenger -> orderPassenger.getLastName() + "/" + orderPassenger.getFirstName(), Function.identity()));
            List<OrderSegment> orderSegments = iOrderSegmentService.lambdaQuery()
                    .eq(OrderSegment::getBizSupplierNo, bizSupplierOrderNo)
                    .list();
            // Keyed DEP-ARR like szjzTicketInfo, so entries are matched by airports alone.
            Map<String, String> segmentMap = orderSegments.stream()
                    .collect(Collectors.toMap(segment -> segment.getDepAirportCode() + "-" + segment.getArrAirportCode(), OrderSegment::getSegmentId));
            List<OrderTicket> orderTickets = iOrderTicketService.lambdaQuery()
                    .eq(OrderTicket::getBizSupplierNo, bizSupplierOrderNo).list();
            int issuedCount = 0;
            for (com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger passenger : passengers) {
                OrderPassenger orderPassenger = null;
                if (cardNoMap != null) {
                    orderPassenger = cardNoMap.get(passenger.getCardNum());
                }
                if (orderPassenger == null) {
                    orderPassenger = nameMap.get(passenger.getName());
                    if (null == orderPassenger) {
                        log.error("szjzTicketInfoRefresh bizNo:{} passenger is not exist cardNo:{},name:{}", bizNo, passenger.getCardNum(), passenger.getName());
                        continue;
                    }
                    String birthday = passenger.getBirthday(); //yyyyMMdd
                    LocalDate date = LocalDate.parse(birthday, DateTimeFormatter.ofPattern("yyyyMMdd"));
                    LocalDate passengerBirthday = orderPassenger.getBirthday();
                    if (!date.isEqual(passengerBirthday)) {
                        log.error("szjzTicketInfoRefresh bizNo:{} passenger birthday unmatch cardNo:{}，name:{},birthday:{}", bizNo, passenger.getCardNum(), passenger.getName(), birthday);
                        continue;
                    }
                }
                List<JustGoTicketNumberInfo> ticketNumberInfos = passenger.getTicketNumberInfos();
                if (CollectionUtils.isEmpty(ticketNumberInfos)) {
                    log.error("szjzTicketInfoRefresh bizNo:{} passenger birthday unmatch cardNo:{}，name:{}", bizNo, passenger.getCardNum(), passenger.getName());
                    continue;
                }
                for (JustGoTicketNumberInfo ticketNumberInfo : ticketNumberInfos) {
                    String segmentId = segmentMap.get(ticketNumberInfo.getDepAirport() + "-" + ticketNumberInfo.getArrAirport());
                    if (StringUtils.isBlank(segmentId)) {
                        log.error("szjzTicketInfoRefresh ticket fulfill segmentId not exist depAirport:{},arrAirport:{}", ticketNumberInfo.getDepAirport(), ticketNumberInfo.getArrAirport());
                        continue;
                    }
                    boolean updated = iOrderTicketService.lambdaUpdate()
                            .set(StringUtils.isNotBlank(ticketNumberInfo.getPnr()),OrderTicket::getPnr, ticketNumberInfo.getPnr())
                            .set(StringUtils.isNotBlank(ticketNumberInfo.getAirlineCode()),OrderTicket::getAirPnr, ticketNumberInfo.getAirlineCode())
                            .set(StringUtils.isNotBlank(ticketNumberInfo.getTicketNumber()),OrderTicket::getTicketNo, ticketNumberInfo.getTicketNumber())
                            .set(OrderTicket::getFillbackTime, now)
                            .eq(OrderTicket::getBizSupplierNo, bizSupplierOrderNo)
                            .eq(OrderTicket::getPassengerId, orderPassenger.getPassengerId())
                            .eq(OrderTicket::getSegmentId, segmentId).update();
                    if(updated && StringUtils.isNotBlank(ticketNumberInfo.getTicketNumber()) && StringUtils.isNotBlank(ticketNumberInfo.getAirlineCode())){
                        issuedCount ++;
                    }
                }
            }
            // Every ticket row must be filled with a ticket number and an airline code before the
            // supplier row is marked ISSUED.
            if(issuedCount != orderTickets.size()){
                log.info("szjzTicketInfoRefresh 出票与人数不一致 bizSupplierOrderNo:{}", bizSupplierOrderNo);
                return true;
            }
            supplierOrderStatus = OrderStatusEnum.ISSUED.getSupplierOrderCode();
            // The issued time is re-stamped even when the row was already ISSUED.
            iOrderBizAirSupplierService.lambdaUpdate()
                    .set(OrderBizAirSupplier::getOrderStatus, supplierOrderStatus)
                    .set(OrderBizAirSupplier::getIssuedTime, LocalDateTime.now())
                    .set(OrderBizAirSupplier::getUpdateTime, LocalDateTime.now())
                    .eq(OrderBizAirSupplier::getBizSupplierNo, bizSupplierOrderNo).update();
            // Unlike szjzTicketInfo, the GH_Ticket_Issued_Circle message goes out at once through
            // RocketMQTemplate rather than with a delay.
            Message<String> message = MessageBuilder.withPayload(bizSupplierOrderNo).build();
            log.info("szjzTicketInfoRefresh 订单已出票 bizSupplierOrderNo:{}", bizSupplierOrderNo);
            rocketMQTemplate.send("GH_Ticket_Issued_Circle", message);
            return false;
        } else {
            log.info("szjzTicketInfoRefresh orderResult is error bizSupplierOrderNo:{}", bizSupplierOrderNo);
            return true;
        }
    }

    /**
     * 收集起飞和到达三字码 国家无限制 兼容国内
     *
     * @param orderNo
     * @param segmentInfos
     * @return
     */
    public Map<String, Ccap> collectCCap(String orderNo, List<Segment> segmentInfos) {
        log.info("collectCCap方法,orderNo:{},segmentInfos:{}", orderNo, JSON.toJSONString(segmentInfos));
        // The set removes repeated airports, so a two-segment trip AAA-BBB-CCC needs three
        // lookups, not four.
        Set<String> fromAndToSet = new HashSet<>();
        for (Segment segmentInfo : segmentInfos) {
            fromAndToSet.add(segmentInfo.getDepAirport());
            fromAndToSet.add(segmentInfo.getArrAirport());
        }
        Map<String, Ccap> fromAndToMap = new HashMap<>();
        for (String fromAndTo : fromAndToSet) {
            try {
                // Each airport is looked up with language en. A failed lookup is logged and that
                // airport is left out of the map, so callers must handle missing keys.
                Ccap ccap = ccapSearchClient.searchByAirport(fromAndTo, "en");
                fromAndToMap.put(fromAndTo, ccap);
            } catch (Exception e) {
                log.error("collectCCap-----查询三字码异常traceId:{},orderNo:{}", ProductContextHolder.getProductContext().getTraceId(), orderNo, e);
            }
        }
        // An empty segment list gives an empty map.
        return fromAndToMap;
    }

    /**
     * 填充到达和起飞时间 返回北京时间
     *
     * @param orderNo
     * @param fromAndToMap
     * @param airPortCode
     * @param localDateTime
     * @return
     */
    public LocalDateTime getLocalDateTimeByMap(String orderNo, Map<String, Ccap> fromAndToMap, String airPortCode, LocalDateTime localDateTime) {
        log.info("getLocalDateTimeByMap方法,orderNo:{},airPortCode:{},localDateTime:{},fromAndToMap:{}", orderNo, airPortCode, localDateTime, JSON.toJSONString(fromAndToMap));
        try {
            // Converts a wall-clock time at the airport into Asia/Shanghai wall-clock time through
            // the airport's zone id. Example: 10:00 at an airport in a UTC+01:00 zone becomes
            // 17:00, since Asia/Shanghai is UTC+08:00.
            if (fromAndToMap.containsKey(airPortCode)) {
                Ccap ccap = fromAndToMap.get(airPortCode);
                // 拿到时区信息
                String timeZone = ccap.getTimeZone();
                log.info("getLocalDateTimeByMap方法 orderNo:{},airPortCode:{} ,departureTimeZoneId :{}", orderNo, airPortCode, timeZone);
                // 将本地时间转换为带时区信息的 ZonedDateTime
                ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.of(timeZone));
                // 将时间转换为北京时间
                ZonedDateTime beijingTime = zonedDateTime.withZoneSameInstant(ZoneId.of("Asia/Shanghai"));
                LocalDateTime localDateTimeResult = beijingTime.toLocalDateTime();
                log.info("getLocalDateTimeByMap方法 orderNo:{},airPortCode:{} ,localDateTimeResult :{}", orderNo, airPortCode, localDateTimeResult);
                return localDateTimeResult;
            } else {
                // Without data for the airport, the method falls through and returns null.
                log.info("getLocalDateTimeByMap方法 orderNo:{},airPortCode:{} 由于缺少基础数据 不能计算时差", orderNo, airPortCode);
            }
        } catch (Exception e) {
            // Any exception, such as a time zone id that ZoneId.of rejects, is logged and also
            // yields null.
            log.error("getLocalDateTimeByMap方法 orderNo:{},airPortCode:{} error:", orderNo, airPortCode, e);
        }
        return null;
    }

    /**
     * 计算转机信息
     *
     * @param orderNo
     * @param segments
     * @return
     */
    public List<Transfer> findTransferInfo(String orderNo, List<Segment> segments) {
        log.info("findTransferInfo方法, orderNo:{},segments:{}", orderNo, JSON.toJSONString(segments));
        List<Transfer> transfers = new ArrayList<>();
        try {
            // Fewer than two segments means there is no layover, so an empty list is returned
            // without any airport lookup.
            if (segments == null || segments.size() <= 1) {
                return transfers;
            }
            Map<String, Ccap> ccapMap = collectCCap(orderNo, segments);
            log.info("findTransferInfo方法, orderNo:{},ccapMap:{}", orderNo, JSON.toJSONString(ccapMap));
            // One transfer per adjacent pair of segments, so three segments give two transfers.
            for (int i = 0; i < segments.size() - 1; i++) {
                Segment currentSegment = segments.get(i);
                Segment nextSegment = segments.get(i + 1);
                String arrTime = currentSegment.getArrTime();
                String depTime = nextSegment.getDepTime();

                // Both times are converted to Asia/Shanghai first, so the layover is right even
                // when the two airports differ in zone. Example: arriving 14:20 at a UTC+01:00
                // airport is 21:20, and departing 16:05 from the same airport is 23:05. That gives
                // 105 minutes, shown as "1h 45m".
                LocalDateTime currentArrTime = LocalDateTime.parse(arrTime, fmt);
                LocalDateTime currentSegmentArrTimeDb = getLocalDateTimeByMap(orderNo, ccapMap, currentSegment.getArrAirport(), currentArrTime);
                LocalDateTime nextDepTime = LocalDateTime.parse(depTime, fmt);
                LocalDateTime nextSegmentDepTimeDb = getLocalDateTimeByMap(orderNo, ccapMap, nextSegment.getDepAirport(), nextDepTime);
                // If either conversion returned null, Duration.between throws. The catch below
                // logs it, and the transfers built so far are returned.
                long totalMinutes = Duration.between(currentSegmentArrTimeDb, nextSegmentDepTimeDb).toMinutes();
                long hours = totalMinutes / 60;
                long minutes = totalMinutes % 60;
                String durationStr;
                if (minutes == 0) {
                    durationStr = hours + "h";
                } else {
                    durationStr = hours + "h " + minutes + "m";
                }

                // All transfer fields come from the next segment: its departure city, its
                // departure airport as both the from and the to airport, and its departure
                // terminal as both terminals.
                Transfer transfer = new Transfer();
                transfer.setTransferDuration(durationStr);
                transfer.setTransferCity(nextSegment.getDepCityCode());
                transfer.setTransferFromAirport(nextSegment.getDepAirport());
                transfer.setTransferToAirport(nextSegment.getDepAirport());
                transfer.setTransferFlightNumber(nextSegment.getFlightNumber());
                transfer.setTransferOperatingFlightNo(nextSegment.getOperatingFlightNo());
                transfer.setTransferOperatingCarrier(nextSegment.getOperatingCarrier());
                transfer.setTransferArrTerminal(nextSegment.getDepTerminal());
                transfer.setTransferDepTerminal(nextSegment.getDepTerminal());

                transfers.add(transfer);
            }
        } catch (Exception e) {
            log.error("findTransferInfo error orderNo:{},", orderNo, e);
        }

        return transfers;
    }

}
