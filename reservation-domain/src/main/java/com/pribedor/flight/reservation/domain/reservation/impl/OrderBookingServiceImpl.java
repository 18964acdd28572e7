package com.pribedor.flight.reservation.domain.reservation.impl;
import cn.hutool.core.util.StrUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.core.runtime.Environment;
import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQSendResult;
import com.gloryfares.framework.mq.producer.MQProducer;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.pribedor.airytrip.enums.BlockSaleEventEnum;
import com.pribedor.airytrip.enums.OfferTypeEnum;
import com.pribedor.airytrip.util.DealPriceUtil;
import com.pribedor.flight.reservation.dao.AncillaryBundleOrderMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderItemMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderItemMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.ExtraOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderItemMapper;
import com.pribedor.flight.reservation.dao.ServiceOrderMapper;
import com.pribedor.flight.reservation.domain.OrderPaySuccessDingNoticeDomain;
import com.pribedor.flight.reservation.domain.TicketReservationDomain;
import com.pribedor.flight.reservation.domain.adpayment.IOrderAdService;
import com.pribedor.flight.reservation.domain.ancillary.AncillaryDomainRepository;
import com.pribedor.flight.reservation.domain.ancillary.IAncillaryBundleOrderService;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IExtraOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IInsuranceOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantBaggageOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantExtraOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantInsuranceOrderService;
import com.pribedor.flight.reservation.domain.ancillary.ServiceDomainRepository;
import com.pribedor.flight.reservation.domain.producer.producer.CommonProducer;
import com.pribedor.flight.reservation.domain.producer.producer.EmailProducer;
import com.pribedor.flight.reservation.domain.producer.producer.SmsProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightTransferService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRecordService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.domain.reservation.IRiskifiedResultService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.domain.util.MD5Util;
import com.pribedor.flight.reservation.domain.util.OrderNumberUtil;
import com.pribedor.flight.reservation.entity.AncillaryBundleOrder;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.ExtraOrder;
import com.pribedor.flight.reservation.entity.ExtraOrderItem;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.MerchantExtraOrder;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderAd;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderFlightTransfer;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderRecord;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.entity.OrderTicketPriceSupplier;
import com.pribedor.flight.reservation.entity.RiskifiedResult;
import com.pribedor.flight.reservation.entity.ServiceOrder;
import com.pribedor.flight.reservation.entity.ServiceOrderItem;
import com.pribedor.flight.reservation.model.BeOdVo;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.basic.BaggageCheckThrough;
import com.pribedor.flight.reservation.model.basic.Contact;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.enums.CardTypeEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.enums.TicketResultEnum;
import com.pribedor.flight.reservation.model.exception.ReservationException;
import com.pribedor.flight.reservation.model.gh.TicketStateUpdateNewRequest;
import com.pribedor.flight.reservation.model.req.OfferInfo;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.req.SubmitReq;
import com.pribedor.flight.reservation.model.req.UpdateOrderBizReq;
import com.pribedor.flight.reservation.model.resp.GeneralOrder;
import com.pribedor.flight.reservation.model.resp.OrderProfitChange;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.model.resp.RiskifiedResp;
import com.pribedor.flight.reservation.model.resp.SecondBaggageResp;
import com.pribedor.gateway.api.fight.order.req.OrderInfo;
import com.pribedor.infra.InfraResult;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.dto.PolicyReqDTO;
import com.pribedor.infra.enums.PolicyTypeEnum;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.req.CountryCityAirportCodeReq;
import com.pribedor.infra.service.api.CcapService;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.infra.service.api.PolicyChangeService;
import com.pribedor.manager.model.data.PriceChangeConstants;
import com.pribedor.manager.model.data.PriceChangeType;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleBaggage;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleProSegment;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleRequest;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleRouting;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleRule;
import com.pribedor.manager.model.request.PriceChangeRequest;
import com.pribedor.notification.model.OrderStatusTemplateRequest;
import com.pribedor.notification.model.SmsSendTemplateRequest;
import com.pribedor.notification.model.enums.SiteType;
import com.pribedor.notification.model.enums.SmsSiteType;
import com.pribedor.notification.model.enums.SmsType;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.PlatformInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Baggage;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Rule;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.provider.aggregator.service.FlightOrderService;
import com.pribedor.quotation.model.context.VerifyRequestModel;
import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;
import com.pribedor.quotation.model.context.enums.PolicyType;
import com.pribedor.quotation.model.offer.OfferDetail;
import com.pribedor.quotation.model.offer.OfferPricePolicyDetail;
import com.pribedor.quotation.model.offer.OfferResult;
import com.pribedor.quotation.model.offer.OfferSegmentSupplier;
import com.pribedor.quotation.model.response.CrossDayDetail;
import com.pribedor.quotation.model.response.Offer;
import com.pribedor.quotation.model.response.Price;
import com.pribedor.quotation.model.response.Services;
import com.pribedor.quotation.model.response.Solution;
import com.pribedor.quotation.model.response.Transfer;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.ObjectUtils;

/**
 * Booking service implementation: it declares the injected
 * collaborators, mappers, producers and configuration values used by the
 * booking workflow.
 */
