package com.pribedor.flight.reservation.domain.reservation.impl;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.mq.producer.MQProducer;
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
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.service.api.CcapService;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.infra.service.api.PolicyChangeService;
import com.pribedor.provider.aggregator.service.FlightOrderService;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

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

}