@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

	private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);

	/**
	 * getClass() uses the runtime class, so this logger's name differs from the static one only in
	 * a subclass.
	 */
	protected final CommonLogger logger = CommonLoggerFactory.getLogger(getClass());

	/**
	 * With check = false, a missing provider surfaces only when this service is first called.
	 */
	@DubboReference(check = false, version = "1.0.0")
	private CcapService ccapService;
	/**
	 * With check = false, startup does not fail when no provider is available, and calls fail at
	 * invocation instead. The timeout of 90000 ms gives 90 seconds per call. The version must
	 * match the provider's.
	 */
	@DubboReference(check = false, version = "1.0.0", timeout = 90000)
	private FlightOrderService flightOrderService;

	@DubboReference(check = false, version = "1.0.0")
	private CurrencyConverter currencyConverter;

	@Autowired
	private IOrderBizAirService iOrderBizAirService;

	@Autowired
	private IOrderContactService iOrderContactService;

	@Autowired
	private IOrderFlightService iOrderFlightService;

	@Autowired
	private IOrderFlightTransferService iOrderFlightTransferService;

	@Autowired
	private IOrderGeneralService iOrderGeneralService;

	@Autowired
	private IOrderPassengerService iOrderPassengerService;

	@Autowired
	private IOrderTicketPriceService iOrderTicketPriceService;

	@Autowired
	private IOrderSegmentService iOrderSegmentService;
	@Autowired
	private IOrderTicketService iOrderTicketService;

	@Autowired
	private BaggageOrderMapper baggageOrderMapper;
	@Autowired
	private IOrderBizAirSupplierService iOrderBizAirSupplierService;

	@Autowired
	private CommonProducer<String> commonProducer;

	@Resource
	private ServiceDomainRepository serviceDomainRepository;

	/**
	 * DateTimeFormatter is immutable, so one static instance can be shared across threads. HH is
	 * the 24-hour clock, so 13:05:00 prints as "13:05:00".
	 */
	private static final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Autowired
	private BaggageOrderItemMapper baggageOrderItemMapper;

	@Autowired
	private CheckinSeatOrderItemMapper checkinSeatOrderItemMapper;

	@Autowired
	private CheckinSeatOrderMapper checkinSeatOrderMapper;

	@Autowired
	private InsuranceOrderItemMapper insuranceOrderItemMapper;

	@Autowired
	private InsuranceOrderMapper insuranceOrderMapper;

	@Autowired
	private ServiceOrderItemMapper serviceOrderItemMapper;

	@Autowired
	private ServiceOrderMapper serviceOrderMapper;

	@Autowired
	private AncillaryBundleOrderMapper ancillaryBundleOrderMapper;

	@Autowired
	private ExtraOrderItemMapper extraOrderItemMapper;

	@Autowired
	private MQProducer mqProducer;

	/**
	 * Lowercase and space-separated. String comparisons against it must match exactly.
	 */
	public static final String FLIGHT_TRIP_ONEWAY = "one way";
	public static final String FLIGHT_TRIP_ROUND_TRIP = "round trip";



	@Autowired
	private AncillaryDomainRepository ancillaryDomainRepository;


	@Autowired
	private IOrderAdService iOrderAdService;

	@Autowired
	private IRiskifiedResultService iRiskifiedResultService;


	@Autowired
	private EmailProducer emailProducer;

	@Autowired
	private SmsProducer smsProducer;

	/**
	 * Same lazy provider check as the other Dubbo references. The generic argument is String.
	 */
	@DubboReference(version = "1.0.0",check = false)
	private PolicyChangeService<String> policyCurrencyService;

	/**
	 * This placeholder has no default, so the property must be defined for the bean to start.
	 */
	@Value("${initiate.refuse.toggle}")
	private Boolean toggle;

	@Autowired
	private TicketReservationDomain ticketReservationDomain;

	@Autowired
	private OrderPaySuccessDingNoticeDomain orderPaySuccessDingNoticeDomain;

	@Autowired
	private IOrderRecordService orderRecordService;

	@Autowired
	private RocketMQTemplate rocketMQTemplate;

	/**
	 * Producers and consumers must use this exact topic name for messages to meet.
	 */
	private static final String AncillaryTopic = "Topic_Alter_Status";

	/**
	 * The text after the colon is the default used when the property is absent. Here that is 60.
	 */
	@Value("${reservation.orderCTimeLimit:60}")
	private long orderCTimeLimit;

	/**
	 * Defaults to 1200 when the property is not configured.
	 */
	@Value("${reservation.orderBTimeLimit:1200}")
	private long orderBTimeLimit;

	/**
	 * Defaults to 1500 when the property is not configured.
	 */
	@Value("${reservation.toPayTimeLimit:1500}")
	private long toPayTimeLimit;

	/**
	 * Kept as a String with default "-40", so a malformed value is not caught at startup and only
	 * fails when parsed. The default is negative.
	 */
	@Value("${reservation.profitLowestLimit:-40}")
	private String profitLowestLimit;

	/**
	 * String-typed like the limit above, with default "3". Numeric parsing happens where it is
	 * used.
	 */
	@Value("${reservation.profitMarkUpLimit:3}")
	private String profitMarkUpLimit;

	/**
	 * String-typed, with default "0.4". A decimal default means integer parsing of this value
	 * would fail.
	 */
	@Value("${reservation.markupPriceChangeFactor:0.4}")
	private String markupPriceChangeFactor;

	@Autowired
	private IExtraOrderService extraOrderService;

	@Autowired
	private IMerchantExtraOrderService merchantExtraOrderService;

	@Autowired
	private IAncillaryBundleOrderService ancillaryBundleOrderService;

	@Autowired
	private IMerchantBaggageOrderService merchantBaggageOrderService;

	@Autowired
	private ICheckinSeatOrderService checkinSeatOrderService;

	@Autowired
	private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;

	@Autowired
	private IInsuranceOrderService insuranceOrderService;

	@Autowired
	private IMerchantInsuranceOrderService merchantInsuranceOrderService;

	/**
	 * Holds the general-order codes of five statuses, from initialized through payment failed.
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException. The list is static and shared by every instance.
	 */
	private static final List<Integer> repeatOrderList = Arrays.asList(
			OrderStatusEnum.INITIALIZED.getGeneralOrderCode(),
			OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode(),
			OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode(),
			OrderStatusEnum.CONFIRMING_PAYMENT.getGeneralOrderCode(),
			OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode()
	);

	@Autowired
	private IOrderTicketPriceSupplierService iOrderTicketPriceSupplierService;


	@Autowired
	private ExchangeRateClient exchangeRateClient;
	
    /**
     * 初始化订单
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PackageTicketOrder initiate(ReservationInfo reservationInfo){
    	// The hash covers flights, a reduced copy of each passenger and specialQuality, so a
    	// resubmission with the same data gives the same hash. A blank hash skips the reuse check
    	// and always creates a new order.
    	String sha256Hash = orderHash(reservationInfo);
        log.info("traceId:{},platform:{}, verifyRefTraceId:{} sha256Hash:{}", ProductContextHolder.getProductContext().getTraceId(),
                JSON.toJSONString(ProductContextHolder.getProductContext().getPlatformContext()),
                reservationInfo.getVerifyRefTraceId(),sha256Hash);
        if (StringUtils.isNotBlank(sha256Hash)) {
            // An exception raised before the old rows are deleted is caught below and only
            // logged. That includes the ReservationException rejections thrown inside it and any
            // parse failure. The method then goes on to create a new order number. Once the old
            // rows are deleted, an exception is rethrown so the transaction rolls back.
            boolean oldOrderRemoved = false;
            try {
                //是否存在hash碰撞
                List<OrderGeneral> hashExists = iOrderBizAirService.selectJoinList(
                        OrderGeneral.class,
                        (new MPJLambdaWrapper<OrderBizAir>()
                        .selectAll(OrderGeneral.class)
                        .selectAs(OrderBizAir::getCostPriceInfo, OrderGeneral::getCostPriceInfo)
                        .innerJoin(
                        		OrderGeneral.class, 
                        		OrderGeneral::getOrderNo, 
                        		OrderBizAir::getOrderNo)
                        .eq(
                        	OrderBizAir::getBeOdHash, 
                        	sha256Hash)
                        	.in(
                        	OrderGeneral::getOrderStatus, 
                        	repeatOrderList)
                        	.orderByDesc(
                              OrderGeneral::getInitiateCreateTime))
                );

                if (CollectionUtils.isNotEmpty(hashExists)) {
                    // Only the newest match by initiate create time is considered. Older rows with
                    // the same hash are left untouched.
                    OrderGeneral hashExist = hashExists.get(0);
                    log.info("订单存在hash碰撞，原orderNo:{}，orderStatus:{},复用次数:{}", hashExist.getOrderNo(), hashExist.getOrderStatus(), hashExist.getOrderReuse());
                    //订单状态
                    Integer orderStatus = hashExist.getOrderStatus();
                    //是否复用旧订单：0-不复用，1-复用，2-生B单成功
                    Integer noReuse = 0;
                    // The order of these checks matters. Any status code above PAYMENT_FAILED is
                    // rejected before the reuse cases are tested. A status matching none of the
                    // branches keeps noReuse at 0, which skips reuse.
                    if (orderStatus > OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode()) {
                        throw new ReservationException("订单存在hash碰撞，但是原始订单已经发起过支付 原orderNo:{}" + hashExist.getOrderNo());
                    } else if (orderStatus == OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode() || orderStatus == OrderStatusEnum.INITIALIZED.getGeneralOrderCode()) {
                        noReuse = 1;
                        log.info("订单存在hash碰撞，但是原始订单状态为初始化或者生B单失败 原orderNo:{}，此次更新后复用次数:{}", hashExist.getOrderNo(), hashExist.getOrderReuse());

                    } else if (orderStatus >= OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode()) {
                        noReuse = 2;
                        log.info("订单存在hash碰撞，原始订单状态为生B单成功 原orderNo:{}，此次更新后复用次数:{}", hashExist.getOrderNo(), hashExist.getOrderReuse());
                    }

                    // With noReuse at 0, control leaves the hash branch and a new order is
                    // created.
                    if (noReuse != 0) {
                        log.info("订单存在hash碰撞，复用原订单orderNo:{}",hashExist.getOrderNo());
                        String orderNumber = hashExist.getOrderNo();
                        // costPriceInfo comes from OrderBizAir through the join's selectAs. The
                        // price box for every age type present in this request must exist in it.
                        String costPriceInfo = hashExist.getCostPriceInfo();
                        JSONObject costPriceInfoJson = JSON.parseObject(costPriceInfo);
                        PriceBoxInfo adultPriceInfo = costPriceInfoJson.getObject("adultPriceInfo", PriceBoxInfo.class);
                        PriceBoxInfo childPriceInfo = costPriceInfoJson.getObject("childPriceInfo", PriceBoxInfo.class);
                        PriceBoxInfo infantPriceInfo = costPriceInfoJson.getObject("infantPriceInfo", PriceBoxInfo.class);
                        List<Passenger> passengers = reservationInfo.getPassengers();
                        // Only the first flight's price info is compared, for all passengers.
                        Flight flight = reservationInfo.getJourney()
                                .getFlights()
                                .get(0);
                        boolean toReuse = true;
                        for (Passenger passenger : passengers) {
                            // 出生日期为 "yyyyMMdd" 格式
                            LocalDate localDateBirthday =LocalDate.parse(passenger.getBirthday(), DateTimeFormatter.ofPattern("yyyyMMdd"));
                            boolean ageBetween7And11 = isAgeBetween7And11(localDateBirthday,reservationInfo.getJourney().getFlights(),null);
                            log.info("initiate方法,年龄是否在7-11岁:{},birthday:{},traceId:{}", ageBetween7And11,localDateBirthday, ProductContextHolder.getProductContext().getTraceId());

                            // On a ZG itinerary, a passenger aged 7 to 11 is priced as an adult.
                            // An age type other than 0, 1 or 2 matches no case and does not block
                            // reuse.
                            int ageType = ageBetween7And11 ? 0 : (int) passenger.getAgeType();
                            switch (ageType) {
                                // 成人
                                case 0:
                                    BigDecimal existAdultPrice = adultPriceInfo.getCostPrice().add(adultPriceInfo.getCostTax());
                                    BigDecimal adultPrice = flight.getAdultPriceInfo().getCostPrice().add(flight.getAdultPriceInfo().getCostTax());
                                    // Cost price plus tax may differ from the stored one by at
                                    // most 2, inclusive. For example, stored 100.00 + 20.00 =
                                    // 120.00 against a new 121.50 differs by 1.50 and still
                                    // reuses. A new 122.01 differs by 2.01 and rejects.
                                    if (existAdultPrice.subtract(adultPrice)
                                            .abs()
                                            .compareTo(new BigDecimal("2")) > 0) {
                                        toReuse = false;
                                    }
                                    break;
                                // 儿童
                                case 1:
                                    BigDecimal existChildPrice = childPriceInfo.getCostPrice().add(childPriceInfo.getCostTax());
                                    BigDecimal childPrice = flight.getChildPriceInfo().getCostPrice().add(flight.getChildPriceInfo().getCostTax());
                                    if (existChildPrice.subtract(childPrice)
                                            .abs()
                                            .compareTo(new BigDecimal("2")) > 0) {
                                        toReuse = false;
                                    }
                                    break;
                                // 婴儿
                                case 2:
                                    BigDecimal existInfantPrice = infantPriceInfo.getCostPrice().add(infantPriceInfo.getCostTax());
                                    BigDecimal infantPrice = flight.getInfantPriceInfo().getCostPrice().add(flight.getInfantPriceInfo().getCostTax());
                                    if (existInfantPrice.subtract(infantPrice)
                                            .abs()
                                            .compareTo(new BigDecimal("2")) > 0) {
                                        toReuse = false;
                                    }
                                    break;
                            }
                        }

                        if (!toReuse) {
                            throw new ReservationException("订单存在hash碰撞，但是与上一个报价差值大于2， 原orderNo:{}" + hashExist.getOrderNo());
                        }
                        //原始生单状态为生单成功的情况下，还需要判断距离生单时间是否已经超过设定值，如果超过设定值则直接失败
                        if (noReuse == 2) {
                            LocalDateTime createTime = hashExist.getCreateTime();
                            Duration duration = Duration.between(createTime, LocalDateTime.now());
                            long seconds = duration.getSeconds();
                            if (seconds >= orderBTimeLimit) {
                                throw new ReservationException("订单存在hash碰撞，但是距离B端生单时间已经超过设定的时间 原orderNo:{}" + hashExist.getOrderNo());
                            }
                        }

                        ProductContext productContext = ProductContextHolder.getProductContext();
                        PlatformContext platformContext = productContext.getPlatformContext();
                        //订单编号 
                        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new QueryWrapper<OrderBizAir>().eq("order_no", orderNumber));
                        String bizOrderNumber = orderBizAir.getBizNo();
                        //删除已存在的订单
                        oldOrderRemoved = true;
                        iOrderGeneralService.remove(new QueryWrapper<OrderGeneral>().eq("order_no", orderNumber));
                        iOrderBizAirService.remove(new QueryWrapper<OrderBizAir>().eq("order_no", orderNumber));
                        iOrderContactService.remove(new QueryWrapper<OrderContact>().eq("order_no", orderNumber));
                        // The old ticket price rows are read before their delete. They are then
                        // passed to saveTicketOrderInfo, so swapping these steps would hand it
                        // empty lists.
                        List<OrderTicketPrice> orderTicketPricesOld = iOrderTicketPriceService.lambdaQuery()
                                        .eq(OrderTicketPrice::getOrderNo, orderNumber)
                                        .list();
                        iOrderTicketPriceService.remove(new QueryWrapper<OrderTicketPrice>().eq("order_no", orderNumber));
                        List<OrderTicketPriceSupplier> orderTicketPriceSupplierOld = iOrderTicketPriceSupplierService.lambdaQuery()
                                        .eq(OrderTicketPriceSupplier::getOrderNo, orderNumber)
                                        .list();
                        iOrderTicketPriceSupplierService.remove(new QueryWrapper<OrderTicketPriceSupplier>().eq("order_no", orderNumber));
                        log.info("订单存在hash碰撞，复用原订单orderNo:{} , delete all data over.",hashExist.getOrderNo());
                        PackageTicketOrder packageTicketOrder = saveTicketOrderInfo(reservationInfo, orderNumber, bizOrderNumber, sha256Hash, platformContext, hashExist,orderTicketPricesOld,orderTicketPriceSupplierOld);
                        //发送附营MQ
                        Message<String> message = MessageBuilder.withPayload(orderNumber).build();
                        log.info("订单存在hash碰撞 清空辅营订单 orderNo:{}" ,orderNumber);
                        // This is a synchronous send, so a send failure throws into the catch
                        // below after the order has already been saved.
                        SendResult sendResult = rocketMQTemplate.syncSend("Topic_Clear_Ancillary", message);
                        log.info("订单存在hash碰撞 清空辅营订单 orderNo:{},msgResult:{}" ,orderNumber,JSON.toJSONString(sendResult));
                        return packageTicketOrder;
                    }
                }
            } catch (Exception e) {
                log.error("hash failed verifyRefTraceId:{},e.msg:{} ", reservationInfo.getVerifyRefTraceId(),e.getMessage(),e);
                if (oldOrderRemoved) {
                    throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
                }
            }
        }

        LogUtil.info(logger, "initiate-----reservationInfo: {0},traceId: {1}",
                JSON.toJSONString(reservationInfo, SerializerFeature.DisableCircularReferenceDetect), ProductContextHolder.getProductContext().getTraceId());
        ProductContext productContext = ProductContextHolder.getProductContext();
        PlatformContext platformContext = productContext.getPlatformContext();
        /**
         * 开关打开时执行refuseOrder
         */
        LogUtil.info(logger, "initiate-----toggle: {0},traceId: {1}",
        		toggle.toString(), ProductContextHolder.getProductContext().getTraceId());
        // The property has no default, so it must be set. toString on the line above also needs a
        // non-null value.
        if(Boolean.TRUE.equals(toggle)) {
        	refuseOrder(reservationInfo, productContext);
        }
        String prefix;
        String brand = platformContext.getBrand();
        // The brand match ignores case. A null or any other brand gets the WF prefix.
        if ("Skytours".equalsIgnoreCase(brand)) {
            prefix = "ST";
        } else {
            prefix = "WF";
        }
        //订单编号
        String orderNumber = OrderNumberUtil.generateOrderNumber(prefix);
        int maxAttempts = 3;
        int attempts = 0;
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNumber));
        // This loop regenerates the number up to 3 more times while it matches an existing order.
        // After the third retry the last number is used without a further check.
        while (orderGeneral != null && attempts < maxAttempts) {
        	orderNumber = OrderNumberUtil.generateOrderNumber(prefix);
        	orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNumber));
            attempts++;
        }
        LogUtil.info(logger, "initiate-----orderNumber: {0},traceId: {1},attempts:{2}", orderNumber, ProductContextHolder.getProductContext().getTraceId(),attempts);
        // For example, order number X gives the biz number XFT01.
        String bizOrderNumber = orderNumber+"FT01";
        return saveTicketOrderInfo(reservationInfo, orderNumber, bizOrderNumber,
        sha256Hash, platformContext, null,null,null);
    }

    /**
     * Only the fields copied below take part in the hash. A change to any other passenger field
     * does not change it, so such requests still count as duplicates.
     */
    private static String orderHash(ReservationInfo reservationInfo) {
        //减少特殊字段
        BeOdVo beOdVo = new BeOdVo();
        beOdVo.setFlights(reservationInfo.getJourney().getFlights());
        List<Passenger> passengers = reservationInfo.getPassengers();
        List<Passenger> copiedList = passengers.stream()
                .map(passenger -> {
                    Passenger newPassenger = new Passenger();
                    newPassenger.setAgeType(passenger.getAgeType()) // ageType
                            .setBirthday(passenger.getBirthday()) // birthday
                            .setCardExpired(passenger.getCardExpired()) // cardExpired
                            .setCardNum(passenger.getCardNum()) // cardNum
                            .setCardType(passenger.getCardType()) // cardType
                            .setGender(passenger.getGender()) // gender
                            .setLastName(passenger.getLastName()) // lastName
                            .setFirstName(passenger.getFirstName())// firstName
                            .setNationality(passenger.getNationality())//nationality
                            .setPhone(passenger.getPhone());//phone
                    return newPassenger;
                })
                .collect(Collectors.toList());
        beOdVo.setPassengers(copiedList);
        beOdVo.setSpecialQuality(reservationInfo.getSpecialQuality());
        String sha256Hash = beOdVo.getBeOdSHA256Hash(beOdVo);
        return sha256Hash;
    }

    /**
    * 年龄是否在7-11岁之间，仅在航段承运人包含ZG时判断
    */
    public  boolean isAgeBetween7And11(LocalDate birthday, List<Flight> flights, List<OrderSegment> orderSegmentList) {
        boolean isAgeBetween7And11 = false;
        Set<String> carrierSet = new HashSet<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        LocalDateTime departureDateTime;
        if (flights != null && !flights.isEmpty()) {
            // The departure is taken from the first segment of the first flight and must be in
            // yyyyMMddHHmm format.
            String depTime = flights.get(0).getSegments().get(0).getDepTime();
            departureDateTime = LocalDateTime.parse(depTime, formatter);
            for (Flight flight : flights) {
                List<Segment> segments = flight.getSegments();
                for (Segment segment : segments) {
                    carrierSet.add(segment.getCarrier());
                }
            }
        } else {
            departureDateTime = orderSegmentList.get(0).getDepDateTime();
            for (OrderSegment orderSegment : orderSegmentList) {
                carrierSet.add(orderSegment.getCarrier());
            }
        }
        // The carrier code match is exact and case-sensitive. Without a ZG carrier the result is
        // always false.
        if (carrierSet.contains("ZG")) {
            LocalDate departureDate = departureDateTime.toLocalDate();
            long daysDifference = ChronoUnit.DAYS.between(birthday, departureDate);
            // Age is whole years from days divided by 365.25, truncated. For example, born
            // 2010-01-01 and departing 2021-12-31 gives 4382 days, which is 11.997, so the age is
            // 11 and falls inside the inclusive range of 7 to 11.
            int age = (int) (daysDifference / 365.25);
            isAgeBetween7And11= age >= 7 && age <= 11;
        }
        return isAgeBetween7And11;
    }


    /**
     * Counts passengers aged 7 to 11 inclusive at departure, but only when some segment is flown
     * by carrier "ZG"; otherwise returns 0. Non-empty request flights take precedence over the
     * stored order segments.
     */
    public int countAgeBetween7And11(List<Passenger> passengers, List<Flight> flights, List<OrderPassenger> orderPassengerList, List<OrderSegment> orderSegmentList) {

        int isAgeBetween7And11Count = 0;
        Set<String> carrierSet = new HashSet<>();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        LocalDateTime departureDateTime = null;
        if (flights != null && !flights.isEmpty()) {
            // 判断是否含有ZG航司且包含7-11岁的乘客
            final String depTime = flights.get(0).getSegments().get(0).getDepTime();
            // Departure comes from the first segment of the first flight, as 12 digits in
            // yyyyMMddHHmm form; other formats throw.
            departureDateTime = LocalDateTime.parse(depTime, formatter);
            for (Flight flight : flights) {
                final List<Segment> segments = flight.getSegments();
                for (Segment segment : segments) {
                    carrierSet.add(segment.getCarrier());
                }
            }
        } else {
            // With no flights, orderSegmentList must be non-null and non-empty or this throws.
            departureDateTime = orderSegmentList.get(0).getDepDateTime();
            for (OrderSegment orderSegment : orderSegmentList) {
                carrierSet.add(orderSegment.getCarrier());
            }
        }
        if (carrierSet.contains("ZG")) {
            // Request passengers win over stored ones; orderPassengerList must then be non-null.
            if (passengers != null && !passengers.isEmpty()) {
                for (Passenger passenger : passengers) {
                    String birthday = passenger.getBirthday();
                    LocalDate birthdayDate = LocalDate.parse(birthday, DateTimeFormatter.ofPattern("yyyyMMdd"));
                    LocalDate departureDate = departureDateTime.toLocalDate();
                    // 计算两个日期之间的天数差异
                    long daysDifference = ChronoUnit.DAYS.between(birthdayDate, departureDate);
                    // 计算年龄
                    int age = (int) (daysDifference / 365.25);
                    if (age >= 7 && age <= 11) isAgeBetween7And11Count++;
                }
            } else {
                for (OrderPassenger orderPassenger : orderPassengerList) {
                    LocalDate birthday = orderPassenger.getBirthday();
                    LocalDate departureDate = departureDateTime.toLocalDate();
                    long daysDifference = ChronoUnit.DAYS.between(birthday, departureDate);
                    int age = (int) (daysDifference / 365.25);
                    if (age >= 7 && age <= 11) isAgeBetween7And11Count++;
                }
            }
        }

        return isAgeBetween7And11Count;
    }

    /**
     * Builds and saves a fresh order row. When exists is given, its status, create and initiate
     * times and jump time carry over, and orderReuse goes up by one.
     */
    private OrderGeneral saveOrderGeneral(String orderNumber, PlatformContext platformContext, ReservationInfo reservationInfo, OrderGeneral exists) {

        try {
            final OrderGeneral orderGeneral = new OrderGeneral();
            orderGeneral.setOrderNo(orderNumber);
            orderGeneral.setBrand(platformContext.getBrand());
            // cid joins brand, meta and market with underscores.
            orderGeneral.setCid(platformContext.getBrand() + "_" + platformContext.getMeta() + "_" + platformContext.getMarket());
            orderGeneral.setMeta(platformContext.getMeta());
            orderGeneral.setMarket(platformContext.getMarket());
            orderGeneral.setOrderType("机票");
            final List<Flight> flights = reservationInfo.getJourney().getFlights();
            final Flight flight = flights.get(0);
            String orderCurrency;
            // Currency falls back adult, then child, then infant; a null price info on a fallback
            // step throws.
            if (flight.getAdultPriceInfo().getOrderCurrency() != null) {
                orderCurrency = flight.getAdultPriceInfo().getOrderCurrency();
            } else if (flight.getChildPriceInfo().getOrderCurrency() != null) {
                orderCurrency = flight.getChildPriceInfo().getOrderCurrency();
            } else {
                orderCurrency = flight.getInfantPriceInfo().getOrderCurrency();
            }
            orderGeneral.setOrderCurrency(orderCurrency);
            orderGeneral.setOrderStatus(exists == null ? OrderStatusEnum.INITIALIZED.getGeneralOrderCode() : exists.getOrderStatus());
            orderGeneral.setCreateTime(exists == null ? null : exists.getCreateTime());
            orderGeneral.setInitiateCreateTime(exists == null ? LocalDateTime.now() : exists.getInitiateCreateTime());
            if (exists == null) {
                if (StringUtils.isNotBlank(reservationInfo.getJumpTime())) {
                    log.info("jumpTime:{}", reservationInfo.getJumpTime());
                    // jumpTime is epoch milliseconds, read in the server's default zone; a
                    // non-numeric value throws NumberFormatException.
                    orderGeneral.setJumpTime(Instant.ofEpochMilli(Long.parseLong(reservationInfo.getJumpTime())).atZone(ZoneId.systemDefault()).toLocalDateTime());
                }
            } else {
                orderGeneral.setJumpTime(exists.getJumpTime());
            }
            orderGeneral.setUpdateTime(LocalDateTime.now());
            orderGeneral.setCreateUserId("");
            orderGeneral.setUpdateUserId("");
            orderGeneral.setOrderReuse(exists == null ? 0 : exists.getOrderReuse() + 1);
            orderGeneral.setTraceId(ProductContextHolder.getProductContext().getTraceId());
            orderGeneral.setAzTraceId(ProductContextHolder.getProductContext().getAzTraceId());
            iOrderGeneralService.save(orderGeneral);
            log.info("orderNumber :{},id:{}", orderNumber, orderGeneral.getId());
            return orderGeneral;
        } catch (Exception e) {
            logger.error("initiate-----orderGeneral save error:", e);
            // Logged here, then propagated unchanged to the caller.
            throw e;
        }
    }

    /**
     * Builds and saves the air order row for one booking, and also writes back onto its inputs:
     * orderGeneral gets the rounded order price and is updated after the save, and reservationInfo
     * gets the completed exchange-rate JSON. Any exception is logged and rethrown.
     */
    private OrderBizAir saveOrderBizAir(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber,
                                           String odHash, PlatformContext platformContext, OrderGeneral orderGeneral) {
        try {
            Journey journey = reservationInfo.getJourney();
            List<Flight> flights = journey.getFlights();
            // An empty flight list throws here. The per-passenger prices and all currencies come
            // from the first flight only.
            Flight flight = flights.get(0);
            List<Passenger> passengers = reservationInfo.getPassengers();
            // Age types with no passengers are absent from the map, hence getOrDefault below.
            Map<Long, Long> countByAgeType = passengers.stream().collect(Collectors.groupingBy(Passenger::getAgeType, Collectors.counting()));

            BigDecimal costPrice = new BigDecimal(0);
            BigDecimal orderPrice = new BigDecimal(0);
            BigDecimal payPrice = new BigDecimal(0);

            // age types: 0 = adult, 1 = child, 2 = infant
            Long adultCount = countByAgeType.getOrDefault(0L, 0L);
            Long childCount = countByAgeType.getOrDefault(1L, 0L);
            Long infantCount = countByAgeType.getOrDefault(2L, 0L);

            PriceBoxInfo adultPriceInfo = flights.get(0).getAdultPriceInfo();
            BigDecimal adultPriceInfoCostPrice = processPriceInfo(adultPriceInfo, "cost");
            BigDecimal adultPriceInfoSalePrice = processPriceInfo(adultPriceInfo, "sale");
            BigDecimal adultPriceInfoPromotionPrice = processPriceInfo(adultPriceInfo, null);

            PriceBoxInfo childPriceInfo = flights.get(0).getChildPriceInfo();
            BigDecimal childPriceInfoCostPrice = processPriceInfo(childPriceInfo, "cost");
            BigDecimal childPriceInfoSalePrice = processPriceInfo(childPriceInfo, "sale");
            BigDecimal childPriceInfoPromotionPrice = processPriceInfo(childPriceInfo, null);

            PriceBoxInfo infantPriceInfo = flights.get(0).getInfantPriceInfo();
            BigDecimal infantPriceInfoCostPrice = processPriceInfo(infantPriceInfo, "cost");
            BigDecimal infantPriceInfoSalePrice = processPriceInfo(infantPriceInfo, "sale");
            BigDecimal infantPriceInfoPromotionPrice = processPriceInfo(infantPriceInfo, null);

            // children aged 7 to 11 are priced as adults
            int age7To11Count = countAgeBetween7And11(passengers,reservationInfo.getJourney().getFlights(),null,null);
            log.info("saveOrderBizAir age7To11Count:{},traceId:{}",age7To11Count, ProductContextHolder.getProductContext().getTraceId());
            // Moves children into the adult count, so the totals and markups below use adult
            // prices for them. Example: 2 adults and 1 nine-year-old become adultCount 3 and
            // childCount 0.
            if(age7To11Count>0){
                adultCount+=age7To11Count;
                childCount-=age7To11Count;
            }


            // Example: adult cost 100, child 80 and infant 10, with 2 adults, 1 child and 1
            // infant, give 200 + 80 + 10 = 290.
            costPrice = costPrice.add(adultPriceInfoCostPrice.multiply(new BigDecimal(adultCount)))
                    .add(childPriceInfoCostPrice.multiply(new BigDecimal(childCount)))
                    .add(infantPriceInfoCostPrice.multiply(new BigDecimal(infantCount)));
            orderPrice = orderPrice.add(adultPriceInfoSalePrice.multiply(new BigDecimal(adultCount)))
                    .add(childPriceInfoSalePrice.multiply(new BigDecimal(childCount)))
                    .add(infantPriceInfoSalePrice.multiply(new BigDecimal(infantCount)));
            payPrice = payPrice.add(adultPriceInfoPromotionPrice.multiply(new BigDecimal(adultCount)))
                    .add(childPriceInfoPromotionPrice.multiply(new BigDecimal(childCount)))
                    .add(infantPriceInfoPromotionPrice.multiply(new BigDecimal(infantCount)));

            OrderBizAir orderBizAir = new OrderBizAir();
            orderBizAir.setBizNo(bizOrderNumber);
            orderBizAir.setOrderNo(orderNumber);
            orderBizAir.setSpliceAirport(reservationInfo.getSpliceAirport()).setSpliceType(reservationInfo.getSpliceType());
            orderBizAir.setVerifyRefTraceId(reservationInfo.getVerifyRefTraceId());
            BigDecimal verifyPriceChangeAmount = reservationInfo.getVerifyPriceChangeAmount();
            // Null or zero leaves the field unset rather than storing a zero.
            if(verifyPriceChangeAmount !=null && verifyPriceChangeAmount.compareTo(BigDecimal.ZERO) != 0){
                orderBizAir.setVerifyPriceChangeAmount(verifyPriceChangeAmount);
            }


            orderBizAir.setBrand(platformContext.getBrand());
            // Built as brand_meta_market. A null part appears as the text "null".
            String cid = platformContext.getBrand() + "_" + platformContext.getMeta() + "_" + platformContext.getMarket();
            orderBizAir.setCid(cid);

            orderBizAir.setMeta(platformContext.getMeta());
            orderBizAir.setMarket(platformContext.getMarket());
            // Maps the general order's status code to the product order code.
            OrderStatusEnum orderBizAirStatusEnum = OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus());
            Integer orderStatusEnumCode = orderBizAirStatusEnum.getProductOrderCode();
            orderBizAir.setOrderStatus(orderStatusEnumCode);
            // Rounded to 2 places. The same rounded order price is copied onto orderGeneral.
            orderBizAir.setCostPrice(BigDecimalUtil.customRound(costPrice,2));
            orderBizAir.setCostCurrency(flight.getAdultPriceInfo().getCostCurrency());
            orderBizAir.setOrderPrice(BigDecimalUtil.customRound(orderPrice,2));
            orderGeneral.setOrderPrice(BigDecimalUtil.customRound(orderPrice,2));
            orderBizAir.setOrderCurrency(flight.getAdultPriceInfo().getOrderCurrency());
            orderBizAir.setPayPrice(BigDecimalUtil.customRound(payPrice,2));
            orderBizAir.setPayCurrency(flight.getAdultPriceInfo().getPromotionCurrency());
            orderBizAir.setSearchCurrency(flight.getCurrency());
            orderBizAir.setVerifyCurrency(flight.getVerifyCurrency());
            ProductContext productContext = ProductContextHolder.getProductContext();

            Environment environment = productContext.getEnvironment();
            orderBizAir.setOrderClientInfo(JSON.toJSONString(environment));
            orderBizAir.setLanguage(productContext.getPlatformContext().getLang().toLowerCase());
            String userAgent = environment.getUserAgent();
            if(StringUtils.isNotBlank(userAgent)){
                // A blank agent, or one containing Windows or Macintosh, counts as PC. Any other
                // agent counts as Mobile.
                if(userAgent.contains("Windows")||userAgent.contains("Macintosh")){
                    orderBizAir.setDeviceType("PC");
                }else{
                    orderBizAir.setDeviceType("Mobile");
                }
            }else{
                orderBizAir.setDeviceType("PC");
            }
            // Order time is now, while the create time is taken from orderGeneral further down.
            orderBizAir.setOrderTime(LocalDateTime.now());
            orderBizAir.setOrderSource("\u539f\u5355");
            // make sure the order exchange rates hold both USD-to-order and order-to-USD
            String orderExchangeRateStr = reservationInfo.getOrderExchangeRate();
            JSONObject orderExchangeRateJson;
            // Existing rates are kept and only missing directions are fetched. Example: order
            // currency EUR needs keys "USD-EUR" and "EUR-USD".
            if (!StringUtils.isBlank(orderExchangeRateStr)) {
                orderExchangeRateJson = JSON.parseObject(orderExchangeRateStr);
                JSONObject usdRate = orderExchangeRateJson.getJSONObject("USD-" + orderBizAir.getOrderCurrency());
                if (usdRate == null) {
                    InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate("USD", orderBizAir.getOrderCurrency());
                    CurrencyExchangeRate usdToSearch = exchangeRate.getBusinessObject();
                    orderExchangeRateJson.put("USD-" + orderBizAir.getOrderCurrency(), usdToSearch);
                }
                JSONObject order2UsdRate = orderExchangeRateJson.getJSONObject(orderBizAir.getOrderCurrency() + "-USD");
                if (order2UsdRate == null) {
                    InfraResult<CurrencyExchangeRate> exchangeRates = currencyConverter.getExchangeRate(orderBizAir.getOrderCurrency(), "USD");
                    CurrencyExchangeRate order2Usd = exchangeRates.getBusinessObject();
                    orderExchangeRateJson.put(orderBizAir.getOrderCurrency() + "-USD", order2Usd);
                }
                // Written back so the caller and the stored row see the same rates.
                reservationInfo.setOrderExchangeRate(orderExchangeRateJson.toJSONString());
            } else {
                InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate("USD", orderBizAir.getOrderCurrency());
                CurrencyExchangeRate usdToSearch = exchangeRate.getBusinessObject();

                orderExchangeRateJson = new JSONObject();
                orderExchangeRateJson.put("USD-" + orderBizAir.getOrderCurrency(), usdToSearch);

                InfraResult<CurrencyExchangeRate> exchangeRates = currencyConverter.getExchangeRate(orderBizAir.getOrderCurrency(), "USD");
                CurrencyExchangeRate order2Usd = exchangeRates.getBusinessObject();
                orderExchangeRateJson.put(orderBizAir.getOrderCurrency() + "-USD", order2Usd);
                reservationInfo.setOrderExchangeRate(orderExchangeRateJson.toJSONString());
            }

            orderBizAir.setOrderExchangeRate(reservationInfo.getOrderExchangeRate());


            String supplier = "";
            Boolean split = reservationInfo.getSplit();
            List<String> supplierNames = new ArrayList<>();
            for (Flight flight1 : flights) {
                List<Segment> segments = flight1.getSegments();
                // split bookings keep only the supplier prefix before "_"
                if (split) {
                    // Example: "X_Y" becomes "X". Duplicates are removed before joining with
                    // commas.
                    supplierNames.addAll(segments.stream().map(s -> s.getSupplier().split("_")[0]).collect(Collectors.toList()));
                } else {
                    supplierNames.addAll(segments.stream().map(Segment::getSupplier).collect(Collectors.toList()));
                }
            }
            supplier = String.join(",", supplierNames.stream().distinct().collect(Collectors.toList()));
            orderBizAir.setSupplier(supplier);
            orderBizAir.setParentOrderNo(orderBizAir.getBizNo());

            // Rule details from all flights are merged, so a key repeated on a later flight
            // overwrites the earlier value. dynamicAdjustPriceInfo ends up holding the last
            // flight's policy.
            Map<String, String> map = new HashMap<>();
            for (Flight flight1 : flights) {
                map.putAll(flight1.getAdultPriceInfo().getRuleDetails() == null ? new HashMap<>() : flight1.getAdultPriceInfo().getRuleDetails());
                map.put("dynamicAdjustPriceInfo", JSON.toJSONString(flight1.getAdultPriceInfo().getDiscountMarkupPolicyInfo()));
            }
            orderBizAir.setPriceSpecialRules(new Gson().toJson(map));
            // expected profit = order price in USD - cost price - meta markup - payment markup
            try {
                CurrencyExchangeRate order2UsdRate = orderExchangeRateJson.getObject(orderBizAir.getOrderCurrency() + "-USD", CurrencyExchangeRate.class);
                String metas = map.get("META");
                String payments = map.get("PAYMENT");
                // When the rule key is absent, the parsed array is null and the isNotEmpty check
                // skips it, so that markup stays zero.
                JSONArray meta = JSON.parseArray(metas);
                JSONArray payment = JSON.parseArray(payments);

                Map<String, OfferPricePolicyDetail> metaPassengerTypeMap = new HashMap<>();
                Map<String, OfferPricePolicyDetail> payPassengerTypeMap = new HashMap<>();
                if (CollectionUtils.isNotEmpty(meta)) {
                    for (int i = 0; i < meta.size(); i++) {
                        OfferPricePolicyDetail metaObject = meta.getObject(i, OfferPricePolicyDetail.class);
                        String passengerType = metaObject.getPassengerType();
                        // If a passenger type repeats, the later entry wins.
                        metaPassengerTypeMap.put(passengerType, metaObject);
                    }
                }

                if (CollectionUtils.isNotEmpty(payment)) {
                    for (int i = 0; i < payment.size(); i++) {
                        OfferPricePolicyDetail metaObject = payment.getObject(i, OfferPricePolicyDetail.class);
                        String passengerType = metaObject.getPassengerType();
                        payPassengerTypeMap.put(passengerType, metaObject);
                    }
                }
                BigDecimal markupMeta = BigDecimal.ZERO;
                BigDecimal markupPayment = BigDecimal.ZERO;
                // Copies are needed because the lambdas below require effectively final values,
                // and adultCount may have been reassigned when children were priced as adults.
                long finalAdultCount = adultCount;
                long finalChildCount = childCount;
                long finalInfantCount = infantCount;
                // Each markup is addPrice times the passenger count of that type, and a type
                // without a policy adds zero. Example: ADT addPrice 5 with 3 adults gives 15.
                markupMeta = markupMeta.add(Optional.ofNullable(metaPassengerTypeMap.get("ADT"))
                        .map(m -> m.getAddPrice().multiply(new BigDecimal(finalAdultCount))).orElse(BigDecimal.ZERO))
                        .add(Optional.ofNullable(metaPassengerTypeMap.get("CHD"))
                                .map(m -> m.getAddPrice().multiply(new BigDecimal(finalChildCount))).orElse(BigDecimal.ZERO))
                        .add(Optional.ofNullable(metaPassengerTypeMap.get("INF"))
                                .map(p -> p.getAddPrice().multiply(new BigDecimal(finalInfantCount))).orElse(BigDecimal.ZERO));

                markupPayment = markupPayment.add(Optional.ofNullable(payPassengerTypeMap.get("ADT"))
                        .map(m -> m.getAddPrice().multiply(new BigDecimal(finalAdultCount))).orElse(BigDecimal.ZERO))
                        .add(Optional.ofNullable(payPassengerTypeMap.get("CHD"))
                                .map(m -> m.getAddPrice().multiply(new BigDecimal(finalChildCount))).orElse(BigDecimal.ZERO))
                        .add(Optional.ofNullable(payPassengerTypeMap.get("INF"))
                                .map(p -> p.getAddPrice().multiply(new BigDecimal(finalInfantCount))).orElse(BigDecimal.ZERO));


                // Example: order price 300 with a rate of 1.1 gives 330. With cost 290, meta
                // markup 15 and payment markup 3, the profit is 22, stored as USD.
                BigDecimal flightProfit = orderBizAir.getOrderPrice()
                        .multiply(order2UsdRate.getExChangeRate())
                        .subtract(orderBizAir.getCostPrice()).subtract(markupMeta).subtract(markupPayment);
                orderBizAir.setExpectProfit(flightProfit).setExpectProfitCurrency("USD");
                log.info("init \u8ba1\u7b97\u9884\u671f\u5229\u6da6 orderNo:{},profit:{}", orderNumber, flightProfit.toPlainString());
            } catch (Exception e) {
                log.error("init biz_air \u8ba1\u7b97\u9884\u671f\u5229\u6da6error orderNo:{}", orderNumber, e);
            }
            orderBizAir.setCreateTime(orderGeneral.getInitiateCreateTime());
            orderBizAir.setUpdateTime(LocalDateTime.now());
            orderBizAir.setOfferType(reservationInfo.getOfferType());
            orderBizAir.setGroupCode(reservationInfo.getGroupCode());
            orderBizAir.setCreateUserId("");
            orderBizAir.setUpdateUserId("");
            // The issue deadline is fixed at 24 hours after this call.
            orderBizAir.setIssueDeadline(LocalDateTime.now().plusHours(24L));

            Map<String, BigDecimal> orderDetailRate = new HashMap<>();
            // A USD currency gets rate 1 without calling the converter. Keys are SearchToUSDRate,
            // OrderTotal, Flight, FlightPriceChange and UsdToCny.
            if (! "USD".equals(orderBizAir.getSearchCurrency())) {
                InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate(orderBizAir.getSearchCurrency(), "USD");
                CurrencyExchangeRate searchToVerify = exchangeRate.getBusinessObject();
                BigDecimal searchToVerifyRate = searchToVerify.getExChangeRate();
                orderDetailRate.put("SearchToUSDRate", searchToVerifyRate);
            }else {
                orderDetailRate.put("SearchToUSDRate", new BigDecimal(1));
            }
            if (! "USD".equals(orderBizAir.getOrderCurrency())) {
                InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate(orderBizAir.getOrderCurrency(), "USD");
                CurrencyExchangeRate orderToUSD = exchangeRate.getBusinessObject();
                BigDecimal orderToUSDRate = orderToUSD.getExChangeRate();
                orderDetailRate.put("OrderTotal", orderToUSDRate);
            }else {
                orderDetailRate.put("OrderTotal", new BigDecimal(1));
            }
            // flight rates convert the cost currency into the verify currency
            if (! "USD".equals(orderBizAir.getCostCurrency())) {
                InfraResult<CurrencyExchangeRate> exchangeRate  = currencyConverter.getExchangeRate(orderBizAir.getCostCurrency(), orderBizAir.getVerifyCurrency());
                CurrencyExchangeRate costToVerify = exchangeRate.getBusinessObject();
                BigDecimal costToVerifyExChangeRate = costToVerify.getExChangeRate();
                orderDetailRate.put("Flight", costToVerifyExChangeRate);
                orderDetailRate.put("FlightPriceChange", costToVerifyExChangeRate);
            }else {
                orderDetailRate.put("Flight", new BigDecimal(1));
                orderDetailRate.put("FlightPriceChange", new BigDecimal(1));
            }
            // Always fetched, whatever the booking's currencies are.
            InfraResult<CurrencyExchangeRate> exchangeRate = currencyConverter.getExchangeRate("USD", "CNY");
            CurrencyExchangeRate usdToCny = exchangeRate.getBusinessObject();
            BigDecimal usdToCnyExChangeRate = usdToCny.getExChangeRate();
            orderDetailRate.put("UsdToCny", usdToCnyExChangeRate);

            orderBizAir.setOrderDetailRate(JSON.toJSONString(orderDetailRate));

            Integer segmentCount = processSegmentCount(reservationInfo);

            orderBizAir.setSegmentCount(segmentCount);

            Map<String, String> ruleDetails = adultPriceInfo.getRuleDetails();
            String flightAutoAdjustPrices = ruleDetails == null ? null : ruleDetails.get(PolicyType.FlightAutoAdjustPrice.name());
            log.info("\u81ea\u52a8\u8c03\u4ef7 orderNo:{},policy:{}", orderNumber, flightAutoAdjustPrices);
            // The literal "null" counts as no policy, because serialising a null value produces
            // that text.
            if (StringUtils.isNotBlank(flightAutoAdjustPrices) && !StringUtils.equals("null", flightAutoAdjustPrices)) {
                List<OfferPricePolicyDetail> offerPricePolicyDetails = JSON.parseArray(flightAutoAdjustPrices, OfferPricePolicyDetail.class);
                if (CollectionUtils.isNotEmpty(offerPricePolicyDetails)) {
                    Map<String, OfferPricePolicyDetail> policyDetailMap = offerPricePolicyDetails.stream()
                            .collect(Collectors.toMap(OfferPricePolicyDetail::getPassengerType, policy -> policy));
                    if (policyDetailMap != null) {
                        // Only the ADT addPrice is summed, once per order, not multiplied by
                        // passenger count.
                        BigDecimal autoPrice = Stream.of("ADT").map(key -> Optional.ofNullable(policyDetailMap.get(key))
                                        .map(OfferPricePolicyDetail::getAddPrice)
                                        .orElse(BigDecimal.ZERO))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        orderBizAir.setAutoPriceFee(autoPrice).setAutoPriceCurrency(policyDetailMap.get("ADT").getCurrency());
                    }
                }
            }
            orderBizAir.setBeOdHash(odHash);
            // Keeps a snapshot of all three price boxes as JSON alongside the totals.
            JSONObject costPriceInfo = new JSONObject();
            costPriceInfo.put("adultPriceInfo",adultPriceInfo);
            costPriceInfo.put("childPriceInfo",childPriceInfo);
            costPriceInfo.put("infantPriceInfo",infantPriceInfo);
            orderBizAir.setCostPriceInfo(costPriceInfo.toJSONString());
            String metaClickId = platformContext.getClickId();
            orderBizAir.setMetaClickId(metaClickId);
            boolean isVerify = reservationInfo.isVerify();
            // 1 = split booking, 0 = not split
            orderBizAir.setSplicingTag(split?1:0);
            // Stored as 1 for verified and 0 otherwise.
            orderBizAir.setIsVerify(isVerify?1:0);
            orderBizAir.setCSplitType(reservationInfo.getCSplitType());
            orderBizAir.setBSplitType(reservationInfo.getBSplitType());
            // The air order is saved before orderGeneral is updated with the new order price.
            iOrderBizAirService.save(orderBizAir);
            iOrderGeneralService.updateById(orderGeneral);

            return orderBizAir;
        } catch (Exception e) {
            logger.error("initiate-----OrderBizAir save error:", e);
            // This compiles without a throws clause because the try body throws only unchecked
            // exceptions, so the rethrow keeps that type.
            throw e;
        }
    }


    /**
     * 保存订单联系人信息
     *
     * @param reservationInfo
     * @param orderNumber
     * @param bizOrderNumber
     */
    private void saveOrderContact(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber) {
        try {
            OrderContact orderContact = new OrderContact();
            Contact contact = reservationInfo.getContact();
            orderContact.setContactId(UUIDGenerator.getUUID());
            orderContact.setOrderNo(orderNumber);
            orderContact.setBizNo(bizOrderNumber);
            if(contact.getName()!=null){
                orderContact.setName(contact.getName());
            }
            orderContact.setAddress("");
            orderContact.setPostcode("");
            if(contact.getEmail()!=null){
                orderContact.setEmail(contact.getEmail());
            }
            if(contact.getMobile()!=null){
                // Mobile is expected as "area-number", e.g. "86-13800000000" gives areaCode "86"
                // and mobile "13800000000". Without a dash, index 1 throws and no contact is
                // saved. Text after a second dash is dropped.
                orderContact.setAreaCode(contact.getMobile().split("-")[0]);
                orderContact.setMobile(contact.getMobile().split("-")[1]);
            }
            orderContact.setCreateTime(LocalDateTime.now());
            orderContact.setUpdateTime(LocalDateTime.now());
            orderContact.setCreateUserId("");
            orderContact.setUpdateUserId("");
            iOrderContactService.save(orderContact);
        } catch (Exception e) {
            logger.error("initiate-----orderContact save error:", e);
            throw e;
        }
    }

    /**
     * 航班信息
     * 入库航段
     *
     * @param reservationInfo
     * @param orderNumber
     * @param bizOrderNumber
     */
    private Journey saveOrderFlight(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber,Map<String, String> segmentOrderMap ,List<OrderPassenger> orderPassengerList) {
        try {
            Journey journey = reservationInfo.getJourney();
            int i = 0;
            List<Flight> flights = journey.getFlights();
            for (Flight flight : flights) {
                // A new list is made for each flight, so the tickets saved below only reference
                // this flight's segment ids.
                List<String> segmentIds = new ArrayList<>();
                List<Segment> segments = flight.getSegments();
                //起飞时间，到达时间等根据segment多段或者单段来判断是哪个时间取segment的最后一个，还是取第一个
                OrderFlight orderFlight = new OrderFlight();
                orderFlight.setFlightId(UUIDGenerator.getUUID());
                orderFlight.setOrderNo(orderNumber);
                orderFlight.setBizNo(bizOrderNumber);
                orderFlight.setTripType(flight.getTripType());
                // Pre-increment makes flightSequence start at 1 and follow the order of
                // journey.getFlights().
                orderFlight.setFlightSequence(++i);
                String arrAirport;
                String depTime;
                String arrTime;
                // A flight takes its departure from the first segment and its arrival from the
                // last. If the segment list is empty, neither branch runs and the flight row is
                // saved without airports, times or duration.
                if (segments.size() == 1) {
                    orderFlight.setDepAirportCode(segments.get(0).getDepAirport());
                    orderFlight.setDepCityCode(segments.get(0).getDepCityCode());
                    arrAirport = segments.get(0).getArrAirport();
                    orderFlight.setArrAirportCode(arrAirport);
                    orderFlight.setArrCityCode(segments.get(0).getArrCityCode());
                    depTime = segments.get(0).getDepTime();
                    arrTime = segments.get(0).getArrTime();
                    orderFlight.setDuration(flight.getDuration());
                    orderFlight.setDepTime(depTime);
                    orderFlight.setArrTime(arrTime);
                } else if (segments.size() > 1) {
                    orderFlight.setDepAirportCode(segments.get(0).getDepAirport());
                    orderFlight.setDepCityCode(segments.get(0).getDepCityCode());
                    arrAirport = segments.get(segments.size() - 1).getArrAirport();
                    orderFlight.setArrAirportCode(arrAirport);
                    orderFlight.setArrCityCode(segments.get(segments.size() - 1).getArrCityCode());
                    depTime = segments.get(0).getDepTime();
                    arrTime = segments.get(segments.size() - 1).getArrTime();
                    orderFlight.setDuration(flight.getDuration());
                    orderFlight.setDepTime(depTime);
                    orderFlight.setArrTime(arrTime);
                }
                // The times as datetimes, read by getDetail and isSupportSecondBaggage.
                if (orderFlight.getDepTime() != null) {
                    orderFlight.setDepTimeDb(getLocalDateTime(orderFlight.getDepTime())).setArrTimeDb(getLocalDateTime(orderFlight.getArrTime()));
                }
                orderFlight.setCreateTime(LocalDateTime.now());
                orderFlight.setUpdateTime(LocalDateTime.now());
                orderFlight.setCreateUserId("");
                orderFlight.setUpdateUserId("");
                iOrderFlightService.save(orderFlight);
                // Must run before the ticket loop. It fills segmentIds and writes the generated
                // ids back onto the Segment objects, and the tickets and transfers read them from
                // there.
                List<Segment> segmentList = saveOrderSegment(reservationInfo,segments, flight, orderNumber, bizOrderNumber, orderFlight.getFlightId(), segmentIds,segmentOrderMap);
                LogUtil.info(logger,"initiate-----orderFlight方法,saveOrderSegment方法,segmentList: {0}",JSON.toJSONString(segmentList));
                flight.setSegments(segmentList);
                for (OrderPassenger orderPassenger : orderPassengerList) {
                    // One ticket per passenger per flight. The segments passed here are the same
                    // list that saveOrderSegment returned, now carrying the generated ids.
                    saveOrderTicket(orderNumber, bizOrderNumber, segmentIds,  orderPassenger.getPassengerId(), flight, orderPassenger.getPassengerType(), segments);
                }
            }
            // Prices are saved once per passenger, after every flight is stored. The supplier
            // price reads only flights.get(0), so an empty flight list throws here.
            for (OrderPassenger orderPassenger : orderPassengerList) {
                saveOrderTicketPrice(orderNumber, bizOrderNumber,  orderPassenger, flights, null);
                saveOrderTicketPriceSupplier(orderNumber, bizOrderNumber,  orderPassenger.getPassengerId(), orderPassenger.getPassengerType(), flights.get(0),reservationInfo.getPriceBoxInfoBySupplierMap(),null);
            }
            journey.setFlights(flights);
            return journey;
        } catch (Exception e) {
            logger.error("initiate-----orderFlight save error:", e);
            throw e;
        }
    }

    /**
     * 航段
     *
     * @param segments
     * @param orderNumber
     * @param bizOrderNumber
     * @param flightId       订单航班ID
     */
    private List<Segment> saveOrderSegment(ReservationInfo reservationInfo,List<Segment> segments, Flight flight, String orderNumber, String bizOrderNumber, String flightId, List<String> segmentIds,Map<String, String> segmentOrderMap  ) {
        LogUtil.info(logger,"initiate-----segments: {0}",JSON.toJSONString(segments));
        new CountryCityAirportCodeReq();
        try {
            for (Segment segment : segments) {
                OrderSegment orderSegment = new OrderSegment();
                orderSegment.setSegmentId(UUIDGenerator.getUUID());
                // The id is copied onto the request model so later steps and the returned Journey
                // can refer to the stored segment.
                segment.setSegmentId(orderSegment.getSegmentId());
                segmentIds.add(orderSegment.getSegmentId());
                orderSegment.setOrderNo(orderNumber);
                orderSegment.setBizNo(bizOrderNumber);
                orderSegment.setFlightId(flightId);
                orderSegment.setCarrier(segment.getCarrier());
                orderSegment.setFlightNo(segment.getFlightNumber());
                orderSegment.setOperatingCarrier(segment.getOperatingCarrier());
                orderSegment.setOperatingFlightNo(segment.getOperatingFlightNo());
                orderSegment.setCabinClass(segment.getCabinClass());
                orderSegment.setCabin(String.valueOf(segment.getCabin()));
                orderSegment.setFareBasis(segment.getFareBasis());
                // Code share is stored as the literal text "是" or "否", not as a boolean.
                orderSegment.setCodeShare(segment.getCodeShare()?"是":"否");
                orderSegment.setDepAirportCode(segment.getDepAirport());
                orderSegment.setDepCityCode(segment.getDepCityCode());
                orderSegment.setDepCountryCode(segment.getDepCountryCode());
                orderSegment.setDepTerminal(segment.getDepTerminal());
                orderSegment.setDepDateTime(getLocalDateTime(segment.getDepTime()));
                orderSegment.setArrDateTime(getLocalDateTime(segment.getArrTime()));
                orderSegment.setArrAirportCode(segment.getArrAirport());
                orderSegment.setArrCountryCode(segment.getArrCountryCode());
                orderSegment.setArrCityCode(segment.getArrCityCode());
                orderSegment.setArrTerminal(segment.getArrTerminal());
                orderSegment.setDuration(segment.getDuration());
                orderSegment.setAircraftCode(segment.getAircraftCode());

                orderSegment.setStopAirport(segment.getStopAirports());
                orderSegment.setStopCity(segment.getStopCities());

                orderSegment.setPenaltyId(segment.getPenaltyRefKey());

                String penaltyInfo = segment.getPenaltyInfo();
                orderSegment.setPenaltyInfo(penaltyInfo);
                // Each key is the MD5 digest of its text, so identical penalty texts always get
                // identical keys.
                String penaltyInfoKey = MD5Util.MD5(penaltyInfo);
                orderSegment.setPenaltyInfoKey(penaltyInfoKey);
                String supplierPenaltyInfo = segment.getSupplierPenaltyInfo();
                orderSegment.setSupplierPenaltyInfo(supplierPenaltyInfo);
                String supplierPenaltyInfoKey = MD5Util.MD5(supplierPenaltyInfo);
                orderSegment.setSupplierPenaltyInfoKey(supplierPenaltyInfoKey);
                orderSegment.setSupplierBaggageInfo(segment.getSupplierBaggageInfo());
                orderSegment.setBaggageInfo(segment.getBaggageInfo());
                orderSegment.setAirlineCode(segment.getAirlineCode());
                orderSegment.setCarrierName(segment.getCarrierName());
                orderSegment.setOperatingCarrierName(segment.getOperatingCarrierName());
                orderSegment.setCreateTime(LocalDateTime.now());
                orderSegment.setUpdateTime(LocalDateTime.now());
                orderSegment.setCreateUserId("");
                orderSegment.setUpdateUserId("");
                orderSegment.setPenaltyInfoTwentyFourFree(segment.getPenalty24Free());

                // The supplier order map is keyed "DEP-ARR", e.g. "PEK-FRA". If the route has no
                // entry, bizSupplierNo stays unset. If the same route appears twice in an order,
                // both segments get the same supplier number.
                if(segmentOrderMap.containsKey(segment.getDepAirport()+"-"+segment.getArrAirport())){
                    orderSegment.setBizSupplierNo(segmentOrderMap.get(segment.getDepAirport()+"-"+segment.getArrAirport()));
                }

                iOrderSegmentService.save(orderSegment);
            }
        } catch (Exception e) {
            logger.error("initiate-----orderSegment save error:", e);
            throw e;
        }
        // Called only after every segment is saved, because the transfer rows link the segment ids
        // assigned in the loop above. It sits outside the try and logs its own errors.
        saveOrderFlightTransfer(segments, orderNumber, bizOrderNumber, flightId, flight);
        return segments;
    }

    public LocalDateTime getLocalDateTime(String time) {
        // Expects exactly 12 digits for year, month, day, hour and minute, with no seconds or
        // separators. Any other shape throws DateTimeParseException and aborts the segment save.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        LocalDateTime dateTime = LocalDateTime.parse(time, formatter);
        return dateTime;
    }

    /**
     * 中转
     *
     * @param segments
     * @param orderNumber
     * @param bizOrderNumber
     * @param flightId
     * @param flight
     */
    private void saveOrderFlightTransfer(List<Segment> segments, String orderNumber, String bizOrderNumber, String flightId, Flight flight) {

        try {
            // One transfer row per adjacent pair: n segments give n-1 rows, and a single segment
            // gives none. transferStep is 1-based.
            for (int i = 0; i < segments.size() - 1; i++) {
                Segment currentSegment = segments.get(i);
                Segment nextSegment = segments.get(i + 1);
                OrderFlightTransfer orderFlightTransfer = new OrderFlightTransfer();
                orderFlightTransfer.setFlightDetailId(UUIDGenerator.getUUID());
                orderFlightTransfer.setOrderNo(orderNumber);
                orderFlightTransfer.setFlightId(flightId);
                orderFlightTransfer.setBizNo(bizOrderNumber);
                orderFlightTransfer.setSegmentIdRef(currentSegment.getSegmentId() + "," + nextSegment.getSegmentId());
                //是否跨天 根据segmentVerifyId匹配
                List<CrossDayDetail> crossDayDetails = flight.getCrossDayDetails();
                for (CrossDayDetail crossDayDetail : crossDayDetails) {
                    // The cross-day flag is matched on segmentVerifyId, not on the new segmentId.
                    // If several details match, the last one wins. If none match, crossDay stays
                    // unset.
                    if (crossDayDetail.getSegmentRefs().contains(currentSegment.getSegmentVerifyId()) && crossDayDetail.getSegmentRefs().contains(nextSegment.getSegmentVerifyId())) {
                        //是否跨天
                        orderFlightTransfer.setCrossDay(crossDayDetail.getCrossDay());
                    }
                }
                orderFlightTransfer.setTransferAirport(nextSegment.getDepAirport());
                orderFlightTransfer.setTransferArrTerminal(nextSegment.getDepTerminal());
                orderFlightTransfer.setTransferDepTerminal(currentSegment.getArrTerminal());
                orderFlightTransfer.setTransferFlightNumber(nextSegment.getFlightNumber());
                orderFlightTransfer.setTransferOperatingFlightNo(nextSegment.getOperatingFlightNo());
                orderFlightTransfer.setTransferOperatingCarrier(nextSegment.getOperatingCarrier());
                //转机城市 停留时间 没有中转信息时转机城市为空
                if (flight.getTransfer() != null && flight.getTransfer().size() > 0) {
                    for (Transfer transfer : flight.getTransfer()) {
                        if (transfer.getTransferFromSegmentId().equals(currentSegment.getSegmentVerifyId()) && transfer.getTransferToSegmentId().equals(nextSegment.getSegmentVerifyId())) {
                            orderFlightTransfer.setTransferCity(transfer.getTransferCity());
                            orderFlightTransfer.setTransferDuration(transfer.getTransferDuration());
                        }
                    }
                } else {
                    orderFlightTransfer.setTransferCity("");
                }
                orderFlightTransfer.setTransferStep(i + 1);
                orderFlightTransfer.setCreateTime(LocalDateTime.now());
                orderFlightTransfer.setUpdateTime(LocalDateTime.now());
                orderFlightTransfer.setCreateUserId("");
                orderFlightTransfer.setUpdateUserId("");
                iOrderFlightTransferService.save(orderFlightTransfer);
            }
        } catch (Exception e) {
            logger.error("initiate-----orderFlightTransfer save error:", e);
            throw e;
        }
    }


    /**
     * The first key joins the current departure with the next arrival. For PEK→FRA and FRA→JFK the
     * keys are "PEK_JFK" and "FRA_JFK". Returns "" unless both keys are found in the map.
     */
    public String getSegmentId(Map<String, OrderSegment> map, Segment currentSegment, Segment nextSegment) {
        //中转下一段机场和之前的机场进行组合
        String currentSegmentKey = currentSegment.getDepAirport() + "_" + nextSegment.getArrAirport();
        String nextSegmentKey = nextSegment.getDepAirport() + "_" + nextSegment.getArrAirport();
        OrderSegment currentOrderSegment = null;
        OrderSegment nextOrderSegment = null;
        if (map.containsKey(currentSegmentKey)) {
            currentOrderSegment = map.get(currentSegmentKey);
        }
        if (map.containsKey(nextSegmentKey)) {
            nextOrderSegment = map.get(nextSegmentKey);
        }
        if (currentOrderSegment != null && nextOrderSegment != null) {
            String segmentIdRef = currentOrderSegment.getSegmentId() + "," + nextOrderSegment.getSegmentId();
            return segmentIdRef;
        }
        return "";
    }


    private String getIfThrough(String currentSegmentIdRef, String nextSegmentIdRef, Flight flight) {
        List<BaggageCheckThrough> baggageCheckThroughs = flight.getBaggageCheckThroughs();
        String ifThrough = "";
        for (BaggageCheckThrough baggageCheckThrough : baggageCheckThroughs) {
            List<String> segmentRefs = baggageCheckThrough.getSegmentRefs();
            // Matching is a substring test on the list's toString, so a ref that is contained in a
            // longer ref also matches. The last match wins, and "" means no match.
            if (segmentRefs.toString().contains(currentSegmentIdRef) && segmentRefs.toString().contains(nextSegmentIdRef)) {
                ifThrough = baggageCheckThrough.getIfThrough();
            }
        }

        return ifThrough;
    }



    //保存乘客信息
    private List<OrderPassenger> saveOrderPassenger(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber,OrderGeneral exists) {
        try {
            // 订单已存在时复用原乘客记录 只更新一下前端乘客id
            if(exists != null){
                List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNumber).list();
                // Keyed by passengerFrontInfo, the value set at line 391. If two stored passengers
                // share the same front info, toMap throws IllegalStateException.
                Map<String, Long> frontPassengerMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getPassengerFrontInfo, OrderPassenger::getId));
                List<Passenger> passengersFrontList = reservationInfo.getPassengers();
                passengersFrontList.forEach(frontPassenger -> {
                    boolean updated = iOrderPassengerService.lambdaUpdate().set(OrderPassenger::getPassengerFrontNo, frontPassenger.getPassengerFrontNo())
                            .eq(OrderPassenger::getId, frontPassengerMap.get(frontPassenger.frontInfo())).update();
                    log.info("订单存在hash碰撞 复用原订单orderNo:{} ,更新前端乘客id:{},{}", exists.getOrderNo(), frontPassenger.getPassengerFrontNo(), updated);
                });
                return orderPassengers;
            }

            List<Passenger> passengers = reservationInfo.getPassengers();
            OrderPassenger orderPassenger;
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            List<OrderPassenger> orderPassengerList = new ArrayList<>();
            for (Passenger passenger : passengers) {
                orderPassenger = new OrderPassenger();
                orderPassenger.setPassengerFrontNo(passenger.getPassengerFrontNo());
                orderPassenger.setPassengerId(UUIDGenerator.getUUID());
                orderPassenger.setOrderNo(orderNumber);
                orderPassenger.setBizNo(bizOrderNumber);
                orderPassenger.setFirstName(passenger.getFirstName());
                orderPassenger.setLastName(passenger.getLastName());
                // ageType 0, 1 and 2 map to ADT, CHD and INF. Any other value stores "".
                orderPassenger.setPassengerType(passenger.getAgeType() == 0 ? "ADT" : passenger.getAgeType() == 1 ? "CHD" : passenger.getAgeType() == 2 ? "INF" : "");
                // Anything other than exactly "F", including null, is stored as MALE.
                orderPassenger.setPassengerGender("F".equals(passenger.getGender()) ? "FEMALE" : "MALE");
                // Birthday must be 8 digits in yyyyMMdd order. A bad value throws before the batch
                // insert, so no passenger of the order is saved.
                orderPassenger.setBirthday(LocalDate.parse(passenger.getBirthday(), formatter));
                orderPassenger.setCountryCode(passenger.getNationality());
                orderPassenger.setEmail("");
                //证件号 证件有效期等
                orderPassenger.setCardType(passenger.getCardType());
                orderPassenger.setCardExpired(passenger.getCardExpired());
                // Issue place is filled from nationality, not from a separate field.
                orderPassenger.setCardIssuePlace(passenger.getNationality());
                orderPassenger.setCardNo(passenger.getCardNum());
                orderPassenger.setPhone("");
                // Stored so that a repeat of the same order can map request passengers back to
                // these rows.
                orderPassenger.setPassengerFrontInfo(passenger.frontInfo());
                orderPassenger.setCreateTime(LocalDateTime.now());
                orderPassenger.setUpdateTime(LocalDateTime.now());
                orderPassenger.setCreateUserId("");
                orderPassenger.setUpdateUserId("");
                logger.info("iOrderPassengerService.save request is {}" , JSON.toJSONString(orderPassenger));
                orderPassengerList.add(orderPassenger);
            }

            // 批量插入
            iOrderPassengerService.saveBatch(orderPassengerList);

            return orderPassengerList;
        } catch (Exception e) {
            logger.error("initiate-----orderPassenger save error:", e);
            throw e;
        }
    }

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

    /**
     * Writes one supplier row per distinct segment supplier and returns a map from segment key
     * "dep-arr" to that supplier's number. Suppliers are numbered from 1 in first-seen order, so
     * with biz number "B1" and suppliers A then B the numbers are "B1SP01" and "B1SP02".
     */
    private Map<String, String> saveOrderBizAirSupplier(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber, PlatformContext platformContext, OrderGeneral orderGeneral) {

        Map<String, String> map = new HashMap<>();
        try {
            List<String> supplierList = reservationInfo.getJourney().getFlights().stream().
                    flatMap(flightItem -> flightItem.getSegments().stream())
                    .map(Segment::getSupplier).distinct().collect(Collectors.toList());

            // Markup comes only from the first flight's adult price, multiplied by the number of
            // passengers. For example, 5.5 with 3 passengers gives 16.5, and a null value gives 0.
            Flight flight = reservationInfo.getJourney().getFlights().get(0);
            Double autoPriceChasing = flight.getAdultPriceInfo().getAutoPriceChasing();
            // Building the BigDecimal from the Double's string form keeps 5.5 as 5.5 rather than
            // its full binary expansion.
            BigDecimal supplierMarkUp = new BigDecimal(autoPriceChasing == null ? "0" : String.valueOf(autoPriceChasing)).multiply(new BigDecimal(reservationInfo.getPassengers().size()));
            Boolean split = reservationInfo.getSplit();
            Journey journey = reservationInfo.getJourney();
            List<Flight> flights = journey.getFlights();
            // segment key "dep-arr" -> supplier of that segment
            Map<String, String> segmentSupplierMap = new HashMap<>();
            // If two segments share the same dep-arr pair, the later segment's supplier replaces
            // the earlier one.
            for (Flight flight11 : flights) {
                List<Segment> segments = flight11.getSegments();
                for (Segment segment : segments) {
                    segmentSupplierMap.put(segment.getDepAirport() + "-" + segment.getArrAirport(), segment.getSupplier());
                }
            }
            int i = 0;
            Map<String, String> supplierNoMap = new HashMap<>();
            for (String supplier : supplierList) {
                OrderBizAirSupplier orderBizAirSupplier = new OrderBizAirSupplier();
                i++;
                orderBizAirSupplier.setOrderNo(orderNumber);
                orderBizAirSupplier.setBizNo(bizOrderNumber);
                orderBizAirSupplier.setBizSupplierNo(bizOrderNumber + "SP0" + i);
                // In split mode the supplier value carries a suffix. Only the part before the
                // first "_" is stored as supplier, so "X_2" becomes "X", and the full value is
                // kept as the index.
                if (Boolean.TRUE.equals(split)) {
                    orderBizAirSupplier.setSupplier(supplier.split("_")[0]);
                    orderBizAirSupplier.setSupplierIndex(supplier);
                } else {
                    orderBizAirSupplier.setSupplier(supplier);
                }
                orderBizAirSupplier.setSupplierOrderNo("");
                orderBizAirSupplier.setBrand(platformContext.getBrand());
                orderBizAirSupplier.setCid(platformContext.getBrand() + "_" + platformContext.getMeta() + "_" + platformContext.getMarket());
                orderBizAirSupplier.setMeta(platformContext.getMeta());
                orderBizAirSupplier.setMarket(platformContext.getMarket());
                // Supplier status follows the general order saved just before, so the general
                // order must exist first.
                orderBizAirSupplier.setOrderStatus(OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus()).getSupplierOrderCode());
                orderBizAirSupplier.setSpecialQuality(reservationInfo.getSpecialQuality());
                orderBizAirSupplier.setSearchCurrency("");
                orderBizAirSupplier.setOrderTime(LocalDateTime.now());
                orderBizAirSupplier.setOrderSource("原单");
                orderBizAirSupplier.setParentOrderNo(bizOrderNumber);
                // The issue deadline is 24 hours from the time this row is built.
                orderBizAirSupplier.setIssueDeadline(LocalDateTime.now().plusHours(24));
                orderBizAirSupplier.setCreateTime(orderGeneral.getInitiateCreateTime());
                orderBizAirSupplier.setUpdateTime(LocalDateTime.now());
                orderBizAirSupplier.setCreateUserId("");
                orderBizAirSupplier.setUpdateUserId("");
                orderBizAirSupplier.setSupplierMarkUp(supplierMarkUp);
                iOrderBizAirSupplierService.save(orderBizAirSupplier);
                // Must use the same number that was stored on the row, because flight rows are
                // linked to suppliers through this map.
                supplierNoMap.put(supplier, bizOrderNumber + "SP0" + i);
            }
            for (Map.Entry<String, String> entry : segmentSupplierMap.entrySet()) {
                String segmentKey = entry.getKey();
                String supplierNoKey = entry.getValue();
                if (supplierNoMap.containsKey(supplierNoKey)) {
                    String supplierNoValue = supplierNoMap.get(supplierNoKey);
                    map.put(segmentKey, supplierNoValue);
                }
            }
            return map;
        } catch (Exception e) {
            logger.error("initiate-----orderBizAirSupplier save error:", e);
            throw e;
        }
    }

    /**
     * Rebuilds an order in place by deleting every row for the order number and saving it again.
     * rollbackFor = Exception also rolls back on checked exceptions, so a failed rebuild leaves
     * the old rows intact.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PackageTicketOrder update(ReservationInfo reservationInfo) {
        LogUtil.info(logger, "update-----reservationInfo: {0},traceId:{1}", new Object[]{JSON.toJSONString(reservationInfo), ProductContextHolder.getProductContext().getTraceId()});
        ProductContext productContext = ProductContextHolder.getProductContext();
        PlatformContext platformContext = productContext.getPlatformContext();
        String orderNumber = reservationInfo.getOrderNo();
        // The biz number is read before the deletes so the rebuilt rows keep it. This query must
        // match exactly one row, because no row leads to a null dereference on the next line.
        OrderBizAir bizNo = iOrderBizAirService.getOne(new QueryWrapper<OrderBizAir>().eq("order_no", orderNumber));
        String bizOrderNumber = bizNo.getBizNo();
        iOrderBizAirService.remove(new QueryWrapper<OrderBizAir>().eq("order_no", orderNumber));
        iOrderContactService.remove(new QueryWrapper<OrderContact>().eq("order_no", orderNumber));
        iOrderFlightService.remove(new QueryWrapper<OrderFlight>().eq("order_no", orderNumber));
        iOrderFlightTransferService.remove(new QueryWrapper<OrderFlightTransfer>().eq("order_no", orderNumber));
        iOrderGeneralService.remove(new QueryWrapper<OrderGeneral>().eq("order_no", orderNumber));
        iOrderPassengerService.remove(new QueryWrapper<OrderPassenger>().eq("order_no", orderNumber));
        iOrderSegmentService.remove(new QueryWrapper<OrderSegment>().eq("order_no", orderNumber));
        iOrderTicketService.remove(new QueryWrapper<OrderTicket>().eq("order_no", orderNumber));
        iOrderTicketPriceService.remove(new QueryWrapper<OrderTicketPrice>().eq("order_no", orderNumber));
        iOrderTicketPriceSupplierService.remove(new QueryWrapper<OrderTicketPriceSupplier>().eq("order_no", orderNumber));
        iOrderBizAirSupplierService.remove(new QueryWrapper<OrderBizAirSupplier>().eq("order_no", orderNumber));
        String sha256Hash = orderHash(reservationInfo);
        // Passing a null existing order takes the full creation path, which recreates the supplier
        // rows and flights.
        return saveTicketOrderInfo(reservationInfo, orderNumber, bizOrderNumber, sha256Hash, platformContext, null, null, null);
    }

    /**
     * With exists null this creates a new order, including supplier rows and flights. With exists
     * set, suppliers and flights are left as they are, the returned journey stays null, and ticket
     * prices are rebuilt per passenger from the old price lists. In that case both old lists must
     * be non-null.
     */
    @NotNull
    private PackageTicketOrder saveTicketOrderInfo(ReservationInfo reservationInfo, String orderNumber, String bizOrderNumber, String odHash, PlatformContext platformContext, OrderGeneral exists, List<OrderTicketPrice> orderTicketPricesOld, List<OrderTicketPriceSupplier> orderTicketPriceSupplierOld) {
        // The general order is saved first because its status feeds the biz and supplier rows.
        OrderGeneral orderGeneral = saveOrderGeneral(orderNumber, platformContext, reservationInfo, exists);
        OrderBizAir orderBizAir = saveOrderBizAir(reservationInfo, orderNumber, bizOrderNumber, odHash, platformContext, orderGeneral);
        Map<String, String> map = new HashMap<>();
        if (exists == null) {
            // The segment-to-supplier-number map must be built before flights are saved, because
            // saveOrderFlight consumes it.
            map = saveOrderBizAirSupplier(reservationInfo, orderNumber, bizOrderNumber, platformContext, orderGeneral);
        }
        saveOrderContact(reservationInfo, orderNumber, bizOrderNumber);
        List<OrderPassenger> orderPassengerList = saveOrderPassenger(reservationInfo, orderNumber, bizOrderNumber, exists);
        Journey journey = null;
        if (exists == null) {
            journey = saveOrderFlight(reservationInfo, orderNumber, bizOrderNumber, map, orderPassengerList);
        }
        if (exists != null) {
            // When a passenger has several old price rows, the merge keeps the first one.
            Map<String, OrderTicketPrice> ticketPriceMapByPassengerId = orderTicketPricesOld.stream().collect(Collectors.toMap(OrderTicketPrice::getPassengerId, Function.identity(), (k1, k2) -> k1));
            Map<String, List<OrderTicketPriceSupplier>> ticketPriceSupplierMapByPassengerId = orderTicketPriceSupplierOld.stream().collect(Collectors.groupingBy(OrderTicketPriceSupplier::getPassengerId));
            // Passengers are read back from the table rather than taken from orderPassengerList.
            List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNumber).list();
            for (OrderPassenger orderPassenger1 : orderPassengers) {
                OrderTicketPrice orderTicketPriceOld = ticketPriceMapByPassengerId.get(orderPassenger1.getPassengerId());
                // This is null for a passenger without old supplier prices.
                List<OrderTicketPriceSupplier> orderTicketPriceSuppliers = ticketPriceSupplierMapByPassengerId.get(orderPassenger1.getPassengerId());
                saveOrderTicketPrice(orderNumber, bizOrderNumber, orderPassenger1, reservationInfo
                        .getJourney()
                        .getFlights(), orderTicketPriceOld);
                saveOrderTicketPriceSupplier(orderNumber, bizOrderNumber, orderPassenger1.getPassengerId(), orderPassenger1.getPassengerType(), reservationInfo
                        .getJourney()
                        .getFlights().get(0), reservationInfo.getPriceBoxInfoBySupplierMap(), orderTicketPriceSuppliers);
            }

        }

        PackageTicketOrder packageTicketOrder = new PackageTicketOrder();
        packageTicketOrder.setOrderNo(orderNumber);
        packageTicketOrder.setOrderTime(LocalDateTime.now().toString());
        if (orderBizAir.getOrderStatus() != null) {
            packageTicketOrder.setBookingStatus(OrderStatusEnum.INITIALIZED.getProductOrderMsg());
        } else {
            packageTicketOrder.setBookingStatus(OrderStatusEnum.INITIALIZED.getProductOrderMsg());
        }
        packageTicketOrder.setPassengers(reservationInfo.getPassengers());
        packageTicketOrder.setJourney(journey);
        packageTicketOrder.setContact(reservationInfo.getContact());
        JSONObject content = new JSONObject();
        content.put("Status", "Success");
        JSONArray detail = new JSONArray();
        detail.add(content);
        // Every call, including update, writes a "C Order creation" success record inside the same
        // transaction.
        OrderRecord orderHistoryLog = new OrderRecord();
        orderHistoryLog.setRecordId(UUIDGenerator.getUUID())
                .setOrderNo(orderNumber)
                .setRecordTime(LocalDateTime.now())
                .setRecordOrderNo(orderNumber)
                .setAfterSaleType(0)
                .setRecordType("C Order creation")
                .setRecordStatus("Success")
                .setRecordDetails(detail.toJSONString());
        orderRecordService.save(orderHistoryLog);
        return packageTicketOrder;
    }

    /**
     * Returns base plus tax for the requested kind, treating a missing part as zero. For example,
     * cost 100 with tax 20 gives 120. Any type other than "cost" or "sale", null included, returns
     * the promotion total.
     */
    private BigDecimal processPriceInfo(PriceBoxInfo priceInfo, String type) {
        BigDecimal costPrice = priceInfo.getCostPrice() == null ? BigDecimal.ZERO : priceInfo.getCostPrice();
        BigDecimal costTax = priceInfo.getCostTax() == null ? BigDecimal.ZERO : priceInfo.getCostTax();
        costPrice = costPrice.add(costTax);
        BigDecimal salePrice = priceInfo.getSalePrice() == null ? BigDecimal.ZERO : priceInfo.getSalePrice();
        BigDecimal saleTax = priceInfo.getSaleTax() == null ? BigDecimal.ZERO : priceInfo.getSaleTax();
        salePrice = salePrice.add(saleTax);
        BigDecimal promotionPrice = priceInfo.getPromotionPrice() == null ? BigDecimal.ZERO : priceInfo.getPromotionPrice();
        BigDecimal promotionTax = priceInfo.getPromotionTax() == null ? BigDecimal.ZERO : priceInfo.getPromotionTax();
        promotionPrice = promotionPrice.add(promotionTax);
        if ("cost".equals(type)) {
            return costPrice;
        } else if ("sale".equals(type)) {
            return salePrice;
        } else {
            return promotionPrice;
        }
    }

    /**
     * Submits a created order to its supplier or suppliers and records the outcome. If the order
     * is already past CREATED_SUCCESSFULLY, its status is returned and nothing is booked again. A
     * CREATED_SUCCESSFULLY order is either cancelled after toPayTimeLimit seconds or reported as
     * payable. Otherwise a non-empty offerSegmentSupplierList sends one request per entry, and a
     * null or empty list sends a single request built from offerDetail. Every early return
     * completes normally, so its writes commit; only an exception rolls the transaction back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PackageTicketOrder submit(SubmitReq submitReq) {
        LogUtil.info(logger, "submit request{0},traceId:{1}:", JSON.toJSONString(submitReq), ProductContextHolder.getProductContext().getTraceId());
        // 获取上下文
        ProductContext productContext = ProductContextHolder.getProductContext();
        PlatformContext platformContext = productContext.getPlatformContext();

        PackageTicketOrder packageTicketOrder = new PackageTicketOrder();
        // 查询主订单及其状态
        try {
            String orderNo = submitReq.getOrderNo();
            // getOne with a wrapper throws when more than one row matches. When no row matches,
            // reading the status below throws and the catch block handles it.
            OrderGeneral orderGeneral = iOrderGeneralService.getOne(
                    new QueryWrapper<OrderGeneral>().eq("order_no", orderNo)
            );

            // Relies on general order codes rising with progress. Any code above
            // CREATED_SUCCESSFULLY counts as payment already started, so the supplier is not
            // called again and the stored status is echoed back.
            if (orderGeneral.getOrderStatus() > OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode()) {
                // 已经发起过支付 不再重复submit
                packageTicketOrder.setBookingStatus(OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus()).getUserOrderMsg());
                packageTicketOrder.setOrderNo(orderNo);
                log.info("订单已经发起过支付，不进行重复submit orderNo:{}.orderStatus:{}", orderNo
                        , OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus()).getGeneralOrderMsg());
                return packageTicketOrder;
            }
            if (orderGeneral.getOrderStatus() == OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode()) {
                LocalDateTime createTime = orderGeneral.getCreateTime();
                Duration between = Duration.between(createTime, LocalDateTime.now());
                long seconds = between.getSeconds();

                // The check is strictly greater than toPayTimeLimit seconds. With the default of
                // 1500, an order created 1500 seconds ago is still payable, while one created 1501
                // seconds ago is cancelled in both the general and the biz-air tables. The log
                // text says 25 minutes, which matches only the default.
                if (seconds > toPayTimeLimit) {
                    // 超过支付时间限制 取消订单
                    // 更新主表订单状态
                    iOrderGeneralService.lambdaUpdate()
                            .set(OrderGeneral::getOrderStatus, OrderStatusEnum.CANCELED.getGeneralOrderCode())
                            .eq(OrderGeneral::getOrderNo, orderNo)
                            .update();
                    // 更新业务航司表订单状态
                    iOrderBizAirService.lambdaUpdate()
                            .set(OrderBizAir::getOrderStatus, OrderStatusEnum.CANCELED.getProductOrderCode())
                            .eq(OrderBizAir::getOrderNo, orderNo)
                            .update();

                    // This branch reports a numeric ReservationResultEnum code as text, while the
                    // neighbouring branches report a user status message.
                    packageTicketOrder.setBookingStatus(ReservationResultEnum.ORDER_CANCEL_TIME_LIMIT.getCode() + "");
                    packageTicketOrder.setOrderNo(orderNo);
                    log.info("订单已经submit过了，并且超过25分钟，取消订单 orderNo:{}.orderStatus:{}", orderNo
                            , OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus()).getGeneralOrderMsg());
                    return packageTicketOrder;
                } else {
                    packageTicketOrder.setBookingStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getUserOrderMsg());
                    packageTicketOrder.setOrderNo(orderNo);
                    log.info("订单已经submit过了，并且没有超过25分钟，可以进行支付 orderNo:{}.orderStatus:{}", orderNo
                            , OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus()).getGeneralOrderMsg());
                    return packageTicketOrder;
                }

            }
            OrderBizAir orderBizAir = iOrderBizAirService.getOne(
                    new QueryWrapper<OrderBizAir>().eq("order_no", orderNo)
            );

            JSONObject extendInfo = submitReq.getExtendInfo();
            if (extendInfo != null) {
                orderBizAir.setChangePriceFlag(extendInfo.getInteger("changePrice"));
                orderBizAir.setChangePriceAutoMarkup(extendInfo.getInteger("changePriceMarkUp"));
                // When extendInfo is present it must carry changePrice. A missing key makes
                // getInteger return null, and the comparison with 1 then throws on unboxing. The
                // accept flag is 1 only when changePrice equals 1. These values reach the database
                // only through the later update of orderBizAir, which every path below performs.
                orderBizAir.setAcceptChangeFlag(extendInfo.getInteger("changePrice") == 1 ? 1 : 0);
            }


            Integer generalOrderStatus = orderGeneral.getOrderStatus();

            log.info("Submit方法,订单号:{},订单状态:{}", orderNo, generalOrderStatus);
            List<OrderPassenger> orderPassengerList = iOrderPassengerService.list(new LambdaQueryWrapper<OrderPassenger>().eq(OrderPassenger::getOrderNo, orderNo));
            List<OrderTicket> orderTicketList = iOrderTicketService.list(new LambdaQueryWrapper<OrderTicket>().eq(OrderTicket::getOrderNo, orderNo));
            // 查询供应商业务号
            List<OrderBizAirSupplier> bizAirSuppliers = iOrderBizAirSupplierService.list(new LambdaQueryWrapper<OrderBizAirSupplier>().eq(OrderBizAirSupplier::getOrderNo, orderNo));
            List<OrderTicketPrice> orderTicketPriceList = iOrderTicketPriceService.list(new LambdaQueryWrapper<OrderTicketPrice>().eq(OrderTicketPrice::getOrderNo, orderNo));
            List<OrderFlight> orderFlightList = iOrderFlightService.list(new LambdaQueryWrapper<OrderFlight>().eq(OrderFlight::getOrderNo, orderNo));
            OrderContact orderContact = iOrderContactService.getOne(new LambdaQueryWrapper<OrderContact>().eq(OrderContact::getOrderNo, orderNo));
            List<OrderTicketPriceSupplier> orderTicketPriceSupplierList = iOrderTicketPriceSupplierService.list(new LambdaQueryWrapper<OrderTicketPriceSupplier>().eq(OrderTicketPriceSupplier::getOrderNo, orderNo));
            List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getOrderNo, orderNo));

            // 根据乘客类型统计 adt ,chd ,inf 人数
            Integer adtNum = 0;
            Integer chdNum = 0;
            Integer infNum = 0;
            for (OrderPassenger passenger : orderPassengerList) {

                String passengerType = passenger.getPassengerType();
                if ("ADT".equals(passengerType)) {
                    adtNum++;
                } else if ("CHD".equals(passengerType)) {
                    chdNum++;
                } else if ("INF".equals(passengerType)) {
                    infNum++;
                }
            }

            List<OfferSegmentSupplier> offerSegmentSupplierList = submitReq.getOfferSegmentSupplierList();

            if (CollectionUtils.isNotEmpty(offerSegmentSupplierList)) {
                // 多供应商生单
                OfferDetail offerDetail = submitReq.getOfferDetail();

                // On duplicate passenger ids the first passenger wins, instead of toMap throwing
                // IllegalStateException.
                Map<String, OrderPassenger> passengerIdToTypeMap = orderPassengerList.stream().collect(Collectors.toMap(OrderPassenger::getPassengerId, Function.identity(), (k1, k2) -> k1));

                // 遍历 offerSegmentSupplierList
                // 如果有一个下单失败，就取消订单
                List<ProviderResult<OrderResult>> resultList = new ArrayList<>();

                boolean allSuccess = true;
                // 验价时的成人价格和税费
                double verifyAdultPrice = 0;
                double verifyAdultTax = 0;
                // 供应商生单的成人价格和税费
                double orderAdultPrice = 0;
                double orderAdultTax = 0;

                for (OfferSegmentSupplier offerSegmentSupplier : offerSegmentSupplierList) {
                    // 请求供应商
                    OrderRequest orderRequest = new OrderRequest();
                    // 组装 platformInfo
                    PlatformInfo platformInfo = new PlatformInfo();
                    platformInfo.setBrand(platformContext.getBrand());
                    platformInfo.setMeta(platformContext.getMeta());
                    platformInfo.setMarket(platformContext.getMarket());
                    orderRequest.setPlatformInfo(platformInfo);
                    Routing routing = offerSegmentSupplier.getRouting();

                    // 累加验价成人价格和税费
                    verifyAdultPrice = verifyAdultPrice + routing.getAdultPrice();
                    verifyAdultTax = verifyAdultTax + routing.getAdultTax();

                    String offerType = orderBizAir.getOfferType();
                    Integer offerTypeInteger = null;
                    // OfferTypeEnum values 0, 1 and 2 are sent to the supplier as 1, 2 and 3; any
                    // other value leaves the routing offer type null. An offerType that names no
                    // constant makes valueOf throw IllegalArgumentException.
                    if (OfferTypeEnum.valueOf(offerType).getValue() == 0) {
                        offerTypeInteger = 1;
                    } else if (OfferTypeEnum.valueOf(offerType).getValue() == 1) {
                        offerTypeInteger = 2;
                    } else if (OfferTypeEnum.valueOf(offerType).getValue() == 2) {
                        offerTypeInteger = 3;
                    }
                    routing.setOfferType(offerTypeInteger);
                    orderRequest.setRouting(routing);
                    // tripType must be a numeric string, or parseInt throws NumberFormatException.
                    orderRequest.setTripType(Integer.parseInt(offerDetail.getTripType()));

                    orderRequest.setProvideCode(offerSegmentSupplier.getProviderCode());
                    orderRequest.setSessionId(offerSegmentSupplier.getSessionId());
                    // 乘客信息
                    List<com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger> passengerList = new ArrayList<>();
                    for (OrderPassenger orderPassenger : orderPassengerList) {
                        com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger passenger = new com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger();
                        String ageType = orderPassenger.getPassengerType();
                        // An unknown passenger type is sent as "0", the same as ADT; a null type
                        // makes the switch throw.
                        String type = "0";
                        switch (ageType) {
                            case "ADT":
                                type = "0";
                                break;
                            case "CHD":
                                type = "1";
                                break;
                            case "INF":
                                type = "2";
                                break;
                            default:
                                // 处理未知的乘客类型
                                break;
                        }
                        passenger.setAgeType(type);
                        LocalDate birthday = orderPassenger.getBirthday();
                        // LocalDate.toString gives yyyy-MM-dd, so removing the dashes gives
                        // yyyyMMdd. A null birthday throws.
                        String birthdayStr = birthday.toString().replace("-", "");
                        passenger.setBirthday(birthdayStr);

                        String cardExpired = orderPassenger.getCardExpired();
                        // Blank card fields are left unset rather than sent empty. A card type
                        // that names no CardTypeEnum constant makes valueOf throw.
                        if (StringUtils.isNotBlank(cardExpired)) {
                            passenger.setCardExpired(cardExpired);
                        }
                        String cardIssuePlace = orderPassenger.getCardIssuePlace();
                        if (StringUtils.isNotBlank(cardIssuePlace)) {
                            passenger.setCardIssuePlace(cardIssuePlace);
                        }
                        String cardNo = orderPassenger.getCardNo();
                        if (StringUtils.isNotBlank(cardNo)) {
                            passenger.setCardNum(cardNo);
                        }
                        String cardType = orderPassenger.getCardType();
                        if (StringUtils.isNotBlank(cardType)) {
                            passenger.setCardType(CardTypeEnum.valueOf(cardType).getValue());
                        }
                        // Any gender other than exactly "MALE", null included, is sent as "F".
                        passenger.setGender("MALE".equals(orderPassenger.getPassengerGender()) ? "M" : "F");
                        passenger.setName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                        passenger.setNationality(orderPassenger.getCountryCode());
                        passengerList.add(passenger);
                    }
                    orderRequest.setPassengers(passengerList);

                    // 联系人信息
                    com.pribedor.provider.aggregator.model.dto.gloryholiday.Contact contact = new com.pribedor.provider.aggregator.model.dto.gloryholiday.Contact();
                    contact.setAddress(orderContact.getAddress());
                    contact.setEmail(orderContact.getEmail());
                    contact.setMobile(orderContact.getMobile());
                    // The contact name is taken from the first passenger, so the passenger list
                    // must not be empty.
                    contact.setName(orderPassengerList.get(0).getLastName() + "/" + orderPassengerList.get(0).getFirstName());
                    contact.setPostcode(orderContact.getPostcode());
                    contact.setAreaCode(orderContact.getAreaCode());
                    orderRequest.setContact(contact);

                    String providerCode = offerSegmentSupplier.getProviderCode();
                    String depCityCode = offerSegmentSupplier.getDepCityCode();
                    String arrCityCode = offerSegmentSupplier.getArrCityCode();
                    // The index has the form provider_DEP-ARR; for example P1 with BJS and LON
                    // gives "P1_BJS-LON". It must match a stored supplier row exactly. With no
                    // match the result is null and the next line throws.
                    String supplierIndex = providerCode + "_" + depCityCode + "-" + arrCityCode;
                    // 按 supplierIndex 匹配供应商业务号
                    OrderBizAirSupplier bizAirSupplier = bizAirSuppliers.stream().filter(orderBizAirSupplier -> supplierIndex.equals(orderBizAirSupplier.getSupplierIndex())).findFirst().orElse(null);
                    orderRequest.setPlatformOrderNo(bizAirSupplier.getBizSupplierNo());


                    LogUtil.info(logger, "submit provider 订单号:{0},provider:{1},request is {2}", orderNo, providerCode, JSON.toJSONString(orderRequest));

                    // 模拟供应商生单结果
                    ProviderResult<OrderResult> orderResult = mock(routing);

                    LogUtil.info(logger, "submit provider 订单号:{0},response is {1}", orderNo, JSON.toJSONString(orderResult));

                    // 更新供应商生单状态
                    if (!orderResult.isSuccess()) {
                        iOrderBizAirSupplierService.update(new LambdaUpdateWrapper<OrderBizAirSupplier>()
                                .set(OrderBizAirSupplier::getOrderStatus, OrderStatusEnum.CREATED_FAILED.getSupplierOrderCode())
                                .set(OrderBizAirSupplier::getOrderTime, LocalDateTime.now())
                                .set(OrderBizAirSupplier::getProviderName, offerSegmentSupplier.getRouting().getProviderName())
                                .eq(OrderBizAirSupplier::getId, bizAirSupplier.getId()));
                        // 有失败信息 校验下一个
                        allSuccess = false;
                    } else {
                        iOrderBizAirSupplierService.update(new LambdaUpdateWrapper<OrderBizAirSupplier>()
                                .set(OrderBizAirSupplier::getOrderStatus, OrderStatusEnum.CREATED_SUCCESSFULLY.getSupplierOrderCode())
                                .set(OrderBizAirSupplier::getOrderTime, LocalDateTime.now())
                                .set(OrderBizAirSupplier::getProviderName, offerSegmentSupplier.getRouting().getProviderName())
                                .eq(OrderBizAirSupplier::getId, bizAirSupplier.getId()));
                    }
                    resultList.add(orderResult);
                }

                // One failed supplier fails the whole order. Supplier rows that succeeded in this
                // loop keep their success status; only the biz-air and general rows are set to
                // CREATED_FAILED.
                if (!allSuccess) {
                    // 有一个失败，就取消订单
                    orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
                    orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
                    // createTime is restamped with the time of this attempt, on failure as on
                    // success.
                    orderGeneral.setCreateTime(LocalDateTime.now());
                    // 拼接各供应商的失败码和原因
                    StringBuilder bookingStatusBuilder = new StringBuilder();
                    StringBuilder failReasonBuilder = new StringBuilder();

                    // Each failed result adds one code and a separator. Only ORDER_FAIL results
                    // add a reason, and only when a business object is present. For a FAILURE
                    // result followed by an ORDER_FAIL result with message "no seat", the status
                    // is the two codes joined by "|" and the reason is "no seat". A result whose
                    // code matches none of the three adds nothing.
                    for (ProviderResult<OrderResult> orderResultProviderResult : resultList) {
                        int businessResultCode = orderResultProviderResult.getBusinessResultCode();
                        if (ProviderResultEnum.FAILURE.getCode() == businessResultCode) {
                            bookingStatusBuilder.append(ReservationResultEnum.AGGREGATOR_PROVIDER_FAILED.getCode()).append("|");
                        } else if (ProviderResultEnum.PROVIDER_NOT_SUPPORT.getCode() == businessResultCode) {
                            bookingStatusBuilder.append(ReservationResultEnum.PROVIDER_NOT_SUPPORT.getCode()).append("|");
                        } else if (ProviderResultEnum.ORDER_FAIL.getCode() == businessResultCode) {
                            bookingStatusBuilder.append(ReservationResultEnum.ORDER_FAILED.getCode()).append("|");
                            OrderResult orderResult = orderResultProviderResult.getBusinessObject();
                            if (orderResult != null) {
                                failReasonBuilder.append(orderResult.getMsg()).append("|");
                            }
                        }
                    }
                    // 去掉末尾的 "|"
                    String bookingStatus = bookingStatusBuilder.toString();
                    // Removes the trailing separator; an empty builder stays an empty string.
                    if (bookingStatus.endsWith("|")) {
                        bookingStatus = bookingStatus.substring(0, bookingStatus.length() - 1);
                    }

                    String failReason = failReasonBuilder.toString();
                    if (failReason.endsWith("|")) {
                        failReason = failReason.substring(0, failReason.length() - 1);
                    }

                    packageTicketOrder.setBookingStatus(bookingStatus);
                    packageTicketOrder.setFailReason(failReason);
                    packageTicketOrder.setOrderNo(orderNo);
                    iOrderBizAirService.update(orderBizAir, new QueryWrapper<OrderBizAir>().eq("order_no", orderNo));
                    iOrderGeneralService.update(orderGeneral, new QueryWrapper<OrderGeneral>().eq("order_no", orderNo));
                    return packageTicketOrder;
                }

                // 通过年龄类型 分组 计算人数
                Map<String, Long> countByAgeType = orderPassengerList.stream()
                        .collect(Collectors.groupingBy(OrderPassenger::getPassengerType, Collectors.counting()));

                // 获取不同年龄类型的乘客数量
                Long adultCount = countByAgeType.getOrDefault("ADT", 0L); // 成人数量
                Long childCount = countByAgeType.getOrDefault("CHD", 0L); // 儿童数量
                Long infantCount = countByAgeType.getOrDefault("INF", 0L); // 婴儿数量

                // Results without a routing add nothing to the booked sum, which lowers the
                // difference computed below.
                for (ProviderResult<OrderResult> orderResultProviderResult : resultList) {
                    OrderResult orderResult = orderResultProviderResult.getBusinessObject();
                    // 下单成功之后 和下单前的价格做校验
                    if (orderResult.getRouting() != null) {
                        // 累加生单成人价格和税费
                        orderAdultPrice += orderResult.getRouting().getAdultPrice();
                        orderAdultTax += orderResult.getRouting().getAdultTax();
                    }
                }
                log.info("订单号:{},生单成人价格为:{},生单成人税费为:{},验价成人价格为:{},验价成人税费为:{}", orderNo, orderAdultPrice, orderAdultTax, verifyAdultPrice, verifyAdultTax);
                //每位成人价格差值
                double difference = (orderAdultPrice + orderAdultTax) - (verifyAdultPrice + verifyAdultTax);
                log.info("订单号:{},生单成人价格与验价成人价格差价为:{}", orderNo, difference);
                try {
                    // 价差在阈值与 7 USD 之间
                    if (difference >= PriceChangeConstants.priceChangeMaxVal.intValue() && difference < 7) {
                        //发送通知SV支付结果数据
                        for (ProviderResult<OrderResult> orderResultProviderResult : resultList) {
                            sendSvMessage(adultCount, childCount, infantCount, orderNo, offerDetail, orderResultProviderResult.getBusinessObject(), orderBizAir);
                        }
                    }
                } catch (Exception e) {
                    logger.error("投递支付结果数据到SV服务出错: {}", e);
                }

                // A difference of 7 or more fails the order, but the method returns normally. The
                // failed status and the supplier rows already marked successful are therefore
                // committed.
                if (difference >= 7) {
                    //判断价差是否大于等于7USD
                    logger.info("订单号:{},生单成人价格与验价成人价格差价大于等于7USD了~~~", orderNo);
                    orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
                    orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
                    orderGeneral.setCreateTime(LocalDateTime.now());


                    iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));
                    iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));

                    packageTicketOrder.setOrderNo(orderNo);
                    packageTicketOrder.setBookingStatus(String.valueOf(ReservationResultEnum.B_C_ORDER_PRICE_DIFFERENCE_LARGE.getCode()));

                    return packageTicketOrder;
                }

                // 航段 -> 生单结果
                Map<String, OrderResult> segmentOrderResultMap = new HashMap<>();

                for (ProviderResult<OrderResult> orderResultProviderResult : resultList) {
                    OrderResult orderResult = orderResultProviderResult.getBusinessObject();
                    Routing routing = orderResult.getRouting();
                    List<ProSegment> fromSegments = routing.getFromSegments();
                    for (ProSegment fromSegment : fromSegments) {
                        segmentOrderResultMap.put(fromSegment.getDepAirport() + "-" + fromSegment.getArrAirport(), orderResult);
                    }

                    GeneralMessage<BlockSaleRequest> message = new GeneralMessage<>();

                    // 收集去程的航司
                    Set<String> airlineSet = new HashSet<>();
                    if (fromSegments != null && !fromSegments.isEmpty()) {
                        for (ProSegment fromSegment : fromSegments) {
                            airlineSet.add(fromSegment.getCarrier());
                        }
                    }
                    // 也遍历一下回程
                    List<ProSegment> retSegments = routing.getRetSegments();
                    if (retSegments != null && !retSegments.isEmpty()) {
                        for (ProSegment retSegment : retSegments) {
                            airlineSet.add(retSegment.getCarrier());
                        }
                    }

                    // The route comes from the first flight row, so at least one flight row is
                    // required.
                    String route = orderFlightList.get(0).getDepCityCode() + "-" + orderFlightList.get(0).getArrCityCode();
                    if (orderResultProviderResult.isSuccess()) {
                        // 成功的请求
                        BlockSaleRequest blockSaleRequest = new BlockSaleRequest(offerDetail.getProviderCode(), airlineSet, route, BlockSaleEventEnum.ORDER, Boolean.TRUE, orderGeneral.getCid());

                        blockSaleRequest.setAdtNum(adtNum);
                        blockSaleRequest.setChdNum(chdNum);
                        blockSaleRequest.setInfNum(infNum);
                        // A success reports the offerDetail routing as the old order routing. A
                        // failure below reports the routing returned by that supplier and also
                        // sets it as the old routing.
                        blockSaleRequest.setOldOrderRouting(buildOldOrderRouting(offerDetail.getRouting()));
                        blockSaleRequest.setTraceId(productContext.getTraceId());
                        message.setBizValue(blockSaleRequest);

                        LogUtil.info(logger, "发送生单消息请求message={0}", JSON.toJSONString(message));
                        // Topic and tag are both "dynamicblocksale". The send happens inside the
                        // database transaction, and a later rollback does not withdraw the
                        // message.
                        MQSendResult mqSendResult = mqProducer.sendMessage("dynamicblocksale", "dynamicblocksale", message);
                        LogUtil.info(logger, "发送生单消息成功，msgId={0},status={1},生单结果={2}", mqSendResult.getMsgId(), mqSendResult.getSendStatus(), Boolean.TRUE);
                        // 保存成功的日志
                        JSONObject bContent = new JSONObject();
                        JSONArray detail = new JSONArray();
                        detail.add(bContent);
                        bContent.put("Status", "Success");
                        bContent.put("Remark", orderResult.getMsg());

                        OrderRecord failLog = new OrderRecord();
                        failLog.setRecordId(UUIDGenerator.getUUID())
                                .setOrderNo(orderNo)
                                .setRecordTime(LocalDateTime.now())
                                .setRecordOrderNo(orderNo)
                                .setAfterSaleType(0)
                                .setRecordType("B order creation_" + routing.getProviderName())
                                .setRecordStatus("Success")
                                .setRecordDetails(detail.toJSONString());

                        orderRecordService.save(failLog);
                    } else {
                        // 失败的请求
                        BlockSaleRequest blockSaleRequest = new BlockSaleRequest(offerDetail.getProviderCode(), airlineSet, route, BlockSaleEventEnum.ORDER, Boolean.FALSE, orderGeneral.getCid());
                        blockSaleRequest.setOldRouting(routing);
                        blockSaleRequest.setOldOrderRouting(buildOldOrderRouting(routing));

                        // 设置航程类型 和 时间
                        String depTime = orderFlightList.get(0).getDepTime();
                        // The first eight characters of depTime are taken as the date; a shorter
                        // string throws StringIndexOutOfBoundsException.
                        blockSaleRequest.setDepDate(depTime.substring(0, 8));
                        blockSaleRequest.setTraceId(productContext.getTraceId());
                        // 去判断是否是往返
                        String tripType = orderFlightList.get(0).getTripType();
                        // Only the exact texts "one way" and "round trip" set a flight type; any
                        // other text leaves it unset. A round trip needs a second flight row for
                        // the return date.
                        if (StringUtils.equals("one way", tripType)) {
                            blockSaleRequest.setFlightType(1);

                        } else if (StringUtils.equals("round trip", tripType)) {
                            blockSaleRequest.setFlightType(2);
                            // 补充返程时间
                            String retDate = orderFlightList.get(1).getDepTime();
                            blockSaleRequest.setRetDate(retDate.substring(0, 8));
                        }

                        blockSaleRequest.setAdtNum(adtNum);
                        blockSaleRequest.setChdNum(chdNum);
                        blockSaleRequest.setInfNum(infNum);
                        message.setBizValue(blockSaleRequest);

                        LogUtil.info(logger, "发送生单消息请求message={0}", JSON.toJSONString(message));
                        MQSendResult mqSendResult = mqProducer.sendMessage("dynamicblocksale", "dynamicblocksale", message);
                        LogUtil.info(logger, "发送生单消息成功，msgId={0},status={1},生单结果={2}", mqSendResult.getMsgId(), mqSendResult.getSendStatus(), Boolean.FALSE);

                        // 保存失败日志
                        JSONObject bContent = new JSONObject();
                        JSONArray detail = new JSONArray();
                        detail.add(bContent);

                        bContent.put("Status", "Fail");
                        // The supplier's own message is kept only for ORDER_FAIL; other failures
                        // record the generic result code message.
                        bContent.put("Remark", ProviderResultEnum.ORDER_FAIL.getCode() == orderResultProviderResult.getBusinessResultCode() ? orderResult.getMsg() : orderResultProviderResult.getResultCodeMsg());

                        OrderRecord failLog = new OrderRecord();
                        failLog.setRecordId(UUIDGenerator.getUUID())
                                .setOrderNo(orderNo)
                                .setRecordTime(LocalDateTime.now())
                                .setRecordOrderNo(orderNo)
                                .setAfterSaleType(0)
                                .setRecordType("B order creation_" + routing.getProviderName())
                                .setRecordStatus("Fail")
                                .setRecordDetails(detail.toJSONString());
                        orderRecordService.save(failLog);
                    }
                }

                // 按航段更新票的 PNR、sessionId 和供应商订单号
                Map<String, String> sessionIdSupplierNoMap = new HashMap<>();

                for (OrderTicket orderTicket : orderTicketList) {
                    String segmentId = orderTicket.getSegmentId();
                    // Runs one query per ticket. The segment row must exist, or reading its
                    // airport codes throws.
                    OrderSegment orderSegment = iOrderSegmentService.getOne(new LambdaQueryWrapper<OrderSegment>().eq(OrderSegment::getOrderNo, orderNo).eq(OrderSegment::getSegmentId, segmentId));
                    String depAirportCode = orderSegment.getDepAirportCode();
                    String arrAirportCode = orderSegment.getArrAirportCode();
                    if (segmentOrderResultMap.containsKey(depAirportCode + "-" + arrAirportCode)) {
                        OrderResult orderResult = segmentOrderResultMap.get(depAirportCode + "-" + arrAirportCode);
                        orderTicket.setPnr(orderResult.getPnrCode());
                        orderTicket.setSessionId(orderResult.getSessionId());
                        orderTicket.setSupplierOrderNo(orderResult.getOrderNo());
                        iOrderTicketService.update(orderTicket, new LambdaQueryWrapper<OrderTicket>().eq(OrderTicket::getOrderNo, orderNo).eq(OrderTicket::getId, orderTicket.getId()));
                        sessionIdSupplierNoMap.put(orderResult.getSessionId(), orderSegment.getBizSupplierNo());
                    }
                }


                orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getProductOrderCode());
                orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
                // 生单时间
                orderGeneral.setCreateTime(LocalDateTime.now());

                packageTicketOrder.setBookingStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getUserOrderMsg());

                orderGeneral.setCostCurrency(orderBizAir.getCostCurrency());
                orderGeneral.setOrderCurrency(orderBizAir.getOrderCurrency());

                // 汇总所有供应商生单返回的成人、儿童、婴儿价格，按人数求得总价
                BigDecimal total = BigDecimal.ZERO;

                // 初始化成人、儿童和婴儿的价格变量（非单个，是所有供应商的总和）
                BigDecimal totalAdultPriceBigDecimal = BigDecimal.ZERO;
                BigDecimal totalAdultTaxBigDecimal = BigDecimal.ZERO;
                BigDecimal totalChildPriceBigDecimal = BigDecimal.ZERO;
                BigDecimal totalChildTaxBigDecimal = BigDecimal.ZERO;
                BigDecimal totalInfantPriceBigDecimal = BigDecimal.ZERO;
                BigDecimal totalInfantTaxBigDecimal = BigDecimal.ZERO;
                Double totalAutoPricechasing = 0.00;


                for (ProviderResult<OrderResult> orderResultProviderResult : resultList) {
                    OrderResult result = orderResultProviderResult.getBusinessObject();
                    String sessionId = result.getSessionId();
                    if (result.getRouting() != null) {
                        // Adult price and tax must be present, because valueOf on a null Double
                        // throws on unboxing. Missing child and infant amounts default to zero.
                        Double adultPrice = result.getRouting().getAdultPrice();
                        Double adultTax = result.getRouting().getAdultTax();

                        Double childPrice = result.getRouting().getChildPrice();
                        Double childTax = result.getRouting().getChildTax();

                        // Infant amounts are Integer in this routing model, so they enter the
                        // totals as whole numbers.
                        Integer infantPrice = result.getRouting().getInfantPrice();
                        Integer infantTax = result.getRouting().getInfantTax();

                        // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 becomes
                        // exactly 0.1 rather than its binary expansion.
                        BigDecimal adultPriceBigDecimal = BigDecimal.valueOf(adultPrice);
                        BigDecimal adultTaxBigDecimal = BigDecimal.valueOf(adultTax);

                        BigDecimal childPriceBigDecimal = BigDecimal.valueOf(Optional.ofNullable(childPrice).orElse(0.0));
                        BigDecimal childTaxBigDecimal = BigDecimal.valueOf(Optional.ofNullable(childTax).orElse(0.0));

                        BigDecimal infantPriceBigDecimal = BigDecimal.valueOf(Optional.ofNullable(infantPrice).orElse(0));
                        BigDecimal infantTaxBigDecimal = BigDecimal.valueOf(Optional.ofNullable(infantTax).orElse(0));

                        BigDecimal adultPriceDecimal = adultPriceBigDecimal.add(adultTaxBigDecimal);
                        BigDecimal childPriceDecimal = childPriceBigDecimal.add(childTaxBigDecimal);
                        BigDecimal infantPriceDecimal = infantPriceBigDecimal.add(infantTaxBigDecimal);
                        BigDecimal supplierTotal = adultPriceDecimal
                                .multiply(BigDecimal.valueOf(adultCount))
                                .add(childPriceDecimal.multiply(BigDecimal.valueOf(childCount)))
                                .add(infantPriceDecimal.multiply(BigDecimal.valueOf(infantCount)));

                        // 累加每个供应商的总金额到总金额
                        total = total.add(supplierTotal);

                        // These totals add one passenger's fare from each supplier, giving a
                        // per-passenger fare for the whole journey. They are not multiplied by
                        // counts and are used for the per-passenger price rows below.
                        totalAdultPriceBigDecimal = totalAdultPriceBigDecimal.add(adultPriceBigDecimal);
                        totalAdultTaxBigDecimal = totalAdultTaxBigDecimal.add(adultTaxBigDecimal);
                        totalChildPriceBigDecimal = totalChildPriceBigDecimal.add(childPriceBigDecimal);
                        totalChildTaxBigDecimal = totalChildTaxBigDecimal.add(childTaxBigDecimal);
                        totalInfantPriceBigDecimal = totalInfantPriceBigDecimal.add(infantPriceBigDecimal);
                        totalInfantTaxBigDecimal = totalInfantTaxBigDecimal.add(infantTaxBigDecimal);
                        // autoPricechasing must be non-null here, since adding a null Double
                        // throws.
                        totalAutoPricechasing = totalAutoPricechasing + result.getRouting().getAutoPricechasing();

                        // 计算票面价格、税费价格和总金额
                        BigDecimal ticketPriceTotal = adultPriceBigDecimal
                                .multiply(BigDecimal.valueOf(adultCount))
                                .add(childPriceBigDecimal.multiply(BigDecimal.valueOf(childCount)))
                                .add(infantPriceBigDecimal.multiply(BigDecimal.valueOf(infantCount)));

                        BigDecimal taxPriceTotal = adultTaxBigDecimal
                                .multiply(BigDecimal.valueOf(adultCount))
                                .add(childTaxBigDecimal.multiply(BigDecimal.valueOf(childCount)))
                                .add(infantTaxBigDecimal.multiply(BigDecimal.valueOf(infantCount)));

                        BigDecimal signalTotal = ticketPriceTotal.add(taxPriceTotal);

                        // Only the supplier row whose business number was mapped to this result's
                        // session is updated; rows for other results wait for their own pass.
                        for (OrderBizAirSupplier bizAirSupplier : bizAirSuppliers) {
                            String bizSupplierNo = bizAirSupplier.getBizSupplierNo();
                            if (sessionIdSupplierNoMap.containsKey(sessionId)) {
                                String bizSupplierNoByMap = sessionIdSupplierNoMap.get(sessionId);
                                if (bizSupplierNoByMap.equals(bizSupplierNo)) {
                                    bizAirSupplier.setSupplierOrderNo(result.getOrderNo());
                                    bizAirSupplier.setOrderStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getSupplierOrderCode());
                                    bizAirSupplier.setOrderCurrency(orderBizAir.getCostCurrency());
                                    bizAirSupplier.setOrderPrice(BigDecimalUtil.customRound(signalTotal, 2));
                                    bizAirSupplier.setOrderTicketPrice(BigDecimalUtil.customRound(ticketPriceTotal, 2));
                                    bizAirSupplier.setOrderTaxPrice(BigDecimalUtil.customRound(taxPriceTotal, 2));
                                    bizAirSupplier.setOrderTime(LocalDateTime.now());
                                    bizAirSupplier.setOrderSessionId(result.getSessionId());
                                    bizAirSupplier.setProviderName(result.getRouting().getProviderName());
                                    iOrderBizAirSupplierService.update(bizAirSupplier, new QueryWrapper<OrderBizAirSupplier>().eq("id", bizAirSupplier.getId()));
                                }
                            }
                        }

                        // Every price-supplier row is written on every result pass, matched or
                        // not. A row whose passengerId is missing from the passenger map throws on
                        // the type lookup.
                        for (OrderTicketPriceSupplier orderTicketPriceSupplier : orderTicketPriceSupplierList) {
                            String bizSupplierNo = orderTicketPriceSupplier.getBizSupplierNo();
                            String passengerId = orderTicketPriceSupplier.getPassengerId();
                            OrderPassenger orderPassenger = passengerIdToTypeMap.get(passengerId);
                            String passengerType = orderPassenger.getPassengerType();
                            if (sessionIdSupplierNoMap.containsKey(sessionId)) {
                                String bizSupplierNoByMap = sessionIdSupplierNoMap.get(sessionId);
                                if (bizSupplierNoByMap.equals(bizSupplierNo)) {
                                    if ("ADT".equals(passengerType)) {
                                        orderTicketPriceSupplier.setSupplierOrderCostPrice(adultPriceBigDecimal);
                                        orderTicketPriceSupplier.setSupplierOrderCostTax(adultTaxBigDecimal);
                                        orderTicketPriceSupplier.setSupplierOrderPrice(adultPriceBigDecimal.add(adultTaxBigDecimal));
                                    } else if ("CHD".equals(passengerType)) {
                                        orderTicketPriceSupplier.setSupplierOrderCostPrice(childPriceBigDecimal);
                                        orderTicketPriceSupplier.setSupplierOrderCostTax(childTaxBigDecimal);
                                        orderTicketPriceSupplier.setSupplierOrderPrice(childPriceBigDecimal.add(childTaxBigDecimal));
                                    } else if ("INF".equals(passengerType)) {
                                        orderTicketPriceSupplier.setSupplierOrderCostPrice(infantPriceBigDecimal);
                                        orderTicketPriceSupplier.setSupplierOrderCostTax(infantTaxBigDecimal);
                                        orderTicketPriceSupplier.setSupplierOrderPrice(infantPriceBigDecimal.add(infantTaxBigDecimal));
                                    }
                                }
                            }
                            iOrderTicketPriceSupplierService.update(orderTicketPriceSupplier, new QueryWrapper<OrderTicketPriceSupplier>().eq("id", orderTicketPriceSupplier.getId()));

                        }
                    }
                }


                // 在循环外部处理订单价格表，使用总的价格信息
                for (OrderTicketPrice orderTicketPrice : orderTicketPriceList) {
                    orderTicketPrice.setAutoPriceChasing(totalAutoPricechasing);
                    orderTicketPrice.setSupplierOrderCurrency(resultList.get(0).getBusinessObject().getCurrency());
                    if (passengerIdToTypeMap.containsKey(orderTicketPrice.getPassengerId())) {
                        OrderPassenger orderPassenger = passengerIdToTypeMap.get(orderTicketPrice.getPassengerId());
                        String passengerType = orderPassenger.getPassengerType();
                        LocalDate birthday = orderPassenger.getBirthday();
                        if ("ADT".equals(passengerType)) {
                            orderTicketPrice.setSupplierOrderCostPrice(totalAdultPriceBigDecimal);
                            orderTicketPrice.setSupplierOrderCostTax(totalAdultTaxBigDecimal);
                            orderTicketPrice.setSupplierOrderPrice(totalAdultPriceBigDecimal.add(totalAdultTaxBigDecimal));
                        } else if ("CHD".equals(passengerType)) {
                            // A child for whom isAgeBetween7And11 returns true is priced at the
                            // adult fare.
                            boolean ageBetween7And11 = isAgeBetween7And11(birthday, null, orderSegmentList);

                            log.info("submit方法,orderNo:{},年龄是否在7-11岁:{},birthday:{}", orderNo, ageBetween7And11, birthday);

                            if (ageBetween7And11) {
                                orderTicketPrice.setSupplierOrderCostPrice(totalAdultPriceBigDecimal);
                                orderTicketPrice.setSupplierOrderCostTax(totalAdultTaxBigDecimal);
                                orderTicketPrice.setSupplierOrderPrice(totalAdultPriceBigDecimal.add(totalAdultTaxBigDecimal));
                            } else {

                                orderTicketPrice.setSupplierOrderCostPrice(totalChildPriceBigDecimal);
                                orderTicketPrice.setSupplierOrderCostTax(totalChildTaxBigDecimal);
                                orderTicketPrice.setSupplierOrderPrice(totalChildPriceBigDecimal.add(totalChildTaxBigDecimal));
                            }
                        } else if ("INF".equals(passengerType)) {
                            orderTicketPrice.setSupplierOrderCostPrice(totalInfantPriceBigDecimal);
                            orderTicketPrice.setSupplierOrderCostTax(totalInfantTaxBigDecimal);
                            orderTicketPrice.setSupplierOrderPrice(totalInfantPriceBigDecimal.add(totalInfantTaxBigDecimal));
                        }
                    }
                    iOrderTicketPriceService.update(orderTicketPrice, new QueryWrapper<OrderTicketPrice>().eq("id", orderTicketPrice.getId()));
                }

                orderBizAir.setSupplierOrderPrice(total);


                // 计算订单表中 订单总价和生单后供应商总价的差值
                BigDecimal verifyAndOrderDifference = total.subtract(orderBizAir.getCostPrice()).abs();
                orderBizAir.setCostSupplierDifferenceValue(BigDecimalUtil.customRound(verifyAndOrderDifference, 2));
                orderBizAir.setSupplierOrderCurrency(resultList.get(0).getBusinessObject().getCurrency());


            } else {

                // 单供应商生单
                OfferDetail offerDetail = submitReq.getOfferDetail();
                // 请求供应商
                OrderRequest orderRequest = new OrderRequest();
                // 组装 platformInfo
                PlatformInfo platformInfo = new PlatformInfo();
                // Single-supplier path, taken when offerSegmentSupplierList is null or empty. One
                // request is built from offerDetail and its routing.
                platformInfo.setBrand(platformContext.getBrand());
                platformInfo.setMeta(platformContext.getMeta());
                platformInfo.setMarket(platformContext.getMarket());
                orderRequest.setPlatformInfo(platformInfo);
                Routing routing = offerDetail.getRouting();
                String offerType = orderBizAir.getOfferType();
                Integer offerTypeInteger = null;
                if (OfferTypeEnum.valueOf(offerType).getValue() == 0) {
                    offerTypeInteger = 1;
                } else if (OfferTypeEnum.valueOf(offerType).getValue() == 1) {
                    offerTypeInteger = 2;
                } else if (OfferTypeEnum.valueOf(offerType).getValue() == 2) {
                    offerTypeInteger = 3;
                }
                routing.setOfferType(offerTypeInteger);
                orderRequest.setRouting(routing);
                orderRequest.setTripType(Integer.parseInt(offerDetail.getTripType()));

                orderRequest.setProvideCode(offerDetail.getProviderCode());
                orderRequest.setSessionId(offerDetail.getSessionId());

                // 乘客信息
                List<com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger> passengerList = new ArrayList<>();
                for (OrderPassenger orderPassenger : orderPassengerList) {
                    com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger passenger = new com.pribedor.provider.aggregator.model.dto.gloryholiday.Passenger();
                    String ageType = orderPassenger.getPassengerType();
                    String type = "0";
                    switch (ageType) {
                        case "ADT":
                            type = "0";
                            break;
                        case "CHD":
                            type = "1";
                            break;
                        case "INF":
                            type = "2";
                            break;
                        default:
                            // 处理未知的乘客类型
                            break;
                    }
                    passenger.setAgeType(type);
                    LocalDate birthday = orderPassenger.getBirthday();
                    String birthdayStr = birthday.toString().replace("-", "");
                    passenger.setBirthday(birthdayStr);

                    String cardExpired = orderPassenger.getCardExpired();
                    if (StringUtils.isNotBlank(cardExpired)) {
                        passenger.setCardExpired(cardExpired);
                    }
                    String cardIssuePlace = orderPassenger.getCardIssuePlace();
                    if (StringUtils.isNotBlank(cardIssuePlace)) {
                        passenger.setCardIssuePlace(cardIssuePlace);
                    }
                    String cardNo = orderPassenger.getCardNo();
                    if (StringUtils.isNotBlank(cardNo)) {
                        passenger.setCardNum(cardNo);
                    }
                    String cardType = orderPassenger.getCardType();
                    if (StringUtils.isNotBlank(cardType)) {
                        passenger.setCardType(CardTypeEnum.valueOf(cardType).getValue());
                    }
                    passenger.setGender("MALE".equals(orderPassenger.getPassengerGender()) ? "M" : "F");
                    passenger.setName(orderPassenger.getLastName() + "/" + orderPassenger.getFirstName());
                    passenger.setNationality(orderPassenger.getCountryCode());
                    passengerList.add(passenger);
                }
                orderRequest.setPassengers(passengerList);

                // 联系人信息
                com.pribedor.provider.aggregator.model.dto.gloryholiday.Contact contact = new com.pribedor.provider.aggregator.model.dto.gloryholiday.Contact();
                contact.setAddress(orderContact.getAddress());
                contact.setEmail(orderContact.getEmail());
                contact.setMobile(orderContact.getMobile());
                contact.setName(orderPassengerList.get(0).getLastName() + "/" + orderPassengerList.get(0).getFirstName());
                contact.setPostcode(orderContact.getPostcode());
                contact.setAreaCode(orderContact.getAreaCode());
                orderRequest.setContact(contact);

                // 乘客映射Map，键为passengerId，值为乘客
                Map<String, OrderPassenger> passengerIdToTypeMap = orderPassengerList.stream()
                        .collect(Collectors.toMap(OrderPassenger::getPassengerId, Function.identity(), (k1, k2) -> k1));

                // 从表中取出业务供应商号
                orderRequest.setPlatformOrderNo(bizAirSuppliers.get(0).getBizSupplierNo());

                LogUtil.info(logger, "submit provider 订单号:{0} request is {1}", orderNo, JSON.toJSONString(orderRequest));

                // 模拟供应商生单结果
                ProviderResult<OrderResult> orderResult = mock(routing);

                LogUtil.info(logger, "submit provider 订单号:{0} response is {1}", orderNo, JSON.toJSONString(orderResult));
                OrderResult result = orderResult.getBusinessObject();

                GeneralMessage<BlockSaleRequest> message = new GeneralMessage<>();

                // 收集去程的航司
                Set<String> airlineSet = new HashSet<>();
                // Carriers here come from the quoted offerDetail routing, not from the booking
                // result.
                List<ProSegment> fromSegments = offerDetail.getRouting().getFromSegments();

                if (fromSegments != null && !fromSegments.isEmpty()) {
                    for (ProSegment fromSegment : fromSegments) {
                        airlineSet.add(fromSegment.getCarrier());
                    }
                }

                // 遍历回程的航班信息中的航司，存到一个set中
                List<ProSegment> retSegments = offerDetail.getRouting().getRetSegments();
                if (retSegments != null && !retSegments.isEmpty()) {
                    for (ProSegment retSegment : retSegments) {
                        airlineSet.add(retSegment.getCarrier());
                    }
                }

                String route = orderFlightList.get(0).getDepCityCode() + "-" + orderFlightList.get(0).getArrCityCode();

                // 生单失败
                if (!orderResult.isSuccess()) {
                    for (OrderBizAirSupplier bizAirSupplier : bizAirSuppliers) {
                        bizAirSupplier.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getSupplierOrderCode());
                        bizAirSupplier.setOrderTime(LocalDateTime.now());
                        bizAirSupplier.setProviderName(offerDetail.getRouting().getProviderName());
                        iOrderBizAirSupplierService.update(bizAirSupplier, new QueryWrapper<OrderBizAirSupplier>().eq("id", bizAirSupplier.getId()));
                    }

                    orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
                    orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
                    orderGeneral.setCreateTime(LocalDateTime.now());
                    // 返回错误码
                    if (ProviderResultEnum.FAILURE.getCode() == orderResult.getBusinessResultCode()) {
                        packageTicketOrder.setBookingStatus(String.valueOf(ReservationResultEnum.AGGREGATOR_PROVIDER_FAILED.getCode()));
                    } else if (ProviderResultEnum.PROVIDER_NOT_SUPPORT.getCode() == orderResult.getBusinessResultCode()) {
                        packageTicketOrder.setBookingStatus(String.valueOf(ReservationResultEnum.PROVIDER_NOT_SUPPORT.getCode()));
                    } else if (ProviderResultEnum.ORDER_FAIL.getCode() == orderResult.getBusinessResultCode()) {
                        packageTicketOrder.setFailReason(result.getMsg());
                        packageTicketOrder.setBookingStatus(String.valueOf(ReservationResultEnum.ORDER_FAILED.getCode()));
                    }


                    packageTicketOrder.setOrderNo(orderNo);
                    iOrderBizAirService.update(orderBizAir, new QueryWrapper<OrderBizAir>().eq("order_no", orderNo));
                    iOrderGeneralService.update(orderGeneral, new QueryWrapper<OrderGeneral>().eq("order_no", orderNo));

                    // 发送生单失败的 blocksale 消息
                    BlockSaleRequest blockSaleRequest = new BlockSaleRequest(offerDetail.getProviderCode(), airlineSet, route, BlockSaleEventEnum.ORDER, Boolean.FALSE, orderGeneral.getCid());
                    blockSaleRequest.setOldOrderRouting(buildOldOrderRouting(offerDetail.getRouting()));
                    // 设置航程类型 和 时间
                    String depTime = orderFlightList.get(0).getDepTime();
                    blockSaleRequest.setDepDate(depTime.substring(0, 8));
                    blockSaleRequest.setTraceId(productContext.getTraceId());
                    // 去判断是否是往返
                    String tripType = orderFlightList.get(0).getTripType();
                    if (StringUtils.equals("one way", tripType)) {
                        blockSaleRequest.setFlightType(1);

                    } else if (StringUtils.equals("round trip", tripType)) {
                        blockSaleRequest.setFlightType(2);
                        // 补充返程时间
                        String retDate = orderFlightList.get(1).getDepTime();
                        blockSaleRequest.setRetDate(retDate.substring(0, 8));
                    }

                    blockSaleRequest.setAdtNum(adtNum);
                    blockSaleRequest.setChdNum(chdNum);
                    blockSaleRequest.setInfNum(infNum);
                    message.setBizValue(blockSaleRequest);

                    LogUtil.info(logger, "发送生单消息请求message={0}", JSON.toJSONString(message));
                    MQSendResult mqSendResult = mqProducer.sendMessage("dynamicblocksale", "dynamicblocksale", message);
                    LogUtil.info(logger, "发送生单消息成功，msgId={0},status={1},生单结果={2}", mqSendResult.getMsgId(), mqSendResult.getSendStatus(), Boolean.FALSE);
                    // 保存失败日志
                    JSONObject bContent = new JSONObject();
                    JSONArray detail = new JSONArray();
                    detail.add(bContent);

                    bContent.put("Status", "Fail");
                    bContent.put("Remark", ProviderResultEnum.ORDER_FAIL.getCode() == orderResult.getBusinessResultCode() ? result.getMsg() : orderResult.getResultCodeMsg());

                    OrderRecord failLog = new OrderRecord();
                    failLog.setRecordId(UUIDGenerator.getUUID())
                            .setOrderNo(orderNo)
                            .setRecordTime(LocalDateTime.now())
                            .setRecordOrderNo(orderNo)
                            .setAfterSaleType(0)
                            .setRecordType("B order creation")
                            .setRecordStatus("Fail")
                            .setRecordDetails(detail.toJSONString());

                    orderRecordService.save(failLog);


                    return packageTicketOrder;
                }

                // 发送生单成功的 blocksale 消息
                BlockSaleRequest blockSaleRequest = new BlockSaleRequest(offerDetail.getProviderCode(), airlineSet, route, BlockSaleEventEnum.ORDER, Boolean.TRUE, orderGeneral.getCid());
                // This success message is published before the price comparison, so it goes out
                // even when the order is then failed for a difference of 7 or more.
                blockSaleRequest.setAdtNum(adtNum);
                blockSaleRequest.setChdNum(chdNum);
                blockSaleRequest.setInfNum(infNum);
                blockSaleRequest.setOldOrderRouting(buildOldOrderRouting(offerDetail.getRouting()));
                blockSaleRequest.setTraceId(productContext.getTraceId());
                message.setBizValue(blockSaleRequest);

                LogUtil.info(logger, "发送生单消息请求message={0}", JSON.toJSONString(message));
                MQSendResult mqSendResult = mqProducer.sendMessage("dynamicblocksale", "dynamicblocksale", message);
                LogUtil.info(logger, "发送生单消息成功，msgId={0},status={1},生单结果={2}", mqSendResult.getMsgId(), mqSendResult.getSendStatus(), Boolean.TRUE);


                // 通过年龄类型 分组 计算人数
                Map<String, Long> countByAgeType = orderPassengerList.stream()
                        .collect(Collectors.groupingBy(OrderPassenger::getPassengerType, Collectors.counting()));

                // 获取不同年龄类型的乘客数量
                Long adultCount = countByAgeType.getOrDefault("ADT", 0L); // 成人数量
                Long childCount = countByAgeType.getOrDefault("CHD", 0L); // 儿童数量
                Long infantCount = countByAgeType.getOrDefault("INF", 0L); // 婴儿数量

                // 下单成功之后 和下单前的价格做校验
                if (result.getRouting() != null) {
                    Double adultPrice = result.getRouting().getAdultPrice();
                    Double adultTax = result.getRouting().getAdultTax();

                    Double verifyAdultPrice = offerDetail.getRouting().getAdultPrice();
                    Double verifyAdultTax = offerDetail.getRouting().getAdultTax();
                    log.info("订单号:{},生单成人价格为:{},生单成人税费为:{},验价成人价格为:{},验价成人税费为:{}", orderNo, adultPrice, adultTax, verifyAdultPrice, verifyAdultTax);
                    //每位成人价格差值
                    double difference = (adultPrice + adultTax) - (verifyAdultPrice + verifyAdultTax);
                    log.info("订单号:{},生单成人价格与验价成人价格差价为:{}", orderNo, difference);

                    try {
                        // 价差在阈值与 7 USD 之间
                        if (difference >= PriceChangeConstants.priceChangeMaxVal.intValue() && difference < 7) {
                            //发送通知SV支付结果数据
                            sendSvMessage(adultCount, childCount, infantCount, orderNo, offerDetail, result, orderBizAir);
                        }
                    } catch (Exception e) {
                        logger.error("投递支付结果数据到SV服务出错: {}", e);
                    }

                    if (difference >= 7) {
                        //判断价差是否大于等于7USD
                        logger.info("订单号:{},生单成人价格与验价成人价格差价大于等于7USD了~~~", orderNo);

                        orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
                        orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
                        orderGeneral.setCreateTime(LocalDateTime.now());

                        iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));
                        iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));

                        packageTicketOrder.setOrderNo(orderNo);
                        packageTicketOrder.setBookingStatus(String.valueOf(ReservationResultEnum.B_C_ORDER_PRICE_DIFFERENCE_LARGE.getCode()));

                        return packageTicketOrder;
                    }
                }


                // 更新票的 PNR、sessionId 和供应商订单号
                for (OrderTicket orderTicket : orderTicketList) {
                    // Every ticket gets the same PNR and supplier order number. Tickets store the
                    // offerDetail session, while supplier rows below store the session returned in
                    // the result.
                    orderTicket.setPnr(result.getPnrCode());
                    orderTicket.setSessionId(offerDetail.getSessionId());
                    orderTicket.setSupplierOrderNo(result.getOrderNo());
                    iOrderTicketService.update(orderTicket, new QueryWrapper<OrderTicket>().eq("id", orderTicket.getId()));
                }
                Integer status = result.getStatus();
                // 生单成功才修改 生单成功的状态 否则不要改动
                if (status == 0) {
                    orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getProductOrderCode());
                    orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode());
                    orderGeneral.setCreateTime(LocalDateTime.now());
                    packageTicketOrder.setBookingStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getUserOrderMsg());
                }

                orderGeneral.setCostCurrency(orderBizAir.getCostCurrency());
                orderGeneral.setOrderCurrency(orderBizAir.getOrderCurrency());


                // 更新订单中的供应商价格
                if (result.getRouting() != null) {
                    // 7-11 岁的儿童按成人人数计算
                    int age7To11Count = countAgeBetween7And11(null, null, orderPassengerList, orderSegmentList);
                    log.info("submit方法,订单号:{},7-11岁的乘客数量为:{}", orderNo, age7To11Count);
                    if (age7To11Count > 0) {
                        adultCount = adultCount + age7To11Count;
                        childCount = childCount - age7To11Count;
                    }
                    Double adultPrice = result.getRouting().getAdultPrice();
                    Double adultTax = result.getRouting().getAdultTax();

                    Double childPrice = result.getRouting().getChildPrice();
                    Double childTax = result.getRouting().getChildTax();

                    Integer infantPrice = result.getRouting().getInfantPrice();
                    Integer infantTax = result.getRouting().getInfantTax();

                    BigDecimal adultPriceBigDecimal = BigDecimal.valueOf(adultPrice);
                    BigDecimal adultTaxBigDecimal = BigDecimal.valueOf(adultTax);

                    BigDecimal childPriceBigDecimal = BigDecimal.valueOf(Optional.ofNullable(childPrice).orElse(0.0));
                    BigDecimal childTaxBigDecimal = BigDecimal.valueOf(Optional.ofNullable(childTax).orElse(0.0));

                    BigDecimal infantPriceBigDecimal = BigDecimal.valueOf(Optional.ofNullable(infantPrice).orElse(0));
                    BigDecimal infantTaxBigDecimal = BigDecimal.valueOf(Optional.ofNullable(infantTax).orElse(0));

                    BigDecimal adultPriceDecimal = adultPriceBigDecimal.add(adultTaxBigDecimal);
                    BigDecimal childPriceDecimal = childPriceBigDecimal.add(childTaxBigDecimal);
                    BigDecimal infantPriceDecimal = infantPriceBigDecimal.add(infantTaxBigDecimal);

                    // 计算总金额（供应商费用）
                    BigDecimal total = adultPriceDecimal
                            .multiply(BigDecimal.valueOf(adultCount))
                            .add(childPriceDecimal.multiply(BigDecimal.valueOf(childCount)))
                            .add(infantPriceDecimal.multiply(BigDecimal.valueOf(infantCount)));
                    orderBizAir.setSupplierOrderPrice(total);

                    // 计算票面价格、税费价格和总金额
                    BigDecimal ticketPriceTotal = adultPriceBigDecimal
                            .multiply(BigDecimal.valueOf(adultCount))
                            .add(childPriceBigDecimal.multiply(BigDecimal.valueOf(childCount)))
                            .add(infantPriceBigDecimal.multiply(BigDecimal.valueOf(infantCount)));

                    BigDecimal taxPriceTotal = adultTaxBigDecimal
                            .multiply(BigDecimal.valueOf(adultCount))
                            .add(childTaxBigDecimal.multiply(BigDecimal.valueOf(childCount)))
                            .add(infantTaxBigDecimal.multiply(BigDecimal.valueOf(infantCount)));

                    Double autoPricechasing = result.getRouting().getAutoPricechasing();
                    // The mark-up is autoPricechasing times every passenger, infants included,
                    // with null counted as zero. String.valueOf keeps the decimal form of the
                    // double, so 2.5 for 4 passengers gives 10.0.
                    BigDecimal supplierMarkUp = new BigDecimal(autoPricechasing == null ? "0" : String.valueOf(autoPricechasing)).multiply(new BigDecimal(orderPassengerList.size()));
                    for (OrderBizAirSupplier bizAirSupplier : bizAirSuppliers) {
                        bizAirSupplier.setSupplierOrderNo(result.getOrderNo());
                        // Supplier rows mirror the result status: 0 means success, anything else
                        // failure.
                        if (status == 0) {
                            bizAirSupplier.setOrderStatus(OrderStatusEnum.CREATED_SUCCESSFULLY.getSupplierOrderCode());
                        } else {
                            bizAirSupplier.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getSupplierOrderCode());
                        }
                        bizAirSupplier.setOrderCurrency(orderBizAir.getCostCurrency());
                        bizAirSupplier.setOrderPrice(BigDecimalUtil.customRound(total, 2));
                        bizAirSupplier.setOrderTicketPrice(BigDecimalUtil.customRound(ticketPriceTotal, 2));
                        bizAirSupplier.setOrderTaxPrice(BigDecimalUtil.customRound(taxPriceTotal, 2));
                        bizAirSupplier.setOrderTime(LocalDateTime.now());
                        bizAirSupplier.setOrderSessionId(result.getSessionId());
                        bizAirSupplier.setProviderName(offerDetail.getRouting().getProviderName());
                        bizAirSupplier.setSupplierMarkUp(supplierMarkUp);
                        iOrderBizAirSupplierService.update(bizAirSupplier, new QueryWrapper<OrderBizAirSupplier>().eq("id", bizAirSupplier.getId()));
                    }
                    // 计算订单表中 订单总价和生单后供应商总价的差值
                    BigDecimal difference = total.subtract(orderBizAir.getCostPrice()).abs();
                    orderBizAir.setCostSupplierDifferenceValue(BigDecimalUtil.customRound(difference, 2));
                    orderBizAir.setSupplierOrderCurrency(result.getCurrency());

                    for (OrderTicketPrice orderTicketPrice : orderTicketPriceList) {
                        if (result.getRouting() != null) {
                            orderTicketPrice.setAutoPriceChasing(result.getRouting().getAutoPricechasing());
                        }
                        orderTicketPrice.setSupplierOrderCurrency(result.getCurrency());
                        if (passengerIdToTypeMap.containsKey(orderTicketPrice.getPassengerId())) {
                            OrderPassenger orderPassenger = passengerIdToTypeMap.get(orderTicketPrice.getPassengerId());
                            String passengerType = orderPassenger.getPassengerType();
                            //出生日期校验
                            LocalDate birthday = orderPassenger.getBirthday();
                            if ("ADT".equals(passengerType)) {
                                orderTicketPrice.setSupplierOrderPrice(adultPriceBigDecimal.add(adultTaxBigDecimal));
                                orderTicketPrice.setSupplierOrderCostPrice(adultPriceBigDecimal);
                                orderTicketPrice.setSupplierOrderCostTax(adultTaxBigDecimal);
                            } else if ("CHD".equals(passengerType)) {
                                boolean ageBetween7And11 = isAgeBetween7And11(birthday, null, orderSegmentList);

                                log.info("submit方法,orderNo:{},年龄是否在7-11岁:{},birthday:{}", orderNo, ageBetween7And11, birthday);

                                if (ageBetween7And11) {
                                    orderTicketPrice.setSupplierOrderPrice(adultPriceBigDecimal.add(adultTaxBigDecimal));
                                    orderTicketPrice.setSupplierOrderCostPrice(adultPriceBigDecimal);
                                    orderTicketPrice.setSupplierOrderCostTax(adultTaxBigDecimal);
                                } else {
                                    orderTicketPrice.setSupplierOrderPrice(childPriceBigDecimal.add(childTaxBigDecimal));
                                    orderTicketPrice.setSupplierOrderCostPrice(childPriceBigDecimal);
                                    orderTicketPrice.setSupplierOrderCostTax(childTaxBigDecimal);
                                }
                            } else if ("INF".equals(passengerType)) {
                                orderTicketPrice.setSupplierOrderPrice(infantPriceBigDecimal.add(infantTaxBigDecimal));
                                orderTicketPrice.setSupplierOrderCostPrice(infantPriceBigDecimal);
                                orderTicketPrice.setSupplierOrderCostTax(infantTaxBigDecimal);
                            }


                        }
                        iOrderTicketPriceService.update(orderTicketPrice, new QueryWrapper<OrderTicketPrice>().eq("id", orderTicketPrice.getId()));
                    }

                    // Child rows here always take the child fare; the adult fare for ages 7 to 11
                    // applies only to the order ticket price rows above.
                    for (OrderTicketPriceSupplier orderTicketPriceSupplier : orderTicketPriceSupplierList) {
                        String passengerId = orderTicketPriceSupplier.getPassengerId();
                        OrderPassenger orderPassenger = passengerIdToTypeMap.get(passengerId);
                        String passengerType = orderPassenger.getPassengerType();
                        orderTicketPriceSupplier.setSupplierOrderCurrency(result.getCurrency());
                        if (passengerIdToTypeMap.containsKey(orderTicketPriceSupplier.getPassengerId())) {
                            if ("ADT".equals(passengerType)) {
                                orderTicketPriceSupplier.setSupplierOrderCostPrice(adultPriceBigDecimal);
                                orderTicketPriceSupplier.setSupplierOrderCostTax(adultTaxBigDecimal);
                                orderTicketPriceSupplier.setSupplierOrderPrice(adultPriceBigDecimal.add(adultTaxBigDecimal));
                            } else if ("CHD".equals(passengerType)) {
                                orderTicketPriceSupplier.setSupplierOrderCostPrice(childPriceBigDecimal);
                                orderTicketPriceSupplier.setSupplierOrderCostTax(childTaxBigDecimal);
                                orderTicketPriceSupplier.setSupplierOrderPrice(childPriceBigDecimal.add(childTaxBigDecimal));
                            } else if ("INF".equals(passengerType)) {
                                orderTicketPriceSupplier.setSupplierOrderCostPrice(infantPriceBigDecimal);
                                orderTicketPriceSupplier.setSupplierOrderCostTax(infantTaxBigDecimal);
                                orderTicketPriceSupplier.setSupplierOrderPrice(infantPriceBigDecimal.add(infantTaxBigDecimal));
                            }
                        }
                        iOrderTicketPriceSupplierService.update(orderTicketPriceSupplier, new QueryWrapper<OrderTicketPriceSupplier>().eq("id", orderTicketPriceSupplier.getId()));
                    }
                }

                // 保存成功日志
                JSONObject bContent = new JSONObject();
                JSONArray detail = new JSONArray();
                detail.add(bContent);

                bContent.put("Status", "Success");
                bContent.put("Remark", result.getMsg());

                OrderRecord failLog = new OrderRecord();
                failLog.setRecordId(UUIDGenerator.getUUID())
                        .setOrderNo(orderNo)
                        .setRecordTime(LocalDateTime.now())
                        .setRecordOrderNo(orderNo)
                        .setAfterSaleType(0)
                        .setRecordType("B order creation")
                        .setRecordStatus("Success")
                        .setRecordDetails(detail.toJSONString());
                orderRecordService.save(failLog);
            }
            // Both booking paths meet here when booking did not fail. The in-memory statuses and
            // prices of orderBizAir and orderGeneral are written now.
            log.info("订单号 : {}, meta : {}, 订单 meta clickId 为 : {}", orderNo, platformContext.getCid(), platformContext.getClickId());
            iOrderBizAirService.update(orderBizAir, new QueryWrapper<OrderBizAir>().eq("order_no", orderNo));
            iOrderGeneralService.update(orderGeneral, new QueryWrapper<OrderGeneral>().eq("order_no", orderNo));

            packageTicketOrder.setOrderNo(orderNo);
            // 更新服务订单状态
            serviceDomainRepository.alterServiceOrder(orderNo, OrderStatusEnum.CREATED_SUCCESSFULLY);
            // The click id is stored only when it is non-blank.
            if (StringUtils.isNotBlank(platformContext.getClickId())) {
                log.info("订单号 : {}, meta cid : {}, 进入辅营 meta clickId 为 : {}", orderNo, platformContext.getCid(), platformContext.getClickId());
                ancillaryDomainRepository.insertAncillaryOrderClickId(orderNo, platformContext.getClickId());
            }
            // 发送未支付订单的延迟消息
            commonProducer.sendMessageDelay("Topic_Order_Unpaid", orderBizAir.getBizNo(), 3000L, 16);

            //发送交易提醒邮件
            SiteType siteType = SiteType.SKY_TOURS;
            SmsSiteType smsSiteType = SmsSiteType.SKY_TOURS_SMS;
            String brand = orderGeneral.getBrand();
            String market = orderGeneral.getMarket();
            if ("iwofly".equalsIgnoreCase(brand)) {
                if ("cn".equalsIgnoreCase(market)) {
                    siteType = SiteType.IWOFLYCN;
                    smsSiteType = SmsSiteType.IWOFLY_CN_SMS;
                } else {
                    siteType = SiteType.IWOFLY;
                    smsSiteType = SmsSiteType.IWOFLY_SMS;
                }
            }

            OrderStatusTemplateRequest orderStatusTemplateRequest = new OrderStatusTemplateRequest(siteType, orderNo, null);
            // Email and SMS reminders go out on every path that reaches here.
            emailProducer.sendEmail(orderStatusTemplateRequest);
            //发送短信
            smsProducer.sendSms(new SmsSendTemplateRequest(smsSiteType, orderNo, SmsType.PAYMENT_REMINDER));


        } catch (Exception e) {
            // updateStatus records the failure on another thread, outside this transaction, so
            // rethrowing lets @Transactional(rollbackFor = Exception.class) roll back the writes
            // made in this call but not the failure.
            logger.error("Failed to submit:", e);
            CompletableFuture.runAsync(() -> updateStatus(submitReq.getOrderNo(), e));
            throw e;
        }
        return packageTicketOrder;
    }

    /**
     * Any exception thrown while copying is logged and swallowed, and the routing built so far is
     * returned, so callers never see a failure. Fields set before the failing step keep their
     * values and later ones stay unset. A null routing gets past the log call and fails at the
     * first getter inside the try, so it yields an empty BlockSaleRouting.
     */
    public BlockSaleRouting buildOldOrderRouting(Routing routing) {
        // 构建旧订单路由
        log.info("buildOldOrderRouting routing:{}", JSON.toJSONString(routing));
        BlockSaleRouting blockSaleRouting = new BlockSaleRouting();
        try {
            blockSaleRouting.setAdultPrice(routing.getAdultPrice());
            blockSaleRouting.setAdultTax(routing.getAdultTax());
            blockSaleRouting.setAdultTaxType(routing.getAdultTaxType());
            blockSaleRouting.setApplyType(routing.getApplyType());
            blockSaleRouting.setChildPrice(routing.getChildPrice());
            blockSaleRouting.setChildTax(routing.getChildTax());
            blockSaleRouting.setChildTaxType(routing.getChildTaxType());
            blockSaleRouting.setInfantPrice(routing.getInfantPrice());
            blockSaleRouting.setInfantTax(routing.getInfantTax());
            blockSaleRouting.setCombineIndexs(routing.getCombineIndexs());
            blockSaleRouting.setCurrency(routing.getCurrency());
            blockSaleRouting.setData(routing.getData());

            List<ProSegment> fromSegments = routing.getFromSegments();
            // With no outbound segments, fromSegments is left unset on the result, unlike
            // retSegments below, which always gets a list.
            if (!CollectionUtils.isEmpty(fromSegments)) {
                List<BlockSaleProSegment> blockSaleFromSegments = new ArrayList<>();
                for (ProSegment fromSegment : fromSegments) {
                    BlockSaleProSegment blockSaleProSegment = new BlockSaleProSegment();
                    blockSaleProSegment.setRouteType(fromSegment.getRouteType());
                    blockSaleProSegment.setSegmentIndex(fromSegment.getSegmentIndex());
                    blockSaleProSegment.setAircraftCode(fromSegment.getAircraftCode());
                    blockSaleProSegment.setAirlineCode(fromSegment.getAirlineCode());
                    blockSaleProSegment.setArrAirport(fromSegment.getArrAirport());
                    blockSaleProSegment.setOperatingCarrier(fromSegment.getOperatingCarrier());
                    blockSaleProSegment.setOperatingFlightNo(fromSegment.getOperatingFlightNo());
                    blockSaleProSegment.setArrTime(fromSegment.getArrTime());
                    // The single baggage entry is copied only when present. Otherwise the
                    // segment's baggage stays unset.
                    Baggage baggage = fromSegment.getBaggage();
                    if(baggage!=null){
                        BlockSaleBaggage blockSaleBaggage = new BlockSaleBaggage();
                        blockSaleBaggage.setFreeBaggagePiece(baggage.getFreeBaggagePiece());
                        blockSaleBaggage.setFreeBaggageWeight(baggage.getFreeBaggageWeight());
                        blockSaleBaggage.setPassengerType(baggage.getPassengerType());
                        blockSaleProSegment.setBaggage(blockSaleBaggage);
                    }



                    // baggageList and baggages are copied separately with identical rules. Null
                    // entries are dropped, so the copy can be shorter than the source and can even
                    // be empty. An empty or null source leaves the target list unset.
                    List<Baggage> baggageList = fromSegment.getBaggageList();
                    if(!CollectionUtils.isEmpty(baggageList)){
                        List<BlockSaleBaggage> blockSaleBaggageList = new ArrayList<>();
                        for (Baggage baggage1 : baggageList) {
                            if(baggage1!=null){
                                BlockSaleBaggage blockSaleBaggage1 = new BlockSaleBaggage();
                                blockSaleBaggage1.setFreeBaggagePiece(baggage1.getFreeBaggagePiece());
                                blockSaleBaggage1.setFreeBaggageWeight(baggage1.getFreeBaggageWeight());
                                blockSaleBaggage1.setPassengerType(baggage1.getPassengerType());
                                blockSaleBaggageList.add(blockSaleBaggage1);
                            }
                        }
                        blockSaleProSegment.setBaggageList(blockSaleBaggageList);
                    }

                    List<Baggage> baggages = fromSegment.getBaggages();
                    if(!CollectionUtils.isEmpty(baggages)){
                        List<BlockSaleBaggage> blockSaleBaggages = new ArrayList<>();
                        for (Baggage baggage1 : baggages) {
                            if(baggage1!=null){
                                BlockSaleBaggage blockSaleBaggage1 = new BlockSaleBaggage();
                                blockSaleBaggage1.setFreeBaggagePiece(baggage1.getFreeBaggagePiece());
                                blockSaleBaggage1.setFreeBaggageWeight(baggage1.getFreeBaggageWeight());
                                blockSaleBaggage1.setPassengerType(baggage1.getPassengerType());
                                blockSaleBaggages.add(blockSaleBaggage1);
                            }
                        }
                        blockSaleProSegment.setBaggages(blockSaleBaggages);
                    }


                    blockSaleProSegment.setCabin(fromSegment.getCabin());
                    blockSaleProSegment.setCabinClass(fromSegment.getCabinClass());
                    blockSaleProSegment.setCarrier(fromSegment.getCarrier());
                    blockSaleProSegment.setCodeShare(fromSegment.isCodeShare());
                    blockSaleProSegment.setDepAirport(fromSegment.getDepAirport());
                    blockSaleProSegment.setDepTime(fromSegment.getDepTime());
                    blockSaleProSegment.setFareBasis(fromSegment.getFareBasis());
                    blockSaleProSegment.setFlightNumber(fromSegment.getFlightNumber());
                    blockSaleProSegment.setGroup(fromSegment.getGroup());
                    blockSaleProSegment.setStopCities(fromSegment.getStopCities());
                    blockSaleProSegment.setDepTerminal(fromSegment.getDepTerminal());
                    blockSaleProSegment.setArrTerminal(fromSegment.getArrTerminal());
                    blockSaleProSegment.setStopAirports(fromSegment.getStopAirports());
                    blockSaleProSegment.setDuration(fromSegment.getDuration());

                    blockSaleFromSegments.add(blockSaleProSegment);
                }
                blockSaleRouting.setFromSegments(blockSaleFromSegments);
            }

            // 构建返程
            List<ProSegment> retSegments = routing.getRetSegments();
            // The return list is created before the emptiness check, so a one-way routing still
            // ends up with an empty retSegments list, never null.
            List<BlockSaleProSegment> blockSaleRetSegments = new ArrayList<>();
            if (!CollectionUtils.isEmpty(retSegments)) {
                for (ProSegment retSegment : retSegments) {
                    BlockSaleProSegment blockSaleRetSegment = new BlockSaleProSegment();

                    blockSaleRetSegment.setRouteType(retSegment.getRouteType());
                    blockSaleRetSegment.setSegmentIndex(retSegment.getSegmentIndex());
                    blockSaleRetSegment.setAircraftCode(retSegment.getAircraftCode());
                    blockSaleRetSegment.setAirlineCode(retSegment.getAirlineCode());
                    blockSaleRetSegment.setArrAirport(retSegment.getArrAirport());
                    blockSaleRetSegment.setOperatingCarrier(retSegment.getOperatingCarrier());
                    blockSaleRetSegment.setOperatingFlightNo(retSegment.getOperatingFlightNo());
                    blockSaleRetSegment.setArrTime(retSegment.getArrTime());
                    Baggage baggage = retSegment.getBaggage();
                    if(baggage!=null){
                        BlockSaleBaggage blockSaleBaggage = new BlockSaleBaggage();
                        blockSaleBaggage.setFreeBaggagePiece(baggage.getFreeBaggagePiece());
                        blockSaleBaggage.setFreeBaggageWeight(baggage.getFreeBaggageWeight());
                        blockSaleBaggage.setPassengerType(baggage.getPassengerType());
                        blockSaleRetSegment.setBaggage(blockSaleBaggage);
                    }


                    List<Baggage> baggageList = retSegment.getBaggageList();
                    if(!CollectionUtils.isEmpty(baggageList)){
                        List<BlockSaleBaggage> blockSaleBaggageList = new ArrayList<>();
                        for (Baggage baggage1 : baggageList) {
                            if(baggage1!=null){
                                BlockSaleBaggage blockSaleBaggage1 = new BlockSaleBaggage();
                                blockSaleBaggage1.setFreeBaggagePiece(baggage1.getFreeBaggagePiece());
                                blockSaleBaggage1.setFreeBaggageWeight(baggage1.getFreeBaggageWeight());
                                blockSaleBaggage1.setPassengerType(baggage1.getPassengerType());
                                blockSaleBaggageList.add(blockSaleBaggage1);
                            }
                        }
                        blockSaleRetSegment.setBaggageList(blockSaleBaggageList);
                    }

                    List<Baggage> baggages = retSegment.getBaggages();
                    if(!CollectionUtils.isEmpty(baggages)){
                        List<BlockSaleBaggage> blockSaleBaggages = new ArrayList<>();
                        for (Baggage baggage1 : baggages) {
                            if(baggage1!=null){
                                BlockSaleBaggage blockSaleBaggage1 = new BlockSaleBaggage();
                                blockSaleBaggage1.setFreeBaggagePiece(baggage1.getFreeBaggagePiece());
                                blockSaleBaggage1.setFreeBaggageWeight(baggage1.getFreeBaggageWeight());
                                blockSaleBaggage1.setPassengerType(baggage1.getPassengerType());
                                blockSaleBaggages.add(blockSaleBaggage1);
                            }
                        }
                        blockSaleRetSegment.setBaggages(blockSaleBaggages);
                    }


                    blockSaleRetSegment.setCabin(retSegment.getCabin());
                    blockSaleRetSegment.setCabinClass(retSegment.getCabinClass());
                    blockSaleRetSegment.setCarrier(retSegment.getCarrier());
                    blockSaleRetSegment.setCodeShare(retSegment.isCodeShare());
                    blockSaleRetSegment.setDepAirport(retSegment.getDepAirport());
                    blockSaleRetSegment.setDepTime(retSegment.getDepTime());
                    blockSaleRetSegment.setFareBasis(retSegment.getFareBasis());
                    blockSaleRetSegment.setFlightNumber(retSegment.getFlightNumber());
                    blockSaleRetSegment.setGroup(retSegment.getGroup());
                    blockSaleRetSegment.setStopCities(retSegment.getStopCities());
                    blockSaleRetSegment.setDepTerminal(retSegment.getDepTerminal());
                    blockSaleRetSegment.setArrTerminal(retSegment.getArrTerminal());
                    blockSaleRetSegment.setStopAirports(retSegment.getStopAirports());
                    blockSaleRetSegment.setDuration(retSegment.getDuration());

                    blockSaleRetSegments.add(blockSaleRetSegment);
                }
            }
            blockSaleRouting.setRetSegments(blockSaleRetSegments);

            blockSaleRouting.setNationality(routing.getNationality());
            blockSaleRouting.setNationalityType(routing.getNationalityType());
            blockSaleRouting.setPriceType(routing.getPriceType());
            // Penalties are never copied from the source routing. The result always carries a
            // fresh empty list.
            blockSaleRouting.setPenalties(Lists.newArrayList());

            Rule rule = routing.getRule();
            // Without a rule on the source, the result's rule stays unset. Only the listed change,
            // refund and no-show fields are carried over.
            if (rule != null) {
                BlockSaleRule blockSaleRule = new BlockSaleRule();

                blockSaleRule.setChangeBeforeDep(rule.getChangeBeforeDep());
                blockSaleRule.setChangeBeforeDepFee(rule.getChangeBeforeDepFee());
                blockSaleRule.setCurrency(rule.getCurrency());
                blockSaleRule.setNoShowChange(rule.getNoShowChange());
                blockSaleRule.setNoShowChangeAfter(rule.getNoShowChangeAfter());
                blockSaleRule.setNoShowChangeAfterFee(rule.getNoShowChangeAfterFee());
                blockSaleRule.setNoShowChangeFee(rule.getNoShowChangeFee());
                blockSaleRule.setNoShowRefund(rule.getNoShowRefund());
                blockSaleRule.setNoShowRefundAfter(rule.getNoShowRefundAfter());
                blockSaleRule.setNoShowRefundAfterFee(rule.getNoShowRefundAfterFee());
                blockSaleRule.setNoShowRefundFee(rule.getNoShowRefundFee());
                blockSaleRule.setPartEndorse(rule.getPartEndorse());
                blockSaleRule.setPartEndorsePrice(rule.getPartEndorsePrice());
                blockSaleRule.setPartRefund(rule.getPartRefund());
                blockSaleRule.setPartRefundFee(rule.getPartRefundFee());
                blockSaleRule.setRefundBeforeDep(rule.getRefundBeforeDep());
                blockSaleRule.setRefundBeforeDepFee(rule.getRefundBeforeDepFee());

                blockSaleRouting.setRule(blockSaleRule);
            }

            blockSaleRouting.setSuitAge(routing.getSuitAge());
            blockSaleRouting.setTag(routing.getTag());
            blockSaleRouting.setTicketInvoiceType(routing.getTicketInvoiceType());
            blockSaleRouting.setTicketTimeLimit(routing.getTicketTimeLimit());
            blockSaleRouting.setLcc(routing.getLcc());
            blockSaleRouting.setProviderName(routing.getProviderName());
            blockSaleRouting.setOfferType(routing.getOfferType());
        } catch (Exception e) {
            log.error("buildOldOrderRouting error:", e);
        }

        return blockSaleRouting;
    }

    /**
     * Returns a successful result without contacting any provider. The status is 0, the message is
     * empty, seats are 0 and the currency is fixed to "RMB". The order number and PNR come from
     * separate calls, so they are generated independently.
     */
    public ProviderResult<OrderResult> mock(Routing routing){
        OrderResult orderResult = new OrderResult();
        orderResult.setStatus(0);
        orderResult.setMsg("");
        orderResult.setMaxSeats(0);
        orderResult.setRouting(routing);
        orderResult.setSessionId(UUIDGenerator.getUUID());
        orderResult.setOrderNo(generateRandomString());
        orderResult.setPnrCode(generateRandomString());
        orderResult.setCurrency("RMB");
        return ProviderResult.success(orderResult);
    }

    /**
     * Builds a six-character code: a fixed "F" followed by five characters drawn from the 36
     * letters and digits. The loop runs for i = 1 to 5, giving 36^5 = 60,466,176 possible codes.
     * Nothing checks for repeats, so two calls can return the same value.
     */
    public String generateRandomString() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder("F");
        for (int i = 1; i < 6; i++) {
            int index = random.nextInt(characters.length());
            sb.append(characters.charAt(index));
        }
        return sb.toString();
    }

    @Override
    public GeneralOrder getGeneralOrder(String orderNo) {
        // Both null and whitespace-only numbers are rejected before any query runs.
        if(StringUtils.isBlank(orderNo)) {
            throw new IllegalArgumentException("orderNo is empty");
        }

        // A blank orderNo has already been rejected, so the query always has a real value to
        // match.
        LambdaQueryWrapper<OrderGeneral> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(OrderGeneral::getOrderNo, orderNo);
        // When no row matches, the method returns null instead of throwing, and callers must
        // handle a null result.
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(queryWrapper);
        if(ObjectUtils.isEmpty(orderGeneral)) {
            return null;
        }

        LambdaQueryWrapper<OrderBizAirSupplier> query = new LambdaQueryWrapper<>();
        query.eq(OrderBizAirSupplier::getOrderNo, orderNo);
        List<OrderBizAirSupplier> bizAirSuppliers = iOrderBizAirSupplierService.list(query);

        GeneralOrder generalOrder = new GeneralOrder();
        // The copy must come before the explicit setters below, so their values replace anything
        // copied under the same property name. Date fields that differ in type from the target are
        // not copied at all and are only filled below.
        BeanUtils.copyProperties(orderGeneral, generalOrder);
        generalOrder.setGeneralOrderCode(orderGeneral.getOrderStatus());
        generalOrder.setGeneralOrderMsg(OrderStatusEnum.fromGeneralOrderCode(orderGeneral.getOrderStatus()).getGeneralOrderMsg());
        // Create time comes from initiateCreateTime, not from a createTime column. This field and
        // updateTime are formatted without a null check, so both must be present on every stored
        // order.
        generalOrder.setCreateTime(orderGeneral.getInitiateCreateTime().format(fmt));
        generalOrder.setUpdateTime(orderGeneral.getUpdateTime().format(fmt));
        // Issued and pay times are optional. When they are absent the response field is null, not
        // an empty string.
        generalOrder.setIssuedTime(ObjectUtils.isEmpty(orderGeneral.getIssuedTime()) ? null : orderGeneral.getIssuedTime().format(fmt));
        generalOrder.setPayTime(ObjectUtils.isEmpty(orderGeneral.getPayTime()) ? null : orderGeneral.getPayTime().format(fmt));
        // With no supplier rows, supplier and providerName keep whatever the property copy gave
        // them.
        if(CollectionUtils.isNotEmpty(bizAirSuppliers)) {
            // Values are joined with commas in the order the rows come back, so two rows "A" and
            // "B" give "A,B". A null supplier on any row is written as the text "null". Both
            // joined lists come from the same rows, so their positions line up.
            generalOrder.setSupplier(bizAirSuppliers.stream().map(OrderBizAirSupplier::getSupplier).collect(Collectors.joining(",")));
            generalOrder.setProviderName(bizAirSuppliers.stream().map(OrderBizAirSupplier::getProviderName).collect(Collectors.joining(",")));
        }
        generalOrder.setOrderAfterSale(orderGeneral.getOrderAfterSale());
        return generalOrder;
    }


    /**
     * Pay price, pay currency and the order's stored rates are updated in one transaction. Returns
     * ORDER_NOT_FOUND only when no OrderGeneral row matches orderNo. Otherwise it returns success,
     * even if the USD/EUR rate step below failed, because that failure is logged and swallowed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ReservationResult updateOrderGeneral(UpdateOrderBizReq req) {
        String orderNo = req.getOrderNo();
        BigDecimal payPrice = req.getPayPrice();
        String payCurrency = req.getPayCurrency();
        //查询订单general
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>()
                .eq(OrderGeneral::getOrderNo, orderNo));
        if (orderGeneral == null) {
            return ReservationResult.error(ReservationResultEnum.ORDER_NOT_FOUND);
        }
        // The request price goes through DealPriceUtil with the carry setting for payCurrency, so
        // the stored pay price can differ from req.getPayPrice().
        BigDecimal payPriceResult = DealPriceUtil.dealPrice(payPrice, CurrenyCarryEnum.getByCurrey(payCurrency));
        //设置支付价格和支付币种
        orderGeneral.setPayPrice(payPriceResult);
        orderGeneral.setPayCurrency(payCurrency);
        log.info("payPrice003===payPriceResult:{},payCurrency:{}", payPriceResult, payCurrency);
        //更新订单general
        iOrderGeneralService.update(orderGeneral, new LambdaUpdateWrapper<OrderGeneral>()
                .eq(OrderGeneral::getId, orderGeneral.getId()));

        //补充支付币种到USD和EUR的汇率
        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>()
                .eq(OrderBizAir::getOrderNo, orderNo));
        // This step has its own catch. A missing OrderBizAir row, unparsable rate text or a
        // converter failure is only logged. The OrderGeneral update above still commits, since
        // nothing is rethrown to trigger rollbackFor.
        try {
            JSONObject exchangeRate = JSON.parseObject(orderBizAir.getOrderExchangeRate());
            //支付币种到USD
            String targetCurrency = "USD";
            // Rate keys have the form "<from>-<to>", e.g. payCurrency GBP gives "GBP-USD". Each
            // value holds exChangeRate and exChangeRateSource.
            String fromTo = payCurrency + "-" + targetCurrency;
            // The converter is called only when the pair is absent, so a rate already stored for
            // the order is kept rather than refreshed.
            if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(fromTo))) {
                //支付币种到USD的汇率
                CurrencyExchangeRate rate = currencyConverter.getExchangeRate(payCurrency, targetCurrency).getBusinessObject();
                logger.info("支付币种到USD的汇率: {}", JSON.toJSONString(rate));
                JSONObject jsonObject = new JSONObject();
                //汇率
                jsonObject.put("exChangeRate", rate.getExChangeRate());
                //汇率来源
                jsonObject.put("exChangeRateSource", rate.getExChangeRateSource().name());
                exchangeRate.put(fromTo, jsonObject);
            }
            String payToEur = payCurrency + "-" + "EUR";
            if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(payToEur))) {
                //支付币种到EUR的汇率
                CurrencyExchangeRate rate = currencyConverter.getExchangeRate(payCurrency, "EUR").getBusinessObject();
                logger.info("支付币种到EUR的汇率: {}", JSON.toJSONString(rate));
                JSONObject jsonObject = new JSONObject();
                //汇率
                jsonObject.put("exChangeRate", rate.getExChangeRate());
                //汇率来源
                jsonObject.put("exChangeRateSource", rate.getExChangeRateSource().name());
                exchangeRate.put(payToEur, jsonObject);
            }
            // The JSON is written back only after both pairs are handled. An exception in the EUR
            // lookup therefore discards the USD entry fetched just before it.
            orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
            // The update matches on orderNo, not id, so every OrderBizAir row with this orderNo
            // gets the same rate text.
            iOrderBizAirService.update(orderBizAir, new LambdaUpdateWrapper<OrderBizAir>()
                    .eq(OrderBizAir::getOrderNo, orderNo));
        } catch (Exception e) {
            logger.error("支付币种到USD和EUR的汇率计算失败", e);
        }

        //请求带有汇率时，写入订单币种到支付币种的汇率
        if (!ObjectUtils.isEmpty(req.getRate())) {
            //解析订单业务航空订单
            logger.info("orderBizAir.getOrderExchangeRate(1) is {}", JSON.toJSONString(orderBizAir.getOrderExchangeRate()));

            // The rate text is parsed again from orderBizAir. It already holds the USD/EUR entries
            // if the step above succeeded, so this second update keeps them.
            JSONObject exchangeRate = JSON.parseObject(orderBizAir.getOrderExchangeRate());
            //订单币种到支付币种的汇率
            JSONObject jsonObject = new JSONObject();
            //汇率
            jsonObject.put("exChangeRate", req.getRate());

            // The key runs from order currency to pay currency, e.g. "EUR-GBP". Unlike the USD/EUR
            // pairs, it is always overwritten with the request's rate, and it carries no
            // exChangeRateSource.
            String fromTo = orderBizAir.getOrderCurrency() + "-" + req.getPayCurrency();
            exchangeRate.put(fromTo, jsonObject);

            orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
            //序列化orderExchangeRate
            logger.info("orderBizAir.getOrderExchangeRate(2) is {}", JSON.toJSONString(orderBizAir.getOrderExchangeRate()));
            iOrderBizAirService.update(orderBizAir, new LambdaUpdateWrapper<OrderBizAir>()
                    .eq(OrderBizAir::getOrderNo, orderNo));
        }
        return ReservationResult.success();
    }

    /**
     * Builds the data for a risk check of one purchase. type selects the purchase kind: 1 air, 2
     * baggage, 3 check-in seat, 4 service, 5 insurance. Any exception, including a missing record,
     * is logged and turned into a null return, so callers must handle null.
     */
    @Override
    public RiskifiedResp collectRiskData(String orderNo, String bizOrderNo, Integer type) {
        try {
            // 1、验证参数
            if (StringUtils.isBlank(orderNo)) {
                throw new IllegalArgumentException("orderNo is empty");
            }
            if (type == null) {
                throw new IllegalArgumentException("type is empty");
            }
            // Only type 6 may come without bizOrderNo.
            if (!type.equals(6) && StringUtils.isBlank(bizOrderNo)) {
                throw new IllegalArgumentException("bizOrderNo is empty");
            }

            //如果orderNo 前缀为AD 需要如此处理
            if (orderNo.startsWith("AD")) {
                logger.info("orderNo is AD, orderNo is:{}", orderNo);
                //查询广告订单
                OrderAd orderAd = iOrderAdService.getOne(new LambdaQueryWrapper<OrderAd>()
                        .eq(OrderAd::getAdOrderNo, orderNo));
                //广告填充riskifiedResp
                RiskifiedResp riskifiedResp = new RiskifiedResp();
                riskifiedResp.setOrderNo(orderNo);
                riskifiedResp.setFirstName(orderAd.getFirstName());
                riskifiedResp.setLastName(orderAd.getLastName());
                riskifiedResp.setEmail(orderAd.getEmail());
                riskifiedResp.setAddress("");
                riskifiedResp.setCreateTime(orderAd.getCreateTime());
                riskifiedResp.setUpdateTime(orderAd.getUpdateTime());
                riskifiedResp.setPayCurrency(orderAd.getCurrency());
                riskifiedResp.setPayPrice(orderAd.getPrice());
                riskifiedResp.setQuantity(1);
                riskifiedResp.setMobile(orderAd.getPhone());
                riskifiedResp.setAreaCode(orderAd.getAreaCode());
                riskifiedResp.setCountryCode(orderAd.getNationality());
                return riskifiedResp;
            }
            // 2、查询general和联系人
            OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>()
                    .eq(OrderGeneral::getOrderNo, orderNo));
            // This path reads email, address and phone from the order contact. The AD path reads
            // them from OrderAd.
            OrderContact orderContact = iOrderContactService.getOne(new LambdaQueryWrapper<OrderContact>()
                    .eq(OrderContact::getOrderNo, orderNo));

            // 3、填充riskifiedResp
            RiskifiedResp riskifiedResp = new RiskifiedResp();

            //填充订单号 bizOrder
            riskifiedResp.setOrderNo(bizOrderNo);
            riskifiedResp.setEmail(orderContact.getEmail());
            riskifiedResp.setAddress(orderContact.getAddress());
            riskifiedResp.setMobile(orderContact.getMobile());
            riskifiedResp.setAreaCode(orderContact.getAreaCode());
            // These defaults never reach the response. Every case overwrites them, and any other
            // type throws.
            LocalDateTime createTime = LocalDateTime.now();
            LocalDateTime updateTime = LocalDateTime.now();
            String payCurrency = "";
            BigDecimal payPrice = BigDecimal.ZERO;
            List<OrderPassenger> orderPassengerList = new ArrayList<>();
            switch (type) {
                // Air counts every passenger of the whole order. Its price and currency come from
                // OrderGeneral, not from the OrderBizAir row found by bizOrderNo.
                case 1:
                    //查询订单业务航空订单
                    OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getBizNo, bizOrderNo));
                    orderPassengerList = iOrderPassengerService.list(new LambdaQueryWrapper<OrderPassenger>()
                            .eq(OrderPassenger::getOrderNo, orderNo));
                    createTime = orderBizAir.getCreateTime();
                    updateTime = orderBizAir.getUpdateTime();
                    payCurrency = orderGeneral.getPayCurrency();
                    payPrice = orderGeneral.getPayPrice();
                    break;
                case 2:
                    //查询行李订单
                    BaggageOrder baggageOrder = baggageOrderMapper.selectOne(new LambdaQueryWrapper<BaggageOrder>()
                            .eq(BaggageOrder::getBaggageOrderNo, bizOrderNo));
                    createTime = baggageOrder.getCreateTime();
                    updateTime = baggageOrder.getUpdateTime();
                    payCurrency = baggageOrder.getCurrency();
                    // Baggage reports the promotion total. Seat, service and insurance report the
                    // sale total.
                    payPrice = baggageOrder.getTotalPromotionPrice();
                    List<BaggageOrderItem> baggageOrderItems = baggageOrderItemMapper.selectList(new LambdaQueryWrapper<BaggageOrderItem>()
                            .eq(BaggageOrderItem::getBaggageOrderNo, bizOrderNo));
                    // One passenger lookup per item, so a passenger with two baggage items is
                    // added twice. Quantity then counts items, not distinct people.
                    for (BaggageOrderItem baggageOrderItem : baggageOrderItems) {
                        //查询订单乘机人
                        OrderPassenger orderPassenger = getOrderPassenger(baggageOrderItem.getPassengerNo());
                        orderPassengerList.add(orderPassenger);
                    }
                    break;
                case 3:
                    //查询值机订单
                    CheckinSeatOrder checkinSeatOrder = checkinSeatOrderMapper.selectOne(new LambdaQueryWrapper<CheckinSeatOrder>()
                            .eq(CheckinSeatOrder::getCheckinSeatOrderNo, bizOrderNo));
                    createTime = checkinSeatOrder.getCreateTime();
                    updateTime = checkinSeatOrder.getUpdateTime();
                    payCurrency = checkinSeatOrder.getCurrency();
                    payPrice = checkinSeatOrder.getTotalSalePrice();
                    List<CheckinSeatOrderItem> checkinSeatOrderItems = checkinSeatOrderItemMapper.selectList(new LambdaQueryWrapper<CheckinSeatOrderItem>()
                            .eq(CheckinSeatOrderItem::getCheckinSeatOrderNo, bizOrderNo));
                    for (CheckinSeatOrderItem checkinSeatOrderItem : checkinSeatOrderItems) {
                        //查询订单乘机人
                        OrderPassenger orderPassenger = getOrderPassenger(checkinSeatOrderItem.getPassengerNo());
                        orderPassengerList.add(orderPassenger);
                    }
                    break;
                case 4:
                    //查询服务订单
                    ServiceOrder serviceOrder = serviceOrderMapper.selectOne(new LambdaQueryWrapper<ServiceOrder>()
                            .eq(ServiceOrder::getServiceOrderNo, bizOrderNo));
                    createTime = serviceOrder.getCreateTime();
                    updateTime = serviceOrder.getUpdateTime();
                    payCurrency = serviceOrder.getCurrency();
                    payPrice = serviceOrder.getTotalSalePrice();
                    List<ServiceOrderItem> serviceOrderItems = serviceOrderItemMapper.selectList(new LambdaQueryWrapper<ServiceOrderItem>()
                            .eq(ServiceOrderItem::getServiceOrderNo, bizOrderNo));
                    for (ServiceOrderItem serviceOrderItem : serviceOrderItems) {
                        //查询订单乘机人
                        OrderPassenger orderPassenger = getOrderPassenger(serviceOrderItem.getPassengerNo());
                        orderPassengerList.add(orderPassenger);
                    }
                    break;
                case 5:
                    //保险订单
                    InsuranceOrder insuranceOrder = insuranceOrderMapper.selectOne(new LambdaQueryWrapper<InsuranceOrder>()
                            .eq(InsuranceOrder::getInsuranceOrderNo, bizOrderNo));
                    createTime = insuranceOrder.getCreateTime();
                    updateTime = insuranceOrder.getUpdateTime();
                    payCurrency = insuranceOrder.getCurrency();
                    payPrice = insuranceOrder.getTotalSalePrice();
                    List<InsuranceOrderItem> insuranceOrderItems = insuranceOrderItemMapper.selectList(new LambdaQueryWrapper<InsuranceOrderItem>()
                            .eq(InsuranceOrderItem::getInsuranceOrderNo, bizOrderNo));
                    for (InsuranceOrderItem insuranceOrderItem : insuranceOrderItems) {
                        //查询订单乘机人
                        OrderPassenger orderPassenger = getOrderPassenger(insuranceOrderItem.getPassengerNo());
                        orderPassengerList.add(orderPassenger);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("type is error");
            }
            // 4、根据乘机人类型匹配乘机人姓名 countryCode
            riskifiedResp.setCreateTime(createTime);
            riskifiedResp.setUpdateTime(updateTime);
            riskifiedResp.setPayCurrency(payCurrency);
            riskifiedResp.setPayPrice(payPrice);
            // Groups by passenger type to pick the name holder. A null passenger or a null type
            // throws here and ends in a null return.
            Map<String, List<OrderPassenger>> passengerTypeMap = orderPassengerList.stream().collect(Collectors.groupingBy(OrderPassenger::getPassengerType));
            // The name and country come from the first adult, else the first child, else the first
            // infant. E.g. types [CHD, INF, CHD] use the first CHD. If no ADT, CHD or INF
            // passenger exists, get("INF") returns null and the call ends in a null return.
            if (passengerTypeMap.containsKey("ADT")) {
                OrderPassenger passenger = passengerTypeMap.get("ADT").get(0);
                riskifiedResp.setFirstName(passenger.getFirstName());
                riskifiedResp.setLastName(passenger.getLastName());
                //国籍编码
                riskifiedResp.setCountryCode(passenger.getCountryCode());
            } else if (passengerTypeMap.containsKey("CHD")) {
                OrderPassenger passenger = passengerTypeMap.get("CHD").get(0);
                riskifiedResp.setFirstName(passenger.getFirstName());
                riskifiedResp.setLastName(passenger.getLastName());
                //国籍编码
                riskifiedResp.setCountryCode(passenger.getCountryCode());
            } else {
                OrderPassenger passenger = passengerTypeMap.get("INF").get(0);
                riskifiedResp.setFirstName(passenger.getFirstName());
                riskifiedResp.setLastName(passenger.getLastName());
                //国籍编码
                riskifiedResp.setCountryCode(passenger.getCountryCode());
            }
            // For type 1 this is the order's passenger count. For types 2–5 it is the item count,
            // duplicates included.
            riskifiedResp.setQuantity(orderPassengerList.size());
            return riskifiedResp;
        } catch (Exception e) {
            logger.error("collectRiskData-----error:", e);
            return null;
        }
    }

    /**
     * Matches passengerNo against passengerId and expects at most one row. Returns whatever getOne
     * yields when nothing matches, which the callers above add to the list unchecked.
     */
    public OrderPassenger getOrderPassenger(String passengerNo) {
        //查询订单乘机人
        return iOrderPassengerService.getOne(new LambdaQueryWrapper<OrderPassenger>()
                .eq(OrderPassenger::getPassengerId, passengerNo));
    }

    @Override
    public List<String> selectOrderNoByTraceIds(List<String> traceIds) {

        logger.info("selectOrderNoByTraceIds-----traceIds:{}", JSON.toJSONString(traceIds));

        // Empty or null input returns null, not an empty list. Callers must handle null here, but
        // an empty list can still come back after the brand filter.
        if (CollectionUtils.isEmpty(traceIds)) {
            logger.error("selectOrderNoByTraceIds-----traceIds is empty");
            return null;
        }

        //区分品牌和站点
        PlatformContext platformContext = ProductContextHolder.getProductContext().getPlatformContext();
        String brand = platformContext.getBrand();
        platformContext.getMarket();
        String meta = platformContext.getMeta();

        // Orders still INITIALIZED or that failed creation never count as placed, so they are
        // excluded before brand filtering.
        List<OrderGeneral> generalList = iOrderGeneralService.list(new LambdaQueryWrapper<OrderGeneral>()
                .in(OrderGeneral::getTraceId, traceIds)
                .ne(OrderGeneral::getOrderStatus, OrderStatusEnum.INITIALIZED.getGeneralOrderCode())
                .ne(OrderGeneral::getOrderStatus, OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode()));

        if (CollectionUtils.isEmpty(generalList)) {
            logger.error("selectOrderNoByTraceIds-----orderGeneralList is empty");
            return null;
        }

        // Meta is checked before brand, so an "Azgo" meta wins over any brand. Comparisons are
        // case-sensitive: meta "Azgo" keeps only orders whose brand is lowercase "azgo".
        if (StringUtils.equals(meta, "Azgo")) {
            generalList = generalList.stream().filter(orderGeneral ->
                    StringUtils.equals(orderGeneral.getBrand(), "azgo")).collect(Collectors.toList());
        } else if (StringUtils.equals(brand, "Skytours")) {
            generalList = generalList.stream().filter(orderGeneral ->
                    StringUtils.equals(orderGeneral.getBrand(), "Skytours")).collect(Collectors.toList());
        } else {
            // Every order except "Iwofly" is kept, including orders with a null brand, since
            // StringUtils.equals treats null as not equal.
            generalList = generalList.stream().filter(orderGeneral ->
                    !StringUtils.equals(orderGeneral.getBrand(), "Iwofly")).collect(Collectors.toList());
        }

        return generalList.stream().map(OrderGeneral::getOrderNo).collect(Collectors.toList());
    }

    public void sendSvMessage(Long adultCount, Long childCount, Long infantCount,
                              String orderNo, OfferDetail offerDetail, OrderResult result, OrderBizAir orderBizAir) {

        GeneralMessage<PriceChangeRequest> generalMessage = new GeneralMessage<>();
        PriceChangeRequest priceChangeRequest = new PriceChangeRequest();
        // A count outside the int range makes parseInt throw, and a null count throws before any
        // message is built.
        priceChangeRequest.setAdtNum(Integer.parseInt(adultCount.toString()));
        priceChangeRequest.setChdNum(Integer.parseInt(childCount.toString()));
        priceChangeRequest.setInfNum(Integer.parseInt(infantCount.toString()));
        List<OrderSegment> segmentList = iOrderSegmentService.list(new QueryWrapper<OrderSegment>().eq("order_no", orderNo));
        if (CollectionUtils.isNotEmpty(segmentList)) {
            // The cabin grade comes from the first segment only. It is left unset when the order
            // has no segments.
            priceChangeRequest.setCabinGrade(segmentList.get(0).getCabinClass());
        }
        priceChangeRequest.setPriceChangeType(PriceChangeType.ORDER_CHANGE);
        priceChangeRequest.setOldRouting(offerDetail.getRouting());
        priceChangeRequest.setNewRouting(result.getRouting());
        priceChangeRequest.setSupplier(orderBizAir.getSupplier());
        List<OrderFlight> orderFlightList = iOrderFlightService.list(new QueryWrapper<OrderFlight>().eq("order_no", orderNo));
        // The first flight row is taken as the outbound leg. An order with no flight rows throws
        // here.
        priceChangeRequest.setDepCity(orderFlightList.get(0).getDepCityCode());
        priceChangeRequest.setArrCity(orderFlightList.get(0).getArrCityCode());
        String depTime = orderFlightList.get(0).getDepTime();
        // Only the first eight characters of the departure time are sent, so depTime must be at
        // least eight characters long.
        priceChangeRequest.setDepDate(depTime.substring(0, 8));
        String tripType = orderFlightList.get(0).getTripType();
        if (StringUtils.equals("one way", tripType)) {
            priceChangeRequest.setFlightType(1);
        } else if (StringUtils.equals("round trip", tripType)) {
            priceChangeRequest.setFlightType(2);
            // For a round trip, a second flight row is required and is read as the return leg.
            // Other trip types leave flightType and retDate unset.
            String retDate = orderFlightList.get(1).getDepTime();
            priceChangeRequest.setRetDate(retDate.substring(0, 8));
        }

        generalMessage.setBizValue(priceChangeRequest);
        logger.info("投递变价小黑屋消息到SV服务, 投递数据: {}", JSON.toJSONString(generalMessage));
        MQSendResult mqSendResult = mqProducer.sendMessage(
                PriceChangeConstants.topic,
                PriceChangeConstants.tag,
                generalMessage);
        JSON.toJSONString(mqSendResult);
        // A failed send is only logged. It is neither retried nor reported to the caller.
        if (SendStatus.SEND_OK != mqSendResult.getSendStatus()) {
            logger.error("投递支付结果消息到到SV服务失败");
        }
    }

    /**
     * submit runs this on a separate thread, so it does not wait for it and never sees its
     * exceptions.
     */
    @Async
    public void updateStatus(String orderNo, Exception e) {
        log.info("submit出现异常,修改订单状态,updateStatus orderNo:{}", orderNo);
        // Both rows must exist, otherwise the setters below throw and nothing is updated or
        // recorded.
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));
        // The general order and the product order store different codes for the same failed
        // status.
        orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
        // createTime is reset to the failure time, not kept from creation.
        orderGeneral.setCreateTime(LocalDateTime.now());
        orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
        iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
        iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));

        //保存下单失败记录
        JSONObject bContent = new JSONObject();
        JSONArray detail = new JSONArray();
        // The array keeps a reference to bContent, so the fields put afterwards still appear in
        // the serialized detail.
        detail.add(bContent);
        bContent.put("Status", "Fail");//成功或者失败
        // A null exception message is recorded as "Internal-null".
        bContent.put("Remark", "Internal-" + e.getMessage());//失败的原因
        OrderRecord failLog = new OrderRecord();
        failLog.setRecordId(UUIDGenerator.getUUID()).setOrderNo(orderNo).setRecordTime(LocalDateTime.now())
                .setRecordOrderNo(orderNo).setAfterSaleType(0).setRecordType("B order creation").setRecordStatus("Fail")
                .setRecordDetails(detail.toJSONString());
        orderRecordService.save(failLog);
        log.info("submit出现异常,修改订单状态 end.....");
    }

    @Override
    public List<String> selectRefundOrderRiskified(String date) {
        //查询参数为今天,获取昨天00:00:00到今天00:00的数据
        LocalDate currentDay;
        LocalDate lastDay;
        if (StringUtils.isBlank(date)) {
            //查询时间范围昨天0:00:00到今天0:00:00
            currentDay = LocalDate.now();
            lastDay = LocalDate.now().minusDays(1);
        } else {
            currentDay = LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            lastDay = currentDay.minusDays(1);
        }

        log.info("查询参数昨天:{},今天:{}", lastDay, currentDay);

        // SQL BETWEEN includes both ends, so an order closed exactly at the start of currentDay is
        // counted here and again in the next day's run.
        List<OrderGeneral> generalList = iOrderGeneralService.list(new LambdaQueryWrapper<OrderGeneral>()
                .eq(OrderGeneral::getOrderStatus, OrderStatusEnum.CLOSED.getGeneralOrderCode())
                .between(OrderGeneral::getCloseTime, lastDay, currentDay));
        List<String> closedOrderNoList = generalList.stream().map(OrderGeneral::getOrderNo).collect(Collectors.toList());
        log.info("查询昨天:{}至今天:{},订单状态为取消的订单号列表:{}", lastDay, currentDay, JSON.toJSONString(closedOrderNoList));
        // An empty list is returned here rather than null, and the Riskified query is skipped.
        if (CollectionUtils.isEmpty(closedOrderNoList)) {
            return new ArrayList<>();
        }

        LambdaQueryWrapper<RiskifiedResult> queryWrapper = new LambdaQueryWrapper<>();
        //订单号条件放在同一个括号内,保证状态条件对所有订单号生效
        queryWrapper.and(orderNoWrapper -> closedOrderNoList.forEach(orderNo -> {
            orderNoWrapper.or().like(RiskifiedResult::getOrderNo, orderNo);
        }));

        queryWrapper.eq(RiskifiedResult::getStatus, "approved");
        List<RiskifiedResult> resultList = iRiskifiedResultService.list(queryWrapper);
        //resultList中的订单状态都是approved,返回其订单号
        List<String> riskifiedOrderNoList = resultList.stream().map(RiskifiedResult::getOrderNo).collect(Collectors.toList());
        log.info("查询昨天:{}至今天:{},订单状态为取消的订单号列表:{}", lastDay, currentDay, JSON.toJSONString(riskifiedOrderNoList));
        return riskifiedOrderNoList;
    }

    @Override
    @Transactional
    public ReservationResult calculateTicketPriceAndAncillaryPrice(String orderNo, OrderInfo orderInfo, OfferResult offerResultData) {
        try {
            log.info("CalculateTicketPriceAndAncillaryPrice方法,订单号={},ProductContext={}", orderNo, JSON.toJSONString(ProductContextHolder.getProductContext()));
            log.info("CalculateTicketPriceAndAncillaryPrice方法 orderNo:{},orderInfo:{},offerResultData:{}", orderNo, JSON.toJSONString(orderInfo), JSON.toJSONString(offerResultData));
            OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>()
                    .eq(OrderGeneral::getOrderNo, orderNo));
            OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo));
            Integer generalOrderStatus = orderGeneral.getOrderStatus();
            log.info("CalculateTicketPriceAndAncillaryPrice方法,订单号:{},订单状态:{},ProductContext={}", orderNo, generalOrderStatus,
                    JSON.toJSONString(ProductContextHolder.getProductContext()));
            // Only these general statuses are repriced. Any other status returns a plain error
            // without writing anything.
            if (OrderStatusEnum.INITIALIZED.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.CREATING.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.CONFIRMING_PAYMENT.getGeneralOrderCode() == generalOrderStatus
                    || OrderStatusEnum.PAYMENT_FAILED.getGeneralOrderCode() == generalOrderStatus) {
                log.info("calculateTicketPriceAndAncillaryPrice方法,订单号:{},订单状态:{},ProductContext={},进入计算价格的逻辑....", orderNo, generalOrderStatus,
                        JSON.toJSONString(ProductContextHolder.getProductContext()));
                // These stored totals are what the later general-order sums use when orderInfo or
                // offerResultData is null. Otherwise they are replaced by the recomputed sums.
                BigDecimal orderTotal = orderBizAir.getOrderPrice();
                BigDecimal costTotal = orderBizAir.getCostPrice();
                if (orderInfo != null && offerResultData != null) {
                    VerifyRequestModel verifyRequestModel = offerResultData.getVerifyRequestModel();
                    Map<PolicyType, List<OfferPricePolicyDetail>> offerPriceMap = offerResultData.getOfferPriceMap();
                    // Only the first solution of the no-policy response is searched.
                    List<Offer> offersNoPolicy = verifyRequestModel.getNoPolicyResponse().getSolutions().get(0).getOffers();
                    Map<String, Offer> offerNpMap = offersNoPolicy.stream().collect(Collectors.toMap(Offer::getOfferId, Function.identity()));
                    Offer offerNoPolicy = null;
                    // An entry matches when the order's offer id contains its key rather than
                    // equals it. If several keys match, the one seen last in HashMap order wins.
                    for (Map.Entry<String, Offer> stringOfferEntry : offerNpMap.entrySet()) {
                        if (orderInfo.getSolutionInfo().getOfferId().contains(stringOfferEntry.getKey())) {
                            offerNoPolicy = offerNpMap.get(stringOfferEntry.getKey());
                        }
                    }
                    log.info("calculateTicketPriceAndAncillaryPrice方法 orderNo:{},offerNoPolicy:{}", orderNo, JSON.toJSONString(offerNoPolicy));
                    List<Offer> offersVerify = verifyRequestModel.getVerifyResponse().getSolutions().get(0).getOffers();
                    log.info("calculateTicketPriceAndAncillaryPrice方法 orderNo:{},offersVerify:{}", orderNo, JSON.toJSONString(offersVerify));
                    Map<String, Offer> offerVerifyMap = offersVerify.stream().collect(Collectors.toMap(Offer::getOfferId, Function.identity()));
                    // The verify offer is looked up by the exact offer id. If it is missing, the
                    // next line throws and the call returns an error.
                    Offer offerVerify = offerVerifyMap.get(orderInfo.getSolutionInfo().getOfferId());
                    // Each passenger type must appear at most once. A duplicate makes toMap throw,
                    // and the whole call fails.
                    Map<String, Price> priceVerifyMap = offerVerify.getPrices().stream()
                            .collect(Collectors.toMap(Price::getPassengerType, Function.identity()));
                    log.info("calculateTicketPriceAndAncillaryPrice方法 orderNo:{},priceVerifyMap:{}", orderNo, JSON.toJSONString(priceVerifyMap));
                    List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNo).list();
                    Map<String, OrderPassenger> passengerIdMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getPassengerId, Function.identity()));
                    List<OrderTicketPrice> ticketPriceList = iOrderTicketPriceService.list(new LambdaQueryWrapper<OrderTicketPrice>()
                            .in(OrderTicketPrice::getOrderNo, orderNo));
                    List<OrderSegment> orderSegmentList = iOrderSegmentService.list(new LambdaQueryWrapper<OrderSegment>()
                            .eq(OrderSegment::getOrderNo, orderNo));
                    // 航段缺少航站楼时，将该订单航段的更新人标记为 terminalUpdate
                    if (orderSegmentList.stream().anyMatch(orderSegment -> StringUtils.isBlank(orderSegment.getDepTerminal())
                            || StringUtils.isBlank(orderSegment.getArrTerminal()))) {
                        iOrderSegmentService.lambdaUpdate()
                                .set(OrderSegment::getUpdateUserId, "terminalUpdate")
                                .eq(OrderSegment::getOrderNo, orderNo).update();
                        log.info("calculateTicketPriceAndAncillaryPrice 缺少航站楼 orderNo:{}", orderNo);
                    }
                    BigDecimal orderTotalPrice = BigDecimal.ZERO;
                    BigDecimal orderTotalTax = BigDecimal.ZERO;
                    BigDecimal costTotalPrice = BigDecimal.ZERO;
                    BigDecimal costTotalTax = BigDecimal.ZERO;
                    if (ticketPriceList != null && !ticketPriceList.isEmpty()) {
                        for (OrderTicketPrice orderTicketPrice : ticketPriceList) {
                            OrderPassenger orderPassenger = passengerIdMap.get(orderTicketPrice.getPassengerId());
                            // A passenger flagged by isAgeBetween7And11 is priced at the ADT
                            // verify price whatever their stored type. The same override is
                            // repeated in the markup loop below, so the two must stay in step.
                            boolean ageBetween7And11 = isAgeBetween7And11(orderPassenger.getBirthday(), null, orderSegmentList);//判断乘客年龄是否在7-11岁之间
                            log.info("calculateTicketPriceAndAncillaryPrice方法 orderNo:{},orderPassenger:{},ageBetween7And11:{}", orderNo, JSON.toJSONString(orderPassenger), ageBetween7And11);
                            String passengerType;
                            if (ageBetween7And11) {
                                passengerType = "ADT";
                            } else {
                                passengerType = orderPassenger.getPassengerType();
                            }
                            // The verify prices must contain the resolved passenger type. A
                            // missing entry throws here and the whole call returns an error.
                            BigDecimal orderPrice = priceVerifyMap.get(passengerType).getGrossPrice();//销售单价
                            BigDecimal orderTax = priceVerifyMap.get(passengerType).getGrossTax();//销售单税
                            BigDecimal costPrice = new BigDecimal("0");
                            BigDecimal costTax = new BigDecimal("0");
                            // split is a Boolean and is unboxed by the if, so a null value throws.
                            Boolean split = offerResultData.getSplit();
                            // For a split offer, cost is the sum over all segment suppliers for
                            // the passenger's stored type, not the ADT override. Example: adult
                            // supplier prices 100 and 80 give a costPrice of 180. Any other type
                            // leaves cost at zero.
                            if (split) {
                                List<OfferSegmentSupplier> offerSegmentSupplierList = offerResultData.getOfferSegmentSupplierList();
                                for (OfferSegmentSupplier offerSegmentSupplier : offerSegmentSupplierList) {
                                    if (orderPassenger.getPassengerType().equals("ADT")) {
                                        Double adultPrice = offerSegmentSupplier.getRouting().getAdultPrice();
                                        Double adultTax = offerSegmentSupplier.getRouting().getAdultTax();
                                        // BigDecimal.valueOf(double) goes through Double.toString,
                                        // so 0.1 stays 0.1 rather than the binary expansion new
                                        // BigDecimal(double) would give. A null Double unboxes and
                                        // throws.
                                        costPrice = costPrice.add(BigDecimal.valueOf(adultPrice));
                                        costTax = costTax.add(BigDecimal.valueOf(adultTax));
                                    } else if (orderPassenger.getPassengerType().equals("CHD")) {
                                        Double childPrice = offerSegmentSupplier.getRouting().getChildPrice();
                                        Double childTax = offerSegmentSupplier.getRouting().getChildTax();
                                        costPrice = costPrice.add(BigDecimal.valueOf(childPrice));
                                        costTax = costTax.add(BigDecimal.valueOf(childTax));
                                    } else if (orderPassenger.getPassengerType().equals("INF")) {
                                        // Infant price and tax are Integer, unlike the adult and
                                        // child Double values. Null unboxes and throws.
                                        Integer infantPrice = offerSegmentSupplier.getRouting().getInfantPrice();
                                        Integer infantTax = offerSegmentSupplier.getRouting().getInfantTax();
                                        costPrice = costPrice.add(BigDecimal.valueOf(infantPrice));
                                        costTax = costTax.add(BigDecimal.valueOf(infantTax));
                                    }
                                }
                            } else {
                                // Without split, cost comes from the single offer routing and uses
                                // the overridden passengerType. An unlisted type leaves cost and
                                // tax at zero.
                                switch (passengerType) {
                                    case "ADT":
                                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultPrice());
                                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultTax());
                                        break;
                                    case "CHD":
                                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildPrice());
                                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildTax());
                                        break;
                                    case "INF":
                                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantPrice());
                                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantTax());
                                        break;
                                }
                            }
                            if(orderPrice != null){
                                // The ticket's markup change is added to the sale price only,
                                // never to tax. Example: gross price 100 and markup 5 add 105 to
                                // orderTotalPrice.
                                orderTotalPrice = orderTotalPrice.add(orderPrice).add(Optional.ofNullable(orderTicketPrice.getMarkupPriceChange()).orElse(BigDecimal.ZERO));
                            }
                            if(orderTax != null){
                                orderTotalTax = orderTotalTax.add(orderTax);
                            }
                            // Totals accumulate unrounded values while each ticket stores values
                            // rounded to 2 places. The sum of ticket rows can therefore differ
                            // from the air-order total by rounding.
                            costTotalPrice = costTotalPrice.add(costPrice);
                            costTotalTax = costTotalTax.add(costTax);
                            orderTicketPrice.setOrderPrice(BigDecimalUtil.customRound(orderPrice.add(Optional.ofNullable(orderTicketPrice.getMarkupPriceChange()).orElse(BigDecimal.ZERO)), 2));
                            orderTicketPrice.setOrderTax(BigDecimalUtil.customRound(orderTax, 2));
                            orderTicketPrice.setCostPrice(BigDecimalUtil.customRound(costPrice, 2));
                            orderTicketPrice.setCostTax(BigDecimalUtil.customRound(costTax, 2));

                            String priceSpecialRulesStr = orderTicketPrice.getPriceSpecialRules();
                            // The stored rules must already be a JSON object. Each policy list
                            // goes in under its PolicyType name and replaces any earlier entry
                            // with that name. offerPriceMap must be non-null here.
                            JSONObject priceSpecialRules = JSON.parseObject(priceSpecialRulesStr);
                            offerPriceMap.forEach((policyKey, policy) -> priceSpecialRules.put(policyKey.name(), policy));
                            orderTicketPrice.setPriceSpecialRules(priceSpecialRules.toJSONString());

                            iOrderTicketPriceService.updateById(orderTicketPrice);
                        }
                    }
                    // Auto-adjust fee is the ADT addPrice times the number of all passengers on
                    // the order, whatever their type. Example: addPrice 3 and 4 passengers give
                    // 12. A missing ADT entry makes the currency lookup throw.
                    if (offerPriceMap != null && offerPriceMap.get(PolicyType.FlightAutoAdjustPrice) != null) {
                        log.info("自动调价 orderNo:{},policy:{}", orderNo, offerPriceMap.get(PolicyType.FlightAutoAdjustPrice));

                        List<OfferPricePolicyDetail> offerPricePolicyDetails = offerPriceMap.get(PolicyType.FlightAutoAdjustPrice);
                        if (CollectionUtils.isNotEmpty(offerPricePolicyDetails)) {
                            // No merge function is given, so two auto-adjust entries for one
                            // passenger type make this throw.
                            Map<String, OfferPricePolicyDetail> policyDetailMap = offerPricePolicyDetails.stream().collect(Collectors.toMap(OfferPricePolicyDetail::getPassengerType, policy -> policy));
                            if (policyDetailMap != null) {
                                BigDecimal autoPrice = Stream.of("ADT")
                                        .map(key -> Optional.ofNullable(policyDetailMap.get(key))
                                                .map(OfferPricePolicyDetail::getAddPrice)
                                                .orElse(BigDecimal.ZERO))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                                orderBizAir.setAutoPriceFee(autoPrice == null ? new BigDecimal("0") : autoPrice.multiply(new BigDecimal(orderPassengers.size())))
                                        .setAutoPriceCurrency(policyDetailMap.get("ADT").getCurrency());
                            }
                        }
                    }
                    // META and PAYMENT must both be present and non-empty. The maps below tolerate
                    // null, but the get(0) calls for currency do not.
                    List<OfferPricePolicyDetail> metaPolicy = offerResultData.getOfferPriceMap().get(PolicyType.META);
                    List<OfferPricePolicyDetail> paymentPolicy = offerResultData.getOfferPriceMap().get(PolicyType.PAYMENT);

                    Map<String, OfferPricePolicyDetail> metaPolicyMap = Optional.ofNullable(metaPolicy).map(policies -> {
                        // For a duplicate passenger type the first policy entry is kept.
                        Map<String, OfferPricePolicyDetail> detailMap = policies.stream().collect(Collectors.toMap(OfferPricePolicyDetail::getPassengerType, Function.identity(), (k1, k2) -> k1));
                        return detailMap;
                    }).orElse(new HashMap<>());

                    Map<String, OfferPricePolicyDetail> paymentPolicyMap = Optional.ofNullable(paymentPolicy).map(policies -> {
                        Map<String, OfferPricePolicyDetail> detailMap = policies.stream().collect(Collectors.toMap(OfferPricePolicyDetail::getPassengerType, Function.identity(), (k1, k2) -> k1));
                        return detailMap;
                    }).orElse(new HashMap<>());

                    //meta策略币种
                    String metaPolicyCurrency = metaPolicy.get(0).getCurrency();
                    //paymeny策略币种
                    String paymentPolicyCurrency = paymentPolicy.get(0).getCurrency();

                    BigDecimal markupMeta = BigDecimal.ZERO;
                    BigDecimal markupPayment = BigDecimal.ZERO;

                    // Markups are summed once per passenger. Example: two adults with META
                    // addPrice 2 each give markupMeta 4. Types without a policy add zero.
                    for (OrderPassenger orderPassenger : orderPassengers) {
                        boolean ageBetween7And11 = isAgeBetween7And11(orderPassenger.getBirthday(), null, orderSegmentList);//判断乘客年龄是否在7-11岁之间
                        String passengerType;
                        if (ageBetween7And11) {
                            passengerType = "ADT";
                        } else {
                            passengerType = orderPassenger.getPassengerType();
                        }
                        //Meta
                        OfferPricePolicyDetail metaPolicyByMap = metaPolicyMap.getOrDefault(passengerType, null);
                        BigDecimal metaAddPrice = metaPolicyByMap != null ? metaPolicyByMap.getAddPrice() : BigDecimal.ZERO;
                        markupMeta = markupMeta.add(metaAddPrice);

                        //PAYMENT
                        OfferPricePolicyDetail paymentPolicyByMap = paymentPolicyMap.getOrDefault(passengerType, null);
                        BigDecimal paymentAddPrice = paymentPolicyByMap != null ? paymentPolicyByMap.getAddPrice() : BigDecimal.ZERO;
                        markupPayment = markupPayment.add(paymentAddPrice);
                    }
                    // Recomputed sale and cost totals replace the stored air-order prices,
                    // including tax.
                    orderTotal = orderTotalPrice.add(orderTotalTax);
                    costTotal = costTotalPrice.add(costTotalTax);
                    orderBizAir.setVerifyRefTraceId(orderInfo.getVerifyRefTraceId());

                    String priceSpecialRulesStr = orderBizAir.getPriceSpecialRules();
                    JSONObject priceSpecialRules = JSON.parseObject(priceSpecialRulesStr);
                    offerPriceMap.forEach((policyKey, policy) -> priceSpecialRules.put(policyKey.name(), policy));
                    orderBizAir.setPriceSpecialRules(priceSpecialRules.toJSONString());

                    orderBizAir.setOrderPrice(orderTotal).setCostPrice(costTotal);

                    String orderExchangeRate = orderBizAir.getOrderExchangeRate();
                    JSONObject orderExchangeRateJson = JSON.parseObject(orderExchangeRate);

                    //订单的入账的汇率
                    BigDecimal order2CostRate = orderExchangeRateJson.getJSONObject(orderBizAir.getOrderCurrency() + "-" + orderBizAir.getCostCurrency()).getBigDecimal("exChangeRate");
                    //Meta策略的USD汇率
                    JSONObject metaPolicyRate = orderExchangeRateJson.getJSONObject(metaPolicyCurrency + "-" + "USD");
                    //Payment策略的USD汇率
                    JSONObject paymentPolicyRate = orderExchangeRateJson.getJSONObject(paymentPolicyCurrency + "-" + "USD");

                    // Markups are converted to USD so they can be subtracted in the USD profit
                    // below.
                    BigDecimal markupMetaUsd = markupMeta.multiply(metaPolicyRate.getBigDecimal("exChangeRate"));
                    BigDecimal markupPaymentUsd = markupPayment.multiply(paymentPolicyRate.getBigDecimal("exChangeRate"));

                    BigDecimal flightOrderChangePrice = BigDecimal.ZERO;
                    BigDecimal flightCostChangePrice = BigDecimal.ZERO;

                    //获取自己的供应商总价格
                    List<OrderBizAirSupplier> orderBizAirSuppliers = iOrderBizAirSupplierService.lambdaQuery()
                            .eq(OrderBizAirSupplier::getBizNo, orderBizAir.getBizNo())
                            .list();
                    // Supplier rows with a null order price are skipped. No rows gives zero.
                    BigDecimal supplierPrice = orderBizAirSuppliers.stream()
                            .map(OrderBizAirSupplier::getOrderPrice)
                            .filter(Objects::nonNull)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // The supplier total is compared with the cost total just set above. compareTo
                    // ignores scale, so 500.0 and 500.00 count as equal. The absolute gap is
                    // stored either way, but prices only change when suppliers charge more than
                    // the recorded cost.
                    if (supplierPrice.compareTo(orderBizAir.getCostPrice()) != 0) {
                        orderBizAir.setCostSupplierDifferenceValue(supplierPrice.subtract(orderBizAir.getCostPrice()).abs());
                        //供应商结单价格大于记录的入账的价格
                        if(orderBizAir.getCostPrice().compareTo(supplierPrice) < 0){
                            //需要补款
                            //需要入账的的金额，需要乘以USD到订单币种的汇率
                            flightCostChangePrice = (supplierPrice.subtract(orderBizAir.getCostPrice()));
                            // The top-up is converted with the stored USD-to-order-currency rate
                            // and rounded to 2 places. Example: cost 500, suppliers 520 and rate
                            // 0.9 give a cost change of 20 and an order change of 18.00.
                            CurrencyExchangeRate usd2OrderCurrency = orderExchangeRateJson.getObject("USD"+"-"+orderBizAir.getOrderCurrency(),CurrencyExchangeRate.class);
                            BigDecimal usd2Order = usd2OrderCurrency.getExChangeRate();
                            flightOrderChangePrice = BigDecimalUtil.customRound(flightCostChangePrice.multiply(usd2Order),2);
                        }
                        log.info("calculateTicketPriceAndAncillaryPrice 供应变价 orderNo:{},flightCostChangePrice:{},flightOrderChangePrice:{}",orderNo,flightCostChangePrice.toPlainString(),flightOrderChangePrice.toPlainString());
                    }

                    // Both changes stay zero unless a top-up was computed, so these additions are
                    // no-ops otherwise.
                    orderBizAir.setOrderPrice(orderBizAir.getOrderPrice().add(flightOrderChangePrice));
                    orderBizAir.setCostPrice(orderBizAir.getCostPrice().add(flightCostChangePrice));

                    log.info("calculateTicketPriceAndAncillaryPrice 计算最终预期利润 orderNo:{},orderPrice:{},order2costRate{},costPrice:{},markupMeta:{},markupPayment:{},flightCostChangePrice:{}", orderNo,
                            orderBizAir.getOrderPrice().toPlainString(), order2CostRate.toPlainString(),
                            orderBizAir.getCostPrice().toPlainString(), markupMetaUsd.toPlainString(), markupPaymentUsd.toPlainString(),flightCostChangePrice.toPlainString());

                    // Expected profit in USD is the order price converted with the order-to-cost
                    // rate, minus the cost price (which already includes the top-up), minus both
                    // USD markups, minus the top-up. Example: 1000 × 0.5 = 500, then 500 − 420 − 5
                    // − 3 − 20 = 52.
                    BigDecimal flightProfit = orderBizAir.getOrderPrice()
                            .multiply(order2CostRate)
                            .subtract(orderBizAir.getCostPrice())
                            .subtract(markupMetaUsd)
                            .subtract(markupPaymentUsd)
                            .add(flightCostChangePrice.negate());
                    orderBizAir.setExpectProfit(flightProfit).setExpectProfitCurrency("USD");

                    // 各乘客类型的价格信息
                    JSONObject costPriceInfo = new JSONObject();
                    // Box costs always come from the offer-detail routing, even for split offers.
                    // Promotion price and tax are set equal to the sale values here. Unlisted
                    // passenger types are not stored.
                    priceVerifyMap.forEach((passengerType, verifyPrice) -> {
                        BigDecimal boxCostPrice = new BigDecimal("0");
                        BigDecimal boxCostTax = new BigDecimal("0");
                        switch (passengerType) {
                            case "ADT":
                                boxCostPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultPrice());
                                boxCostTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultTax());
                                break;
                            case "CHD":
                                boxCostPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildPrice());
                                boxCostTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildTax());
                                break;
                            case "INF":
                                boxCostPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantPrice());
                                boxCostTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantTax());
                                break;
                        }
                        PriceBoxInfo priceBoxInfo = new PriceBoxInfo();
                        priceBoxInfo.setPassengerType(passengerType)
                                .setSalePrice(verifyPrice.getGrossPrice())
                                .setSaleTax(verifyPrice.getGrossTax())
                                .setCostPrice(boxCostPrice)
                                .setCostTax(boxCostTax)
                                .setCostCurrency(orderBizAir.getCostCurrency())
                                .setOrderCurrency(orderBizAir.getOrderCurrency())
                                .setPromotionPrice(verifyPrice.getGrossPrice())
                                .setPromotionTax(verifyPrice.getGrossTax())
                                .setPromotionCurrency(orderBizAir.getOrderCurrency());
                        switch (passengerType) {
                            case "ADT":
                                costPriceInfo.put("adultPriceInfo", priceBoxInfo);
                                break;
                            case "CHD":
                                costPriceInfo.put("childPriceInfo", priceBoxInfo);
                                break;
                            case "INF":
                                costPriceInfo.put("infantPriceInfo", priceBoxInfo);
                                break;
                        }
                    });
                    orderBizAir.setCostPriceInfo(costPriceInfo.toJSONString());
                    offerPriceMap.forEach((policyKey, policy) -> priceSpecialRules.put(policyKey.name(), policy));
                    log.info("订单号:{},OrderTotalPrice:{},OrderTotalTax:{},OrderTotal:{},ProductContext={}", orderNo, orderTotalPrice, orderTotalTax, orderTotal, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    log.info("订单号:{},CostTotalPrice:{},CostTotalTax:{},CostTotal:{},ProductContext={}", orderNo, costTotalPrice, costTotalTax, costTotal, JSON.toJSONString(ProductContextHolder.getProductContext()));
                }
                //计算行李的总价
                //计算选择行李订单
                BaggageOrder baggageOrder = baggageOrderMapper.selectOne(new QueryWrapper<BaggageOrder>()
                        .eq("order_no", orderNo)
                        .eq("included", 0)
                        .eq("is_after_sale", 0)
                        .eq("is_product_package", 0)
                        .lambda()
                        .eq(BaggageOrder::getLogicalDelete, 0));
                List<BaggageOrderItem> baggageOrderItems = Lists.newArrayList();
                if (baggageOrder != null) {
                    baggageOrderItems = baggageOrderItemMapper.selectList(new QueryWrapper<BaggageOrderItem>()
                            .eq("baggage_order_no", baggageOrder.getBaggageOrderNo())
                            .eq("logical_delete", 0));
                }
                BigDecimal costPrice = BigDecimal.ZERO;
                BigDecimal salesPrice = BigDecimal.ZERO;
                // Baggage item sale price goes to the cost side and promotion price to the sales
                // side. No baggage order leaves both at zero.
                for (BaggageOrderItem baggageOrderItem : baggageOrderItems) {
                    costPrice = costPrice.add(baggageOrderItem.getSalePrice());
                    salesPrice = salesPrice.add(baggageOrderItem.getPromotionPrice());
                }

                //获取选座订单列表
                List<CheckinSeatOrder> checkinSeatOrderList = checkinSeatOrderMapper.selectList(new LambdaQueryWrapper<CheckinSeatOrder>()
                        .eq(CheckinSeatOrder::getOrderNo, orderNo)
                        .eq(CheckinSeatOrder::getLogicalDelete, 0));
                //获取出来捆绑订单

                List<CheckinSeatOrder> bundleCheckinSeatOrders = checkinSeatOrderList.stream().filter(item -> {
                    // isAncillaryBundle is compared by unboxing, so a null flag throws.
                    return item.getIsAncillaryBundle() == 1;
                }).collect(Collectors.toList());
                //获取子订单
                List<CheckinSeatOrderItem> checkinSeatOrderItems = checkinSeatOrderItemMapper.selectList(new QueryWrapper<CheckinSeatOrderItem>()
                        .eq("order_no", orderNo)
                        .eq("logical_delete", 0));
                // Seat items that belong to a bundle order are skipped, because the bundle's total
                // sale price is added once below. Seats add to sales only, never to cost.
                for (CheckinSeatOrderItem checkinSeatOrderItem : checkinSeatOrderItems) {

                    boolean isBundle = bundleCheckinSeatOrders.stream().anyMatch(s -> {
                        return StrUtil.equals(checkinSeatOrderItem.getCheckinSeatOrderNo(), s.getCheckinSeatOrderNo());
                    });
                    if(isBundle){
                        continue;
                    }
                    salesPrice = salesPrice.add(checkinSeatOrderItem.getSalePrice());//售价
                }

                //获取保险order
                List<InsuranceOrder> insuranceOrderList = insuranceOrderMapper.selectList(new LambdaQueryWrapper<InsuranceOrder>()
                        .eq(InsuranceOrder::getOrderNo, orderNo)
                        .eq(InsuranceOrder::getLogicalDelete, 0));
                List<InsuranceOrder> bundleInsuranceOrders = insuranceOrderList.stream().filter(item -> {
                    return item.getIsAncillaryBundle() == 1;
                }).collect(Collectors.toList());
                List<InsuranceOrderItem> insuranceOrderItems = insuranceOrderItemMapper.selectList(new QueryWrapper<InsuranceOrderItem>()
                        .eq("order_no", orderNo)
                        .eq("logical_delete", 0));
                // Insurance items of bundle orders are skipped for the same reason as seats.
                for (InsuranceOrderItem insuranceOrderItem : insuranceOrderItems) {
                    boolean isBundle = bundleInsuranceOrders.stream().anyMatch(s -> {
                        return StrUtil.equals(insuranceOrderItem.getInsuranceOrderNo(), s.getInsuranceOrderNo());
                    });
                    if(isBundle){
                        continue;
                    }
                    salesPrice = salesPrice.add(insuranceOrderItem.getSalePrice());
                }

                List<ServiceOrderItem> serviceOrderItems = serviceOrderItemMapper.selectList(new QueryWrapper<ServiceOrderItem>()
                        .eq("order_no", orderNo)
                        .eq("logical_delete", 0));
                for (ServiceOrderItem serviceOrderItem : serviceOrderItems) {
                    salesPrice = salesPrice.add(serviceOrderItem.getSalePrice());
                }
                //获取捆绑子订单
                List<AncillaryBundleOrder> ancillaryBundleOrderLists = ancillaryBundleOrderMapper.selectList(new LambdaQueryWrapper<AncillaryBundleOrder>()
                        .eq(AncillaryBundleOrder::getOrderNo, orderNo)
                        .eq(AncillaryBundleOrder::getLogicalDelete, 0));
                // Each bundle contributes its total sale price once, which covers the seat and
                // insurance items skipped above.
                for (AncillaryBundleOrder ancillaryBundleOrder : ancillaryBundleOrderLists) {
                    salesPrice = salesPrice.add(ancillaryBundleOrder.getTotalSalePrice());
                }
                List<ExtraOrderItem> extraOrderItemList = extraOrderItemMapper.selectList(new LambdaQueryWrapper<ExtraOrderItem>()
                        .eq(ExtraOrderItem::getOrderNo, orderNo)
                        .eq(ExtraOrderItem::getLogicalDelete, 0));
                for (ExtraOrderItem extraOrderItem : extraOrderItemList) {
                    salesPrice = salesPrice.add(extraOrderItem.getSalePrice());
                }

                log.info("订单号:{},salesPrice:{},costPrice:{},ProductContext={}", orderNo, salesPrice, costPrice, JSON.toJSONString(ProductContextHolder.getProductContext()));
                // General cost is air cost plus baggage sale price. General order price is air
                // order price plus all ancillary sales. Both are rounded to 2 places.
                orderGeneral.setCostPrice(BigDecimalUtil.customRound(costTotal.add(costPrice), 2));
                orderGeneral.setOrderPrice(BigDecimalUtil.customRound(orderTotal.add(salesPrice), 2));
                // When a pay currency is already set, the pay price is computed and saved at once.
                // The policy step below can overwrite both currency and price. A rate fetched here
                // is not written back into the stored JSON.
                if (StringUtils.isNotBlank(orderGeneral.getPayCurrency())) {
                    //进行支付币种的计算
                    //获取汇率
                    String orderExchangeRateStr = orderBizAir.getOrderExchangeRate();
                    log.info("订单号:{},汇率:{},ProductContext={}", orderNo, orderExchangeRateStr, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    BigDecimal exChangeRate = null;
                    JSONObject orderExchangeRateJson = JSON.parseObject(orderExchangeRateStr);
                    String fromTo = orderGeneral.getOrderCurrency() + "-" + orderGeneral.getPayCurrency();
                    log.info("订单号:{},fromTo:{},ProductContext={}", orderNo, fromTo, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    if (!ObjectUtils.isEmpty(orderExchangeRateJson.getJSONObject(fromTo))) {
                        exChangeRate = orderExchangeRateJson.getJSONObject(fromTo).getBigDecimal("exChangeRate");
                    } else {
                        CurrencyExchangeRate currencyExchangeRate = currencyConverter.getExchangeRate(orderGeneral.getOrderCurrency(), orderGeneral.getPayCurrency()).getBusinessObject();
                        log.info("订单号:{},支付币种汇率: {},ProductContext={}", orderNo, JSON.toJSONString(currencyExchangeRate), JSON.toJSONString(ProductContextHolder.getProductContext()));
                        exChangeRate = currencyExchangeRate.getExChangeRate();
                    }
                    log.info("订单号:{},exChangeRate:{},ProductContext={}", orderNo, exChangeRate, JSON.toJSONString(ProductContextHolder.getProductContext()));

                    // Example: an order price of 100 at rate 1.1 gives 110 before DealPriceUtil
                    // applies the CurrenyCarryEnum rule for the pay currency.
                    BigDecimal payPrice = orderGeneral.getOrderPrice().multiply(exChangeRate);
                    BigDecimal payPriceResult = DealPriceUtil.dealPrice(payPrice, CurrenyCarryEnum.getByCurrey(orderGeneral.getPayCurrency()));
                    log.info("订单号:{},payPrice:{},ProductContext={}", orderNo, payPriceResult, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    log.info("payPrice002===payPriceResult:{},payCurrency:{}", payPriceResult, orderGeneral.getPayCurrency());
                    orderGeneral.setPayPrice(payPriceResult);
                    iOrderGeneralService.update(orderGeneral, new QueryWrapper<OrderGeneral>().eq("order_no", orderNo));
                }

                //调用货币策略接口
                PolicyReqDTO currencyPolicyReqDTO = new PolicyReqDTO();
                PolicyReqDTO.CurrencyPolicyReq currencyPolicyReq = currencyPolicyReqDTO.new CurrencyPolicyReq();
                currencyPolicyReq.setCid(orderGeneral.getCid());
                currencyPolicyReq.setSearchCurrency(orderGeneral.getOrderCurrency());
                currencyPolicyReqDTO.setCurrencyPolicyReq(currencyPolicyReq);
                // The currency policy is matched by cid and order currency. Its result string is
                // used as the payment currency.
                InfraResult<String> currencyPolicyResult = policyCurrencyService.handlerPolicy(PolicyTypeEnum.CURRENCY_POLICY, currencyPolicyReqDTO);
                log.info("get currencyPolicyResult result is {},traceId:{}", JSON.toJSONString(currencyPolicyResult), ProductContextHolder.getProductContext().getTraceId());
                if (currencyPolicyResult.isFailure()) {
                    log.error("get currencyPolicyResult result error, orderNo:{},traceId:{}", orderNo, ProductContextHolder.getProductContext().getTraceId());
                    // Only a CREATED_SUCCESSFULLY order is moved to CREATED_FAILED, with
                    // createTime reset. Any other status is left as it is. This write also saves
                    // the prices computed above.
                    if (OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode() == generalOrderStatus) {
                        orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
                        orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
                        orderGeneral.setCreateTime(LocalDateTime.now());
                        iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>()
                                .eq(OrderBizAir::getOrderNo, orderNo));
                        iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>()
                                .eq(OrderGeneral::getOrderNo, orderNo));
                    }
                    return ReservationResult.error(ReservationResultEnum.MATCH_CURRENCY_POLICY_FAILED);
                }
                // A successful call without a currency is handled the same way as a failed call.
                if (currencyPolicyResult.getBusinessObject() == null) {
                    if (OrderStatusEnum.CREATED_SUCCESSFULLY.getGeneralOrderCode() == generalOrderStatus) {
                        orderBizAir.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getProductOrderCode());
                        orderGeneral.setOrderStatus(OrderStatusEnum.CREATED_FAILED.getGeneralOrderCode());
                        orderGeneral.setCreateTime(LocalDateTime.now());
                        iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>()
                                .eq(OrderBizAir::getOrderNo, orderNo));
                        iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>()
                                .eq(OrderGeneral::getOrderNo, orderNo));
                    }
                    return ReservationResult.error(ReservationResultEnum.MATCH_CURRENCY_POLICY_FAILED);
                }

                String paymentCurrency = "";
                //计算支付币种，将订单币种的价格换算为支付币种
                JSONObject exchangeRate = new JSONObject();
                try {
                    paymentCurrency = currencyPolicyResult.getBusinessObject();
                    log.info("paymentCurrency={},ProductContext={}", paymentCurrency, JSON.toJSONString(ProductContextHolder.getProductContext()));
                    String orderExchangeRate = orderBizAir.getOrderExchangeRate();
                    exchangeRate = JSON.parseObject(orderExchangeRate);
                    String fromTo = orderBizAir.getOrderCurrency() + "-" + paymentCurrency;
                    BigDecimal rate = null;
                    //先从订单记录的汇率中找
                    if (!ObjectUtils.isEmpty(exchangeRate.getJSONObject(fromTo))) {
                        rate = exchangeRate.getJSONObject(fromTo).getBigDecimal("exChangeRate");
                    } else {
                        CurrencyExchangeRate currencyExchangeRate = currencyConverter.getExchangeRate(orderGeneral.getOrderCurrency(), paymentCurrency).getBusinessObject();
                        log.info("支付币种汇率={},ProductContext={}", JSON.toJSONString(currencyExchangeRate), JSON.toJSONString(ProductContextHolder.getProductContext()));
                        rate = currencyExchangeRate.getExChangeRate();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rate);
                        jsonObject.put("exChangeRateSource", currencyExchangeRate.getExChangeRateSource().name());
                        exchangeRate.put(fromTo, jsonObject);
                        orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
                    }

                    // This replaces any pay price computed earlier with one in the policy
                    // currency.
                    BigDecimal multiplyPrice = orderGeneral.getOrderPrice().multiply(rate);
                    BigDecimal payPrice = DealPriceUtil.dealPrice(multiplyPrice, CurrenyCarryEnum.getByCurrey(paymentCurrency));
                    //支付币种
                    //支付费用金额
                    orderGeneral.setPayCurrency(paymentCurrency);
                    log.info("payPrice001===:payPrice{},payCurrency:{}", payPrice, paymentCurrency);
                    orderGeneral.setPayPrice(payPrice);
                } catch (Exception e) {
                    log.error("订单币种:{},支付币种:{} ,汇率计算失败:", orderGeneral.getOrderCurrency(), paymentCurrency, e);
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                    return ReservationResult.error(ReservationResultEnum.EXCHANGE_RATE_NOT_FOUND);
                }

                // Rates for payment-USD, payment-EUR, EUR-USD and USD-USD are fetched only when
                // their keys are missing, so each pair is looked up at most once per order. Any
                // failure returns EXCHANGE_RATE_NOT_FOUND before the air and general rows get this
                // final save.
                try {
                    // 支付币种 -> USD
                    String usdCurrency = "USD";
                    String usdToPaymentCurrency = paymentCurrency + "-" + usdCurrency;
                    if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(usdToPaymentCurrency))) {
                        CurrencyExchangeRate rateResult = currencyConverter.getExchangeRate(paymentCurrency, usdCurrency).getBusinessObject();
                        logger.info("支付币种到USD的汇率: {}ProductContext={}", JSON.toJSONString(rateResult));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rateResult.getExChangeRate());
                        jsonObject.put("exChangeRateSource", rateResult.getExChangeRateSource().name());
                        exchangeRate.put(usdToPaymentCurrency, jsonObject);
                    }

                    // 支付币种 -> EUR
                    String eurCurrency = "EUR";
                    String eurToPaymentCurrency = paymentCurrency + "-" + eurCurrency;
                    if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(eurToPaymentCurrency))) {
                        CurrencyExchangeRate rateResult = currencyConverter.getExchangeRate(paymentCurrency, eurCurrency).getBusinessObject();
                        logger.info("支付币种到EUR的汇率: {}ProductContext={}", JSON.toJSONString(rateResult));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rateResult.getExChangeRate());
                        jsonObject.put("exChangeRateSource", rateResult.getExChangeRateSource().name());
                        exchangeRate.put(eurToPaymentCurrency, jsonObject);
                    }

                    // EUR ->  USD
                    String eurToUsdCurrency = eurCurrency + "-" + usdCurrency;
                    if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(eurToUsdCurrency))) {
                        CurrencyExchangeRate rateResult = currencyConverter.getExchangeRate(eurCurrency, usdCurrency).getBusinessObject();
                        logger.info("EUR到USD的汇率: {}ProductContext={}", JSON.toJSONString(rateResult));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rateResult.getExChangeRate());
                        jsonObject.put("exChangeRateSource", rateResult.getExChangeRateSource().name());
                        exchangeRate.put(eurToUsdCurrency, jsonObject);
                    }

                    // USD -> USD
                    String usdToUsdCurrency = usdCurrency + "-" + usdCurrency;
                    if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(usdToUsdCurrency))) {
                        CurrencyExchangeRate rateResult = currencyConverter.getExchangeRate(usdCurrency, usdCurrency).getBusinessObject();
                        logger.info("USD到USD的汇率: {}ProductContext={}", JSON.toJSONString(rateResult));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exChangeRate", rateResult.getExChangeRate());
                        jsonObject.put("exChangeRateSource", rateResult.getExChangeRateSource().name());
                        exchangeRate.put(usdToUsdCurrency, jsonObject);
                    }

                    // The JSON is written back even when no pair was added.
                    orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
                } catch (Exception e) {
                    log.error("支付币种到USD/EUR的汇率计算失败,ProductContext={}", JSON.toJSONString(ProductContextHolder.getProductContext()), e);
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                    return ReservationResult.error(ReservationResultEnum.EXCHANGE_RATE_NOT_FOUND);
                }


                // The air row is saved before the general row. Both updates match on order number
                // only.
                iOrderBizAirService.update(orderBizAir, new LambdaQueryWrapper<OrderBizAir>()
                        .eq(OrderBizAir::getOrderNo, orderNo));

                iOrderGeneralService.update(orderGeneral, new LambdaQueryWrapper<OrderGeneral>()
                        .eq(OrderGeneral::getOrderNo, orderNo));

                return ReservationResult.success();
            } else {
                log.info("calculateTicketPriceAndAncillaryPrice方法,订单号:{},订单状态:{},ProductContext={},不需要计算价格的逻辑....", orderNo, generalOrderStatus,
                        JSON.toJSONString(ProductContextHolder.getProductContext()));
                // An out-of-scope status is reported with the same plain error as a failure, so
                // callers cannot tell the two apart.
                return ReservationResult.error();
            }
        } catch (Exception e) {
            log.error("calculateTicketPriceAndAncillaryPrice方法error,订单号={},ProductContext={} ", orderNo,
                    JSON.toJSONString(ProductContextHolder.getProductContext()), e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ReservationResult.error();
        }
    }

    /**
     * Only SUCCESS publishes the reference order number to the "GH_Ticket_Issued_Circle" topic.
     * SUCCESS_UPDATE reports success without sending a message, and every other result returns an
     * error.
     */
    @Override
    public ReservationResult ghTicketCallback(TicketStateUpdateNewRequest ticketStateUpdateRequest) {
        log.info("TicketCallbackNewConsumer consumer time:{} msg is {} ", LocalDateTime.now(),JSON.toJSONString(ticketStateUpdateRequest));
        TicketResultEnum ticketResultEnum = ticketReservationDomain.notifyTicket(ticketStateUpdateRequest);
        if (TicketResultEnum.SUCCESS == ticketResultEnum) {
            //出票成功，b端进行出票
            Message<String> message = MessageBuilder.withPayload(ticketStateUpdateRequest.getReferenceOrderNo()).build();
            log.info("b端 订单已出票 bizSupplierOrderNo:{}", ticketStateUpdateRequest.getReferenceOrderNo());
            rocketMQTemplate.send("GH_Ticket_Issued_Circle", message);
            return ReservationResult.success();
        } else if (TicketResultEnum.SUCCESS_UPDATE==ticketResultEnum) {
            return ReservationResult.success();
        } else {
            return ReservationResult.error();
        }
    }

    /**
     * Rejects a booking by throwing a RuntimeException when, over the last 24 hours, too large a
     * share of orders for the same cid and route reached a paid-or-later status. A normal return
     * means the booking may go ahead. Map keys have the form "cid:route", for example "X:AAA_BBB"
     * or "X:AAA_BBB_BBB_AAA".
     */
    public void refuseOrder(ReservationInfo reservationInfo, ProductContext productContext){
        LocalDateTime now = LocalDateTime.now();
        log.info("当前时间:{},ProductContext:{}",JSON.toJSONString(now),JSON.toJSONString(productContext));
        // 计算前一天的这个时间段(前一天的 LocalDateTime)
        LocalDateTime yesterday = now.minusHours(24L);
        log.info("当前时间向前24H:{},ProductContext:{}",JSON.toJSONString(yesterday),JSON.toJSONString(productContext));

        // These codes count as "paid" for the ratio, including issuance failure and closed orders.
        // Orders in any other status count only toward the total.
        Integer[] status = {OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(),
                                    OrderStatusEnum.ISSUING.getGeneralOrderCode(),
                                    OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode(),
                                    OrderStatusEnum.ISSUED.getGeneralOrderCode(),
                                    OrderStatusEnum.CLOSED.getGeneralOrderCode()};
        List<Integer> validStatuses = Arrays.asList(status);

        // 前一天-当前时间段内的所有订单
        List<OrderGeneral> generalList = iOrderGeneralService.list(new LambdaQueryWrapper<OrderGeneral>()
                .between(OrderGeneral::getCreateTime, yesterday, now));
        log.info("当前时间向前24H:{}，当前时间:{},订单总数:{},ProductContext:{}",JSON.toJSONString(yesterday),
                JSON.toJSONString(now),generalList.size(),JSON.toJSONString(productContext));
        // Collectors.groupingBy throws on a null classifier key, so every order in the window
        // needs a non-null cid.
        Map<String, List<OrderGeneral>> cidMap = generalList.stream()
                .collect(Collectors.groupingBy(OrderGeneral::getCid));

        Map<String, Integer> totalMap = new HashMap<>();
        Map<String, Integer> successfulMap = new HashMap<>();
        for (Map.Entry<String, List<OrderGeneral>> listEntry : cidMap.entrySet()) {
            String cid = listEntry.getKey();
            List<OrderGeneral> generalList1 = listEntry.getValue();
            if (!generalList1.isEmpty()) {
                List<String> cidOrderNoList = generalList1.stream()
                        .map(OrderGeneral::getOrderNo).collect(Collectors.toList());
                // Orders with no OrderFlight rows are missing from orderNoMap, so they add nothing
                // to totalMap.
                List<OrderFlight> list = iOrderFlightService.list(new LambdaQueryWrapper<OrderFlight>().in(OrderFlight::getOrderNo, cidOrderNoList));
                Map<String, List<OrderFlight>> orderNoMap = list.stream().collect(Collectors.groupingBy(OrderFlight::getOrderNo));
                for (Map.Entry<String, List<OrderFlight>> entry : orderNoMap.entrySet()) {
                    List<OrderFlight> value = entry.getValue();
                    if (value.size() > 1) {
                        // The route key uses the first two flight rows of the order. For example,
                        // AAA→BBB then BBB→AAA gives "AAA_BBB_BBB_AAA". Any rows after the second
                        // are ignored, so the row order decides the key.
                        String key=value.get(0).getDepAirportCode()+"_"+value.get(0).getArrAirportCode()+"_" +value.get(1).getDepAirportCode()+"_"+value.get(1).getArrAirportCode();
                        if (totalMap.containsKey(cid+":"+key)) {
                            totalMap.put(cid+":"+key, totalMap.get(cid+":"+key)+1);
                        } else {
                            totalMap.put(cid+":"+key, 1);
                        }
                    } else if (value.size() == 1) {
                        String key=value.get(0).getDepAirportCode()+"_"+value.get(0).getArrAirportCode();
                        if (totalMap.containsKey(cid+":"+key)) {
                            totalMap.put(cid+":"+key, totalMap.get(cid+":"+key)+1);
                        } else {
                            totalMap.put(cid+":"+key, 1);
                        }
                    }
                }

                List<OrderGeneral> paymentSuccessFullOrderList = generalList1.stream()
                        .filter(order -> validStatuses.contains(order.getOrderStatus()))
                        .collect(Collectors.toList());

                log.info("当前时间向前24H:{}，当前时间:{},cid:{},支付成功的订单总数:{},ProductContext:{}",JSON.toJSONString(yesterday),
                        JSON.toJSONString(now),cid,paymentSuccessFullOrderList.size(),JSON.toJSONString(productContext));
                if (!paymentSuccessFullOrderList.isEmpty()) {
                    List<String> paymentSuccessfulCidOrderNoList = paymentSuccessFullOrderList.stream()
                            .map(OrderGeneral::getOrderNo).collect(Collectors.toList());

                    List<OrderFlight> paymentSuccessfulList = iOrderFlightService.list(new LambdaQueryWrapper<OrderFlight>().in(OrderFlight::getOrderNo, paymentSuccessfulCidOrderNoList));
                    Map<String, List<OrderFlight>> paymentSuccessfulOrderNoMap = paymentSuccessfulList.stream().collect(Collectors.groupingBy(OrderFlight::getOrderNo));
                    for (Map.Entry<String, List<OrderFlight>> entry : paymentSuccessfulOrderNoMap.entrySet()) {
                        List<OrderFlight> value = entry.getValue();
                        if (value.size() > 1) {
                            String key=value.get(0).getDepAirportCode()+"_"+value.get(0).getArrAirportCode()+"_" +value.get(1).getDepAirportCode()+"_"+value.get(1).getArrAirportCode();
                            if (successfulMap.containsKey(cid+":"+key)) {
                                successfulMap.put(cid+":"+key, successfulMap.get(cid+":"+key)+1);
                            } else {
                                successfulMap.put(cid+":"+key, 1);
                            }
                        } else if (value.size() == 1) {
                            String key=value.get(0).getDepAirportCode()+"_"+value.get(0).getArrAirportCode();
                            if (successfulMap.containsKey(cid+":"+key)) {
                                successfulMap.put(cid+":"+key, successfulMap.get(cid+":"+key)+1);
                            } else {
                                successfulMap.put(cid+":"+key, 1);
                            }
                        }
                    }
                }
            }
        }
        log.info("没有把自营加到cid之前原始数据,successfulMap:{},totalMap:{},ProductContext:{}",JSON.toJSONString(successfulMap),
                JSON.toJSONString(totalMap),JSON.toJSONString(productContext));
        // 把iwofly.COM单独挑选出来
        Map<String, Integer> iwoflyComTotal = new HashMap<>();
        for (Map.Entry<String, Integer> listEntry : totalMap.entrySet()) {
            String key = listEntry.getKey();
            // This is a substring match on the whole "cid:route" key. Splitting on ":" then keeps
            // only the route part, so the counts can be matched against other cids by route alone.
            if (key.contains("Iwofly_Iwofly_COM")) {
                //整出航线数据
                iwoflyComTotal.put(key.split(":")[1],listEntry.getValue()); //OBP ICN
            }
        }
        // 把iwofly.COM单独挑选出来
        Map<String, Integer> iwoflyComSuccessful = new HashMap<>();
        for (Map.Entry<String, Integer> listEntry : successfulMap.entrySet()) {
            String key = listEntry.getKey();
            if (key.contains("Iwofly_Iwofly_COM")) {
                //整出航线数据
                iwoflyComSuccessful.put(key.split(":")[1],listEntry.getValue()); //OBP ICN
            }
        }
        log.info("iwofly.COM站点C端总共成功数:{},iwofly.COM站点C端支付成功数:{},ProductContext:{}",JSON.toJSONString(iwoflyComTotal),JSON.toJSONString(iwoflyComSuccessful),JSON.toJSONString(productContext));
        // Cids listed here keep only their own counts and use the lower paid threshold. All other
        // cids also receive the route counts of the cid matched on line 161.
        List<String> cidList = Arrays.asList("Iwofly_Iwofly_COM","Iwofly_Iwofly_CN","Skytours_Skytours_COM");
        // 把iwofly.COM单独的出票记录加入到其他cid
        for (Map.Entry<String, Integer> listEntry : iwoflyComTotal.entrySet()) {
            for (Map.Entry<String, Integer> entry : totalMap.entrySet()) {
                String cid = entry.getKey().split(":")[0];
                if (!cidList.contains(cid)) {
                    if(entry.getKey().split(":")[1].equals(listEntry.getKey())){
                        Integer entryValue = entry.getValue();
                        entryValue += listEntry.getValue();
                        entry.setValue(entryValue);
                    }
                }
            }
        }
        // 把iwofly.COM单独的支付成功记录加入到其他cid
        for (Map.Entry<String, Integer> listEntry : iwoflyComSuccessful.entrySet()) {
            for (Map.Entry<String, Integer> entry : successfulMap.entrySet()) {
                String cid = entry.getKey().split(":")[0];
                if (!cidList.contains(cid)) {
                    if(entry.getKey().split(":")[1].equals(listEntry.getKey())){
                        Integer entryValue = entry.getValue();
                        entryValue += listEntry.getValue();
                        entry.setValue(entryValue);
                    }
                }
            }
        }
        // This is built as brand_meta_market and looked up against the cid part of the map keys.
        // It must match the stored cid string exactly, or no counts are found and the booking
        // passes.
        String requestCid =
                productContext.getPlatformContext().getBrand()+"_"
                        +productContext.getPlatformContext().getMeta()+"_"
                        +productContext.getPlatformContext().getMarket();
        //当前时间-1天的时间段内当前cid出票成功-出票总数-比例
        log.info("当前时间向前24H:{}，当前时间:{},请求cid:{},ProductContext:{}",JSON.toJSONString(yesterday),JSON.toJSONString(now),requestCid,JSON.toJSONString(productContext));

        Journey journey = reservationInfo.getJourney();
        List<Flight> flights = journey.getFlights();

        // If there are no flights, or a single flight has no segments, this stays null and the
        // lookup key becomes "cid:null".
        String requestFromAndTo = null; //OBP_ICN_ICN_OBP
        // The request route is built like the stored key. For each flight, it takes the first
        // segment's departure and the last segment's arrival. With two or more flights, only the
        // first two are used.
        if (flights.size() > 1) {
            //往返
            Flight flightFirst = flights.get(0);
            List<Segment> segments1 = flightFirst.getSegments();

            Flight flightSecond = flights.get(1);
            List<Segment> segments2 = flightSecond.getSegments();
            requestFromAndTo = segments1.get(0).getDepAirport()+"_"+segments1.get(segments1.size()-1).getArrAirport()+"_"+segments2.get(0).getDepAirport()+"_"+segments2.get(segments2.size()-1).getArrAirport();
        } else if (flights.size() == 1) {
            //单程
            Flight flight = flights.get(0);
            List<Segment> segments = flight.getSegments();
            if (segments.size() == 1) {
                //没有中转航班
                String arrAirport = segments.get(0).getArrAirport();
                requestFromAndTo = segments.get(0).getDepAirport()+"_"+arrAirport;
            } else if (segments.size() > 1) {
                //中转航班
                String arrAirport = segments.get(segments.size()-1).getArrAirport();
                requestFromAndTo = segments.get(0).getDepAirport()+"_"+arrAirport;
            }
        }
        log.info("当前时间向前24H:{}，当前时间:{},请求出发到达:{},ProductContext:{}",JSON.toJSONString(yesterday),JSON.toJSONString(now),requestFromAndTo,JSON.toJSONString(productContext));
        String requestKey = requestCid+":"+requestFromAndTo;
        log.info("当前时间向前24H:{}，当前时间:{},requestKey:{},ProductContext:{}",JSON.toJSONString(yesterday),JSON.toJSONString(now),requestKey,JSON.toJSONString(productContext));
        log.info("successfulMap:{},totalMap:{},ProductContext:{}",JSON.toJSONString(successfulMap),JSON.toJSONString(totalMap),JSON.toJSONString(productContext));

        //乘客信息
        List<String> names = new ArrayList<>();
        // The passenger names and the carriers below are used only in the log lines.
        List<Passenger> passengers = reservationInfo.getPassengers();
        for (Passenger passenger : passengers) {
            names.add(passenger.getLastName()+"/"+passenger.getFirstName());
        }

        Set<String> carrierSet = new HashSet<>();
        reservationInfo.getJourney().getFlights().forEach(flight1 -> {
            flight1.getSegments().forEach(segment -> {
                carrierSet.add(segment.getCarrier());
            });
        });

        // In this branch, a route missing from successfulMap yields null and is let through. The
        // else branch checks containsKey first for the same effect.
        if (cidList.contains(requestCid)) {
            Integer paymentSuccessfulCount = successfulMap.get(requestKey);
            Integer totalCount = totalMap.get(requestKey);
            // Cids in cidList are rejected from 2 paid orders on the route. Every other cid needs
            // at least 4 paid orders (line 273) before the ratio is checked.
            if (paymentSuccessfulCount != null && paymentSuccessfulCount >= 2 && totalCount != 0) {
                // The ratio is rounded half-up to two decimals, so 2 of 3 gives 0.67 and 4 of 9
                // gives 0.44.
                BigDecimal ratio = new BigDecimal(paymentSuccessfulCount).divide(new BigDecimal(totalCount), 2, BigDecimal.ROUND_HALF_UP);
                log.info("refuseOrder方法,cid:{},航司:{},请求出发到达:{},支付成功的订单数:{},总订单数:{},比例:{},ProductContext:{}",requestCid,JSON.toJSONString(carrierSet),requestFromAndTo,paymentSuccessfulCount,totalCount,ratio,JSON.toJSONString(productContext));

                // The check is inclusive. For example, 3 paid out of 5 total gives 0.60 and is
                // rejected, and 2 of 4 gives 0.50 and is also rejected. Both the threshold and the
                // rounding apply to both branches.
                if (ratio.compareTo(new BigDecimal("0.5")) >= 0) {
                    // 进行拒绝处理
                    log.error("refuseOrder方法,拒绝订单,cid:{},航司:{},请求出发到达:{},支付成功的订单数:{},总订单数:{},比例:{},乘客信息:{},ProductContext:{}",
                            requestCid,JSON.toJSONString(carrierSet),requestFromAndTo,paymentSuccessfulCount,totalCount,ratio,JSON.toJSONString(names),JSON.toJSONString(productContext));
                    throw new RuntimeException();
                }
            }
        } else {
            if (successfulMap.containsKey(requestKey)) {
                Integer paymentSuccessfulCount = successfulMap.get(requestKey);
                Integer totalCount = totalMap.get(requestKey);
                if (paymentSuccessfulCount != null && paymentSuccessfulCount >= 4 && totalCount != 0) {
                    BigDecimal ratio = new BigDecimal(paymentSuccessfulCount).divide(new BigDecimal(totalCount), 2, BigDecimal.ROUND_HALF_UP);
                    log.info("refuseOrder方法,cid:{},航司:{},请求出发到达:{},支付成功的订单数:{},总订单数:{},比例:{},ProductContext:{}",requestCid,JSON.toJSONString(carrierSet),requestFromAndTo,paymentSuccessfulCount,totalCount,ratio,JSON.toJSONString(productContext));

                    if (ratio.compareTo(new BigDecimal("0.5")) >= 0) {
                        // 进行拒绝处理
                        log.error("refuseOrder方法,拒绝订单,cid:{},航司:{},请求出发到达:{},支付成功的订单数:{},总订单数:{},比例:{},乘客信息:{},ProductContext:{}",
                                requestCid,JSON.toJSONString(carrierSet),requestFromAndTo,paymentSuccessfulCount,totalCount,ratio,JSON.toJSONString(names),JSON.toJSONString(productContext));
                        throw new RuntimeException();
                    }
                }
            }
        }

    }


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

    /**
     * 计算机票预期利润（扩展版本）
     * 包含机票、行李、值机、protection、bundle、extra等所有商品的利润计算
     * 
     * 1. 计算机票利润
     * 2. 计算行李利润
     * 3. 计算值机利润
     * 4. 计算protection、bundle、extra利润
     * 
     */
    @Override
    public ReservationResult<OrderProfitChange> calculateExpectProfit(String orderNo, OfferResult offerResultData, OfferInfo offerInfo) {
        // Returns ReservationResult.error() both when no repricing is needed and when a rate
        // lookup fails. Prices are written back only on the success path, so the in-memory
        // per-ticket values set in the first loop are discarded when the method returns early.
        log.info("calculateExpectProfit,订单号:{},ProductContext:{}", orderNo,JSON.toJSONString(ProductContextHolder.getProductContext()));
        // DisableCircularReferenceDetect writes repeated objects out in full instead of as "$ref"
        // placeholders, so the log shows every value.
        log.info("calculateExpectProfit orderNo:{},offerInfo:{},offerResultData:{}", orderNo, JSON.toJSONString(offerInfo), JSON.toJSONString(offerResultData, SerializerFeature.DisableCircularReferenceDetect));
        OrderBizAir orderBizAir = iOrderBizAirService.lambdaQuery().eq(OrderBizAir::getOrderNo, orderNo).one();
        //订单汇率
        String orderExchangeRate = orderBizAir.getOrderExchangeRate();
        // Rates are keyed "FROM-TO", and each entry's "exChangeRate" converts an amount in FROM
        // into TO. Rates added below live only in this parsed object; orderExchangeRate is not
        // rewritten.
        JSONObject exchangeRate = JSON.parseObject(orderExchangeRate);
        log.info("calculateExpectProfit orderNo:{},exchangeRate:{}", orderNo, exchangeRate.toJSONString());
        //最新报价
        List<Solution> solutions = offerResultData.getVerifyRequestModel().getVerifyResponse().getSolutions();
        // If solution ids repeat, the first one wins. The offerInfo solution and offer ids must
        // both be present, because the lookups below are dereferenced without a check.
        Map<String, Solution> solutionMap = solutions.stream()
                .collect(Collectors.toMap(Solution::getSolutionId, Function.identity(), (k1, k2) -> k1));
        Solution solution = solutionMap.get(offerInfo.getSolutionId());
        Map<String, Offer> offerMap = solution.getOffers().stream().collect(Collectors.toMap(Offer::getOfferId, Function.identity(), (k1, k2) -> k1));
        Offer offer = offerMap.get(offerInfo.getOfferId());
        log.info("calculateExpectProfit orderNo:{},offer:{}", orderNo, JSON.toJSONString(offer));
        //乘客价格
        List<Price> prices = offer.getPrices();
        // This map has no merge function, so two prices with the same passenger type throw
        // IllegalStateException.
        Map<String, Price> priceVerifyMap = prices.stream().collect(Collectors.toMap(Price::getPassengerType, Function.identity()));
        //三段式订单机票信息
        List<OrderTicketPrice> orderTicketPrices = iOrderTicketPriceService.lambdaQuery().eq(OrderTicketPrice::getOrderNo, orderNo).list();
        //乘客信息
        List<OrderPassenger> orderPassengers = iOrderPassengerService.lambdaQuery().eq(OrderPassenger::getOrderNo, orderNo).list();
        //航段信息
        List<OrderSegment> orderSegmentList = iOrderSegmentService.lambdaQuery().eq(OrderSegment::getOrderNo, orderNo).list();
        // Passenger ids must be unique here, because a duplicate throws IllegalStateException.
        Map<String, OrderPassenger> passengerIdMap = orderPassengers.stream().collect(Collectors.toMap(OrderPassenger::getPassengerId, Function.identity()));
        //计算机票价格成本
        BigDecimal orderTotalPrice = BigDecimal.ZERO;
        BigDecimal orderTotalTax = BigDecimal.ZERO;

        BigDecimal costTotalPrice = BigDecimal.ZERO;
        BigDecimal costTotalTax = BigDecimal.ZERO;
        for (OrderTicketPrice orderTicketPrice : orderTicketPrices) {
            OrderPassenger orderPassenger = passengerIdMap.get(orderTicketPrice.getPassengerId());
            //结算价
            boolean ageBetween7And11 = isAgeBetween7And11(orderPassenger.getBirthday(), null, orderSegmentList);
            log.info("calculateExpectProfit orderNo:{},ageBetween7And11:{}", orderNo, ageBetween7And11);
            String passengerType;
            if (ageBetween7And11) {
                passengerType = "ADT";
            } else {
                passengerType = orderPassenger.getPassengerType();
            }
            BigDecimal orderPrice = priceVerifyMap.get(passengerType).getGrossPrice();
            BigDecimal orderTax = priceVerifyMap.get(passengerType).getGrossTax();
            //成本价
            BigDecimal costPrice = new BigDecimal("0");
            BigDecimal costTax = new BigDecimal("0");
            // A split itinerary sums the routing of every segment supplier, picked by the
            // passenger's stored type. The non-split branch uses the age-adjusted passengerType.
            if (offerResultData.getSplit()) {//拼接价格
                List<OfferSegmentSupplier> offerSegmentSupplierList = offerResultData.getOfferSegmentSupplierList();
                log.info("calculateExpectProfit 拼接订单计算成本 orderNo:{},offer:{} ", orderNo, JSON.toJSONString(offerSegmentSupplierList));
                for (OfferSegmentSupplier offerSegmentSupplier : offerSegmentSupplierList) {
                    if (orderPassenger.getPassengerType().equals("ADT")) {
                        Double adultPrice = offerSegmentSupplier.getRouting().getAdultPrice();
                        Double adultTax = offerSegmentSupplier.getRouting().getAdultTax();
                        costPrice = costPrice.add(BigDecimal.valueOf(adultPrice));
                        costTax = costTax.add(BigDecimal.valueOf(adultTax));
                    } else if (orderPassenger.getPassengerType().equals("CHD")) {
                        Double childPrice = offerSegmentSupplier.getRouting().getChildPrice();
                        Double childTax = offerSegmentSupplier.getRouting().getChildTax();
                        costPrice = costPrice.add(BigDecimal.valueOf(childPrice));
                        costTax = costTax.add(BigDecimal.valueOf(childTax));
                    } else if (orderPassenger.getPassengerType().equals("INF")) {
                        // Infant values are Integer and unbox into BigDecimal.valueOf(long) with
                        // scale 0. The Double values above go through Double.toString, so 12.3
                        // stays 12.3.
                        Integer infantPrice = offerSegmentSupplier.getRouting().getInfantPrice();
                        Integer infantTax = offerSegmentSupplier.getRouting().getInfantTax();
                        costPrice = costPrice.add(BigDecimal.valueOf(infantPrice));
                        costTax = costTax.add(BigDecimal.valueOf(infantTax));
                    }
                }
            } else {//非拼接订单
                log.info("calculateExpectProfit 非拼接订单计算成本 orderNo:{},offer:{} ", orderNo, JSON.toJSONString(offerResultData.getOfferDetail()));
                switch (passengerType) {
                    case "ADT" -> {
                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultPrice());
                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getAdultTax());
                    }
                    case "CHD" -> {
                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildPrice());
                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getChildTax());
                    }
                    case "INF" -> {
                        costPrice = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantPrice());
                        costTax = BigDecimal.valueOf(offerResultData.getOfferDetail().getRouting().getInfantTax());
                    }
                    // Any other type leaves cost at zero.
                    default -> {}
                }
            }
            // A null sale price or tax is left out of the totals. Cost has no null guard.
            if (orderPrice!=null)  orderTotalPrice = orderTotalPrice.add(orderPrice);
            if (orderTax!=null) orderTotalTax = orderTotalTax.add(orderTax);
            costTotalPrice = costTotalPrice.add(costPrice);
            costTotalTax = costTotalTax.add(costTax);
            // Per-ticket values are rounded to 2 places, while the order totals keep the unrounded
            // sums.
            orderTicketPrice.setOrderPrice(BigDecimalUtil.customRound(orderPrice, 2));
            orderTicketPrice.setOrderTax(BigDecimalUtil.customRound(orderTax, 2));
            orderTicketPrice.setCostPrice(BigDecimalUtil.customRound(costPrice, 2));
            orderTicketPrice.setCostTax(BigDecimalUtil.customRound(costTax, 2));
        }
        // The order total is gross price plus tax summed over the ticket rows, so it scales with
        // the number of ticket rows, not passengers.
        BigDecimal flightOrderPrice = orderTotalPrice.add(orderTotalTax);

        BigDecimal flightCostPrice = costTotalPrice.add(costTotalTax);
        orderBizAir.setOrderPrice(flightOrderPrice).setCostPrice(flightCostPrice);
        log.info("calculateExpectProfit 重新计算机票价格 orderNo:{},orderPrice:{},costPrice:{}", orderNo, orderBizAir.getOrderPrice().toPlainString(), orderBizAir.getCostPrice());

        String usdCurrency = "USD";
        String eurCurrency = "EUR";
        try {
            String eurToUsdCurrency = eurCurrency + "-" + usdCurrency;
            // EUR-USD and USD-USD are fetched only if the stored rates lack them. Any lookup
            // failure ends the call before anything is saved.
            if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(eurToUsdCurrency))) {
                CurrencyExchangeRate eur2Usd = exchangeRateClient.getExchangeRate(eurCurrency, usdCurrency);
                logger.info("calculateExpectProfit EUR到USD的汇率: {}ProductContext={}", JSON.toJSONString(eur2Usd));
                exchangeRate.put(eurToUsdCurrency, eur2Usd);
            }

            //USD-USD
            String usdToUsdCurrency = usdCurrency + "-" + usdCurrency;
            if (ObjectUtils.isEmpty(exchangeRate.getJSONObject(usdToUsdCurrency))) {
                CurrencyExchangeRate usd2Usd = exchangeRateClient.getExchangeRate(usdCurrency, usdCurrency);
                logger.info("calculateExpectProfit USD到USD的汇率: {}ProductContext={}", JSON.toJSONString(usd2Usd));
                exchangeRate.put(usdToUsdCurrency, usd2Usd);
            }
        } catch (Exception e){
            log.error("支付币种到USD/EUR的汇率计算失败,ProductContext={}", JSON.toJSONString(ProductContextHolder.getProductContext()), e);
            return ReservationResult.error(ReservationResultEnum.EXCHANGE_RATE_NOT_FOUND);
        }

        //计算加价、退改服务费
        List<OfferPricePolicyDetail> metaPolicy = offerResultData.getOfferPriceMap().get(PolicyType.META);
        List<OfferPricePolicyDetail> paymentPolicy = offerResultData.getOfferPriceMap().get(PolicyType.PAYMENT);
        // Policies are keyed by passenger type, and the first one wins on duplicates. A missing
        // list becomes an empty map, so every passenger then adds zero.
        Map<String, OfferPricePolicyDetail> metaPolicyMap = Optional.ofNullable(metaPolicy)
                .map(policies -> policies.stream()
                        .collect(Collectors.toMap(
                                OfferPricePolicyDetail::getPassengerType,
                                Function.identity(),
                                (k1, k2) -> k1
                        ))).orElse(new HashMap<>());

        Map<String, OfferPricePolicyDetail> paymentPolicyMap = Optional.ofNullable(paymentPolicy)
                .map(policies -> policies.stream()
                        .collect(Collectors.toMap(
                                OfferPricePolicyDetail::getPassengerType,
                                Function.identity(),
                                (k1, k2) -> k1
                        ))).orElse(new HashMap<>());
        log.info("calculateExpectProfit orderNo:{},metaPolicyMap:{}", orderNo, JSON.toJSONString(metaPolicyMap));
        log.info("calculateExpectProfit orderNo:{},paymentPolicyMap:{}", orderNo, JSON.toJSONString(paymentPolicyMap));

        // 获取加价币种和支付费币种
        String metaPolicyCurrency = metaPolicy.get(0).getCurrency();
        String paymentPolicyCurrency = paymentPolicy.get(0).getCurrency();

        // 1. 提取一个判断年龄并确定passengerType的Function
        Function<OrderPassenger, String> determinePassengerType = passenger ->
                isAgeBetween7And11(passenger.getBirthday(), null, orderSegmentList)
                        ? "ADT"
                        : passenger.getPassengerType();

        // 2. 使用reduce操作计算加价和支付费的总和
        BigDecimal markupMeta = orderPassengers.stream()
                .map(passenger -> Optional.ofNullable(
                                metaPolicyMap.get(determinePassengerType.apply(passenger)))
                        .map(OfferPricePolicyDetail::getAddPrice)
                        .orElse(BigDecimal.ZERO))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal markupPayment = orderPassengers.stream()
                .map(passenger -> Optional.ofNullable(
                                paymentPolicyMap.get(determinePassengerType.apply(passenger)))
                        .map(OfferPricePolicyDetail::getAddPrice)
                        .orElse(BigDecimal.ZERO))
                .reduce(BigDecimal.ZERO, BigDecimal::add);


        // Both keys must exist in the rates, since getBigDecimal is called on them without a null
        // check.
        JSONObject metaPolicyRate = exchangeRate.getJSONObject(metaPolicyCurrency + "-" + usdCurrency);
        JSONObject paymentPolicyRate = exchangeRate.getJSONObject(paymentPolicyCurrency + "-" + usdCurrency);

        //计算总预期利润
        //机票利润
        //search 2 usd rate
        JSONObject search2UsdRateJson = exchangeRate.getJSONObject(orderBizAir.getSearchCurrency() + "-" + usdCurrency);
        search2UsdRateJson.getBigDecimal("exChangeRate");

        //flightOrder 2 usd rate
        JSONObject flightOrder2UsdRateJson = exchangeRate.getJSONObject(orderBizAir.getOrderCurrency() + "-" + usdCurrency);
        BigDecimal flightOrder2UsdRate = flightOrder2UsdRateJson.getBigDecimal("exChangeRate");
        log.info("calculateExpectProfit orderNo:{},flightOrder2UsdRate:{}", orderNo, flightOrder2UsdRate.toPlainString());

        log.info("calculateExpectProfit 计算机票利润 orderNo:{} ,orderPrice:{},flightOrder2UsdRate:{}", orderNo, orderBizAir.getOrderPrice().toPlainString(),flightOrder2UsdRate);
        log.info("calculateExpectProfit 计算机票利润 orderNo:{} ,markupMeta:{},markupMetaRate:{},markupPayment:{},markupPaymentRate:{}", orderNo,markupMeta.toPlainString(),metaPolicyRate.getBigDecimal("exChangeRate").toPlainString(),markupPayment.toPlainString(),paymentPolicyRate.getBigDecimal("exChangeRate").toPlainString());
        // Cost is subtracted without conversion, so it is treated as USD. Example: 1000 EUR at
        // 1.08 gives 1080, minus cost 1000, minus 10 meta markup × 1.08 and 5 payment markup ×
        // 1.08, which leaves 63.80 USD.
        BigDecimal flightProfit = orderBizAir.getOrderPrice().multiply(flightOrder2UsdRate)//机票订单金额
                .subtract(orderBizAir.getCostPrice())//供应商价格
                .subtract(markupMeta.multiply(metaPolicyRate.getBigDecimal("exChangeRate")))//改签加价
                .subtract(markupPayment.multiply(paymentPolicyRate.getBigDecimal("exChangeRate")));//退改服务费

        //行李利润
        BigDecimal baggageOrderTotalPrice = BigDecimal.ZERO;
        BigDecimal baggageOrderSupplier = BigDecimal.ZERO;
        //行李订单
        List<BaggageOrder> baggageOrderList = baggageOrderMapper.selectList(new LambdaQueryWrapper<BaggageOrder>()
                .eq(BaggageOrder::getOrderNo, orderNo).eq(BaggageOrder::getIsAfterSale, 0).eq(BaggageOrder::getLogicalDelete, 0));
        if (CollectionUtils.isNotEmpty(baggageOrderList)) {
            for (BaggageOrder baggageOrder : baggageOrderList) {
                baggageOrderTotalPrice = baggageOrderTotalPrice.add(baggageOrder.getTotalPromotionPrice());//行李订单金额
            }
            // Supplier cost is read only when baggage sales exist. It is summed as USD without
            // conversion.
            List<MerchantBaggageOrder> merchantBaggageOrders = merchantBaggageOrderService.lambdaQuery()
                    .eq(MerchantBaggageOrder::getOrderNo, orderNo)
                    .eq(MerchantBaggageOrder::getLogicalDelete, 0).list();
            baggageOrderSupplier = merchantBaggageOrders.stream()
                    .map(MerchantBaggageOrder::getPurchasePrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add); //供应商价格
        }
        BigDecimal baggageOrderProfit = baggageOrderTotalPrice.multiply(flightOrder2UsdRate).subtract(baggageOrderSupplier);

        //值机利润
        BigDecimal csOrderTotalPrice = BigDecimal.ZERO;
        BigDecimal csOrderSupplierPrice = BigDecimal.ZERO;
        List<CheckinSeatOrder> checkinSeatOrderList = checkinSeatOrderService.lambdaQuery()
                .eq(CheckinSeatOrder::getOrderNo, orderNo)
                .eq(CheckinSeatOrder::getLogicalDelete, 0).list();
        if (CollectionUtils.isNotEmpty(checkinSeatOrderList)) {
            for (CheckinSeatOrder checkinSeatOrder : checkinSeatOrderList) {
                csOrderTotalPrice = csOrderTotalPrice.add(checkinSeatOrder.getTotalSalePrice());//值机订单金额
            }
            List<MerchantCheckinSeatOrder> merchantCheckinSeatOrders = merchantCheckinSeatOrderService.lambdaQuery()
                    .eq(MerchantCheckinSeatOrder::getOrderNo, orderNo)
                    .eq(MerchantCheckinSeatOrder::getLogicalDelete, 0).list();
            // The merchant sale price serves as the supplier cost for check-in seats.
            csOrderSupplierPrice = merchantCheckinSeatOrders.stream()
                    .map(MerchantCheckinSeatOrder::getSalePrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);//供应商价格
        }
        BigDecimal csOrderProfit = csOrderTotalPrice.multiply(flightOrder2UsdRate).subtract(csOrderSupplierPrice);

        //protection利润
        BigDecimal insuranceOrderTotalPrice = BigDecimal.ZERO;
        BigDecimal insuranceOrderSupplierPrice = BigDecimal.ZERO;
        List<InsuranceOrder> insuranceOrders = insuranceOrderService.lambdaQuery().eq(InsuranceOrder::getOrderNo, orderNo)
                .eq(InsuranceOrder::getLogicalDelete, 0).list();
        if (CollectionUtils.isNotEmpty(insuranceOrders)) {
            insuranceOrderTotalPrice = insuranceOrders.stream()
                    .map(InsuranceOrder::getTotalSalePrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add); //protection订单金额
            List<MerchantInsuranceOrder> merchantInsuranceOrders = merchantInsuranceOrderService.lambdaQuery()
                    .eq(MerchantInsuranceOrder::getOrderNo, orderNo).eq(MerchantInsuranceOrder::getLogicalDelete, 0).list();
            // Each merchant order converts its purchase price by its own currency's USD rate. A
            // missing rate is fetched and cached here, so later orders in the same currency reuse
            // it.
            for (MerchantInsuranceOrder merchantInsuranceOrder : merchantInsuranceOrders) {
                CurrencyExchangeRate merchantSupplierCurrency = exchangeRate.getObject(merchantInsuranceOrder.getCurrency() + "-" + usdCurrency, CurrencyExchangeRate.class);
                log.info("protection计算预期利润汇率 orderNo:{}, merchantInsuranceOrder.id:{},currency:{},rateJson:{}", orderNo, merchantInsuranceOrder.getId(), merchantInsuranceOrder.getCurrency() + "-" + usdCurrency, JSON.toJSONString(merchantSupplierCurrency));
                if (merchantSupplierCurrency == null){
                    merchantSupplierCurrency = exchangeRateClient.getExchangeRate(merchantInsuranceOrder.getCurrency(), usdCurrency);
                    exchangeRate.put(merchantInsuranceOrder.getCurrency() + "-" + usdCurrency, merchantSupplierCurrency);
                    log.info("protection计算预期利润汇率没有，插入逆向汇率 orderNo:{}, merchantInsuranceOrder.id:{},currency:{},rateJson:{}", orderNo, merchantInsuranceOrder.getId(), merchantInsuranceOrder.getCurrency() + "-" + usdCurrency, JSON.toJSONString(merchantSupplierCurrency));
                }
                BigDecimal merchantSupplierRate = merchantSupplierCurrency.getExChangeRate();
                insuranceOrderSupplierPrice = insuranceOrderSupplierPrice.add(merchantInsuranceOrder.getPurchasePrice().multiply(merchantSupplierRate));
            }
        }
        BigDecimal protectionProfit = insuranceOrderTotalPrice.multiply(flightOrder2UsdRate).subtract(insuranceOrderSupplierPrice);

        //Bundle利润
        BigDecimal bundleOrderTotalPrice = BigDecimal.ZERO;
        // This total is fixed at zero, so bundle always adds nothing.
        BigDecimal bundleProfit = bundleOrderTotalPrice.multiply(flightOrder2UsdRate);

        //Extra利润
        BigDecimal extraOrderTotalPrice = BigDecimal.ZERO;
        BigDecimal extraOrderSupplierPrice = BigDecimal.ZERO;
        List<ExtraOrder> extraOrders = extraOrderService.lambdaQuery().eq(ExtraOrder::getOrderNo, orderNo)
                .eq(ExtraOrder::getLogicalDelete, 0).list();
        if (CollectionUtils.isNotEmpty(extraOrders)) {
            extraOrderTotalPrice = extraOrders.stream()
                    .map(ExtraOrder::getTotalSalePrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            List<MerchantExtraOrder> merchantExtraOrders = merchantExtraOrderService.lambdaQuery()
                    .eq(MerchantExtraOrder::getOrderNo, orderNo)
                    .eq(MerchantExtraOrder::getLogicalDelete, 0).list();
            for (MerchantExtraOrder merchantExtraOrder : merchantExtraOrders) {
                // Unlike protection, there is no fallback here: the currency's "-USD" rate must
                // already be present.
                JSONObject merchantSupplierCurrency = exchangeRate.getJSONObject(merchantExtraOrder.getCurrency() + "-" + usdCurrency);
                BigDecimal merchantSupplierRate = merchantSupplierCurrency.getBigDecimal("exChangeRate");
                extraOrderSupplierPrice = extraOrderSupplierPrice.add(merchantExtraOrder.getPurchasePrice().multiply(merchantSupplierRate));
            }
        }

        BigDecimal extraProfit = extraOrderTotalPrice.multiply(flightOrder2UsdRate).subtract(extraOrderSupplierPrice);

        // This USD-to-order-currency rate turns USD amounts back into the order currency. If
        // absent, it is fetched, and any exception from that lookup propagates uncaught.
        CurrencyExchangeRate usd2OrderCurrency = exchangeRate.getObject(usdCurrency + "-" + orderBizAir.getOrderCurrency(), CurrencyExchangeRate.class);
        if (usd2OrderCurrency == null) {
            usd2OrderCurrency = exchangeRateClient.getExchangeRate(usdCurrency, orderBizAir.getOrderCurrency());
            exchangeRate.put(usdCurrency + "-" + orderBizAir.getOrderCurrency(), usd2OrderCurrency);
            log.info("calculateExpectProfit 插入逆向汇率 orderNo:{}, rate: {} ", orderNo, usdCurrency + "-" + orderBizAir.getOrderCurrency());
        }

        //供应商价格与成本价不一致时计算变价
        BigDecimal flightOrderChangePrice = BigDecimal.ZERO;
        BigDecimal flightCostChangePrice = BigDecimal.ZERO;
        List<OrderBizAirSupplier> orderBizAirSuppliers = iOrderBizAirSupplierService.lambdaQuery()
                .eq(OrderBizAirSupplier::getBizNo, orderBizAir.getBizNo()).list();
        // Null supplier prices are skipped. The sum is compared directly with the USD cost.
        BigDecimal supplierPrice = orderBizAirSuppliers.stream()
                .map(OrderBizAirSupplier::getOrderPrice)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Any difference is recorded as an absolute value. Only a supplier price above cost raises
        // cost and order price. Example: cost 500, suppliers 520, USD-order rate 0.92 gives a cost
        // change of 20 and an order change of 18.40.
        if (supplierPrice.compareTo(orderBizAir.getCostPrice()) != 0) {
            orderBizAir.setCostSupplierDifferenceValue(supplierPrice.subtract(orderBizAir.getCostPrice()).abs());
            if (orderBizAir.getCostPrice().compareTo(supplierPrice) < 0) {
                flightCostChangePrice = supplierPrice.subtract(orderBizAir.getCostPrice());
                BigDecimal usd2Order = usd2OrderCurrency.getExChangeRate();
                flightOrderChangePrice = BigDecimalUtil.customRound(flightCostChangePrice.multiply(usd2Order), 2);
            }
            log.info("calculateExpectProfit 供应变价 orderNo:{},flightCostChangePrice:{},flightOrderChangePrice:{}", orderNo, flightCostChangePrice.toPlainString(), flightOrderChangePrice.toPlainString());
        }
        // Profit drops by the cost increase. A cheaper supplier leaves profit unchanged.
        flightProfit = flightProfit.add(flightCostChangePrice.negate());

        //1. 计算总预期利润
        BigDecimal profit = flightProfit //机票利润
                .add(baggageOrderProfit) //行李利润
                .add(csOrderProfit) //值机利润
                .add(protectionProfit) //protection利润
                .add(bundleProfit) //bundle利润
                .add(extraProfit);//extra利润
        log.info("calculateExpectProfit 计算利润结果 orderNo:{} ,profit:{},flightProfit:{},flightCostChangePrice:{},baggageOrderProfit:{} ,csOrderProfit:{},protectionProfit:{},bundleProfit:{},extraProfit:{}",orderNo,profit.toPlainString(),flightProfit.toPlainString(),flightCostChangePrice.toPlainString(),baggageOrderProfit.toPlainString(),csOrderProfit.toPlainString(),protectionProfit.toPlainString(),bundleProfit.toPlainString(),extraProfit.toPlainString());
        // A profit at or above profitLowestLimit (default -40, in USD) needs no repricing.
        if (profit.compareTo(new BigDecimal(profitLowestLimit)) >= 0) {
            log.info("calculateExpectProfit 无需调价 orderNo:{},当前预期利润为:{}", orderNo, profit.toPlainString());
            return ReservationResult.error();
        }
        //预期利润关注 2.预计上调USD金额
        BigDecimal markupPriceChangeUSD = BigDecimalUtil.customRound(profit.abs().subtract(new BigDecimal(profitLowestLimit).abs()), 2);
        //金额上调限制
        if (markupPriceChangeUSD.compareTo(new BigDecimal(profitMarkUpLimit)) <= 0) {
            log.info("calculateExpectProfit 上调金额小于设定值 无需调价 orderNo:{},当前预期利润为:{},预计上调金额:{}",
                    orderNo, profit.toPlainString(), markupPriceChangeUSD.toPlainString());
            return ReservationResult.error();
        }
        //计算汇率后调价
        BigDecimal markupPriceChangeOrder =
                BigDecimalUtil.customRound(markupPriceChangeUSD.multiply(usd2OrderCurrency.getExChangeRate()), 2);//预计上调本币金额
        // The split is by ticket row count, rounded half-up, so zero rows throws
        // ArithmeticException. Example: 10 / 3 = 3.33, and 3 × 3.33 is 9.99, not 10.
        BigDecimal personPriceChangeUsd = BigDecimalUtil.customRound(markupPriceChangeUSD.divide(new BigDecimal(orderTicketPrices.size()), 2, RoundingMode.HALF_UP), 2);//人均上调-USD
        // Each person's share is converted separately from the total, so n × personPriceChange may
        // not equal markupPriceChangeOrder.
        BigDecimal personPriceChange = BigDecimalUtil.customRound(personPriceChangeUsd.multiply(usd2OrderCurrency.getExChangeRate()), 2);//转换到订单币种-结果
        log.info("calculateExpectProfit 人均调价 orderNo:{} ,{}", orderNo, personPriceChange.toPlainString());
        //4. 乘客价格更新
        orderTicketPrices.forEach(ticketPrice -> {
            ticketPrice.setMarkupPriceChange(personPriceChange)
                    .setMarkupPriceChangeCurrency(ticketPrice.getOrderCurrency());
            // The markup goes onto the rounded base price. Tax stays unchanged.
            ticketPrice.setOrderPrice(ticketPrice.getOrderPrice().add(personPriceChange));
        });
        //5. 保存乘客机票价格
        iOrderTicketPriceService.updateBatchById(orderTicketPrices);
        //6. 保存OrderBizAir
        BigDecimal orderPrice = orderBizAir.getOrderPrice().add(markupPriceChangeOrder).add(flightOrderChangePrice);
        BigDecimal costPrice = orderBizAir.getCostPrice().add(flightCostChangePrice);
        // expectProfit holds only the flight profit after the supplier change and before the
        // markup. Ancillary profit is not included.
        orderBizAir.setExpectProfit(flightProfit).setExpectProfitCurrency(usdCurrency)
                .setMarkupPriceChange(markupPriceChangeOrder)
                .setMarkupPriceChangeCurrency(orderBizAir.getOrderCurrency())
                .setOrderPrice(orderPrice)
                .setCostPrice(costPrice);
        /*
         * priceSpecialRules 保存markup Price Change结果
         * {"markupPriceChange":[{"addPrice":0,"passengerType":"ADT","currency":"USD"},{},{}]}
         */
        String priceSpecialRulesStr = orderBizAir.getPriceSpecialRules();
        // The stored rules must parse to a JSON object. Any existing markupPriceChange entry is
        // replaced.
        JSONObject priceSpecialRules = JSON.parseObject(priceSpecialRulesStr);
        JSONArray markupPriceChange = new JSONArray();
        // All three types get the same per-person amount, whether or not the order has such
        // passengers.
        JSONObject adtMarkupPriceChange = new JSONObject();
        JSONObject chdMarkupPriceChange = new JSONObject();
        JSONObject infMarkupPriceChange = new JSONObject();
        markupPriceChange.add(adtMarkupPriceChange);
        markupPriceChange.add(chdMarkupPriceChange);
        markupPriceChange.add(infMarkupPriceChange);
        adtMarkupPriceChange.put("addPrice", personPriceChange);
        adtMarkupPriceChange.put("passengerType", "ADT");
        adtMarkupPriceChange.put("currency", orderBizAir.getOrderCurrency());
        chdMarkupPriceChange.put("addPrice", personPriceChange);
        chdMarkupPriceChange.put("passengerType", "CHD");
        chdMarkupPriceChange.put("currency", orderBizAir.getOrderCurrency());
        infMarkupPriceChange.put("addPrice", personPriceChange);
        infMarkupPriceChange.put("passengerType", "INF");
        infMarkupPriceChange.put("currency", orderBizAir.getOrderCurrency());
        priceSpecialRules.put("markupPriceChange", markupPriceChange);
        orderBizAir.setPriceSpecialRules(priceSpecialRules.toJSONString());
        // Ticket prices were saved before this update, as separate calls.
        iOrderBizAirService.updateById(orderBizAir);


        OrderProfitChange orderProfitChange = new OrderProfitChange();
        orderProfitChange.setMarkupPriceChangeCurrency(orderBizAir.getOrderCurrency())
                .setMarkupPriceChange(markupPriceChangeOrder)
                .setMarkupPriceChangePerson(personPriceChange);
        log.info("calculateExpectProfit 计算汇率后调价结果 orderNo:{}, markupPriceChangeUSD:{},markupPriceChangeOrder:{},personPriceChangeUsd:{},personPriceChange:{},orderCurrency:{}", orderNo, markupPriceChangeUSD.toPlainString(), markupPriceChangeOrder.toPlainString(), personPriceChangeUsd.toPlainString(), personPriceChange.toPlainString(), orderBizAir.getOrderCurrency());

        return ReservationResult.success(orderProfitChange);
    }

}
