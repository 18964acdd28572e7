/*
 * Issues insurance policies for a paid flight order through a remote insurance service and records
 * the outcome. purchase loads the paid, non-deleted items of the provider's insurance orders for
 * the order; when the order has exactly two BRB insurance orders, it drops the items of the
 * non-bundled one. It then gathers passengers, contact details, the first flight and that flight's
 * segments. buildPolicyRequests groups the items by insurance type, and the insured, travel and
 * flight-information builders turn each group into one policy request. A 200 response marks the
 * order issued with policy numbers per product code and zeroes the prices of the skipped BRB
 * order; any other result marks issuance failed and sends an alert.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.github.yulichang.wrapper.MPJLambdaWrapper;
import com.google.common.collect.Lists;
import com.pribedor.ancillary.model.dto.common.ContactInformation;
import com.pribedor.ancillary.model.dto.common.FlightInformation;
import com.pribedor.ancillary.model.dto.common.FlightInformations;
import com.pribedor.ancillary.model.dto.common.Insured;
import com.pribedor.ancillary.model.dto.common.TravelInformation;
import com.pribedor.ancillary.model.dto.policy_issue.req.HepStarPolicyIssueRequest;
import com.pribedor.ancillary.model.dto.policy_issue.req.PolicyRequest;
import com.pribedor.ancillary.model.dto.policy_issue.req.PolicyRequests;
import com.pribedor.ancillary.model.dto.policy_issue.req.RequestParameters;
import com.pribedor.ancillary.model.dto.policy_issue.res.HepStarPolicyIssueResponse;
import com.pribedor.ancillary.model.dto.policy_issue.res.Policy;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.TicketReservationDomain;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.basic.Contact;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.service.api.CurrencyConverter;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class InsuranceService {

	private static final Logger log = LoggerFactory.getLogger(InsuranceService.class);
	/**
	 * Both SimpleDateFormat fields are shared by all calls, so parseDateStr clones them before
	 * each use because SimpleDateFormat keeps mutable parsing state. inputFormat reads year,
	 * month, day, hour and minute with no separators.
	 */
	private static final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmm");
	private static final SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * fmt and dayfmt use the same date-only pattern: fmt formats segment departure and arrival
	 * times, and dayfmt formats passenger birthdays.
	 */
	private static final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter dayfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Target currency of the exchange rate fetched once per insurance-type group in
	 * buildPurchaseRequestInsureds.
	 */
	private static final String DefaultCurrency = "USD";
	private static final String DEFAULTLOCALE = "en_US";
	/**
	 * Age type codes checked in retrievePassengerTravelItemValue; purchase assigns the same values
	 * for ADT, CHD and INF passengers.
	 */
	private static final Long ADULT = 0L;
	private static final Long CHILD = 1L;
	private static final Long INFANT = 2L;
	private static final DateTimeFormatter ISSUED_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Product type that marks an insurance order as BRB for the two-order bundle check in
	 * purchase.
	 */
	private static final String HEPSTAR_BRB = "BRB";
	/**
	 * check = false stops application startup from failing when no provider of the remote service
	 * is available yet.
	 */
	@DubboReference(check = false, version = "1.0.0")
	private CurrencyConverter currencyConverter;


	@DubboReference(check = false, version = "1.0.0")
	private com.pribedor.ancillary.service.InsuranceService insuranceService;
	@DubboReference(check = false, version = "1.0.0")
	private DingDingService dingDingService;


	@Autowired
	private InsuranceDomainRepository insuranceDomainRepository;
	@Autowired
	private IOrderBizAirService iOrderBizAirService;
	@Autowired
	private IOrderSegmentService iOrderSegmentService;
	@Autowired
	private IOrderContactService iOrderContactService;
	@Autowired
	private IOrderFlightService iOrderFlightService;
	@Autowired
	private IOrderPassengerService iOrderPassengerService;
	@Autowired
	private InsuranceOrderMapper insuranceOrderMapper;
	@Autowired
	private InsuranceOrderItemMapper insuranceOrderItemMapper;
	@Autowired
	private TicketReservationDomain ticketReservationDomain;
	@Autowired
	private IInsuranceOrderService insuranceOrderService;
	@Autowired
	private IInsuranceOrderItemService insuranceOrderItemService;
	@Autowired
	private IMerchantInsuranceOrderService merchantInsuranceOrderService;
	@Autowired
	private IMerchantInsuranceItemService merchantInsuranceItemService;


	/**
	 * Returns null when the order has no paid, non-deleted items from the provider; otherwise it
	 * returns the provider response, which may itself be null. The order must have a biz-air
	 * record and a reservation detail, because both are read with get(0). Exceptions from lookups
	 * or the remote call propagate to the caller.
	 */
	public HepStarPolicyIssueResponse purchase(String orderNo) throws Exception {
		// The inner join keeps only items whose insurance order belongs to the provider and is in
		// the payment-success state.
		List<InsuranceOrderItem> orderItems = insuranceOrderItemMapper.selectJoinList(InsuranceOrderItem.class,
				new MPJLambdaWrapper<InsuranceOrderItem>()
						.selectAll(InsuranceOrderItem.class)
						.innerJoin(InsuranceOrder.class, InsuranceOrder::getInsuranceOrderNo,
								InsuranceOrderItem::getInsuranceOrderNo)
						.eq(InsuranceOrderItem::getOrderNo, orderNo)
						.eq(InsuranceOrder::getProductProvider,InsuranceProviderEnum.Hepstar.getType())
						.eq(InsuranceOrder::getStatus, OrderStatusEnum.PAYMENT_SUCCESS.getProductOrderCode())
						.eq(InsuranceOrderItem::getLogicalDelete, 0));
		if (CollectionUtils.isEmpty(orderItems)) {
			return null;
		}
		// These values are set only in the two-BRB case; inFunnelOrderNo keeps the non-bundled
		// order number so its prices can be zeroed after a successful issue.
		boolean bundleExistInFunnelBrb = false;
		String inFunnelOrderNo = "";
		//查询insurance_order表，如果有两条insurance_order_no，类型是BRB，取出一条is_ancillary_bundle=1的进行投保
		List<InsuranceOrder> insuranceOrderList = insuranceOrderService.list(new LambdaQueryWrapper<InsuranceOrder>()
				.eq(InsuranceOrder::getOrderNo, orderNo)
				.eq(InsuranceOrder::getLogicalDelete, 0));

		List<InsuranceOrder> insuranceBrbOrders = insuranceOrderList.stream()
				.filter(insuranceOrder -> StrUtil.equals(HEPSTAR_BRB, insuranceOrder.getProductType()))
				.collect(Collectors.toList());
		// The removal happens only with exactly two BRB orders; with one or three, every item
		// stays in the request. At least one of the two must have is-ancillary-bundle 0, or the
		// get(0) below throws.
		if (CollectionUtil.isNotEmpty(insuranceBrbOrders) && insuranceBrbOrders.size() == 2) {
			log.info("bundleExistInFunnelInsuranceBRB, OrderNo:{}", orderNo);
			List<InsuranceOrder> inFunnelBrbOrders = insuranceBrbOrders.stream()
					.filter(insuranceBrrOrder -> insuranceBrrOrder.getIsAncillaryBundle() == 0)
					.collect(Collectors.toList());
			bundleExistInFunnelBrb = true;
			inFunnelOrderNo = inFunnelBrbOrders.get(0).getInsuranceOrderNo();
			// Example: BRB orders A (bundle 1) and B (bundle 0) leave only A's items in
			// orderItems, so only the bundled order is sent to the provider.
			insuranceBrbOrders.stream()
					.filter(insuranceOrder -> insuranceOrder.getIsAncillaryBundle()==0)
					.findFirst()
					.ifPresent(inFunnelOrder ->
							orderItems.removeIf(item ->
									StrUtil.equals(inFunnelOrder.getInsuranceOrderNo(), item.getInsuranceOrderNo())
							)
					);
			log.info("bundleExistInFunnelInsuranceOrderNo:{}, orderItems after processing: {}", inFunnelOrderNo, JSON.toJSONString(orderItems));
		}

		// Passengers are looked up only from the remaining items, so a passenger whose only item
		// was removed is not insured.
		Set<String> passengerNos = orderItems.stream().map(InsuranceOrderItem::getPassengerNo)
				.collect(Collectors.toSet());

		List<OrderBizAir> bizAirs = iOrderBizAirService.getOrderBizAirByOrderNo(orderNo, null);
		// Only the first biz-air record supplies the brand and biz number; an empty list throws.
		OrderBizAir orderBizAir = bizAirs.get(0);

		List<OrderPassenger> passengerList = iOrderPassengerService.list(new LambdaQueryWrapper<OrderPassenger>()
				.in(OrderPassenger::getPassengerId, passengerNos));
		// Copies each entity into the request model and maps ADT, CHD and INF to age types 0, 1
		// and 2; any other passenger type leaves the age type unset.
		List<Passenger> passengers = passengerList.stream().map(p -> {
			Passenger passenger = new Passenger();
			BeanUtils.copyProperties(p, passenger);
			passenger.setBirthday(ObjectUtils.isEmpty(p.getBirthday()) ? null : p.getBirthday().format(dayfmt));
			passenger.setNationality(p.getCountryCode());
			passenger.setCardNum(p.getCardNo());
			passenger.setGender(p.getPassengerGender());
			if ("ADT".equals(p.getPassengerType())) {
				passenger.setAgeType(0L);
			} else if ("CHD".equals(p.getPassengerType())) {
				passenger.setAgeType(1L);
			} else if ("INF".equals(p.getPassengerType())) {
				passenger.setAgeType(2L);
			}
			return passenger;
		}).collect(Collectors.toList());
		// Collectors.toMap throws IllegalStateException if two loaded passengers share a passenger
		// id.
		Map<String, Passenger> passengerMap = passengers.stream().collect(Collectors.toMap(Passenger::getPassengerId, p -> p));

		OrderContact contact = iOrderContactService.getByBizNo(orderBizAir.getBizNo());
		Contact contact1 = new Contact();
		BeanUtils.copyProperties(contact, contact1);
		// The reservation detail supplies the flight currency, departure and arrival times,
		// departure city and per-age price information.
		ReservationResult<List<PackageTicketOrder>> detail = ticketReservationDomain.getDetail(orderNo, null);
		List<PackageTicketOrder> orders = detail.getBusinessObject();
		// 多条航班先不处理
		PackageTicketOrder order = orders.get(0);
		// The first flight's id selects the segments that fill the travel and flight information
		// of every policy request.
		Flight flight = order.getJourney().getFlights().get(0);
		List<OrderSegment> orderSegments = iOrderSegmentService.getSegmentsByFlightId(flight.getFlightId());
		// Each call generates a fresh random UUID, so a retried purchase sends a different request
		// id.
		HepStarPolicyIssueRequest hepStarPolicyIssueRequest =
				HepStarPolicyIssueRequest.newInstance(orderNo,
						orderBizAir.getBrand(),
						DEFAULTLOCALE,
						flight.getCurrency(),
						UUID.randomUUID().toString(),
						RequestParameters.newInstance(buildPolicyRequests(orderNo, orderItems
								, flight, passengerMap, contact1, orderSegments)));
		log.info("Insurance Hepstar purchase request is {}", JSON.toJSONString(hepStarPolicyIssueRequest));
		HepStarPolicyIssueResponse response = insuranceService.purchase(hepStarPolicyIssueRequest);
		log.info("Insurance Hepstar purchase response is {}", JSON.toJSONString(response));
		// Only status 200 counts as success; a null response or any other status takes the failure
		// branch.
		if (response != null && response.getStatus() == 200) {
			String providerOrderNo = response.getResponseParameters().getPoliciesInformation().getMasterPolicy();
			String issuedTime = LocalDateTime.now().format(ISSUED_FORMATTER);
			List<Policy> policyList = response.getResponseParameters().getPolicies().getPolicy();
			// If two policies carry the same product code, the later one's policy number wins.
			Map<String, String> productCode2PolicyNumberMap = new HashMap<>();
			policyList.forEach(policy ->{
				productCode2PolicyNumberMap.put(policy.getPolicyInformation().getProductCode(),
						policy.getPolicyInformation().getPolicyNumber());
			});
			//修改保险单的状态，修改为已出单
			insuranceDomainRepository.alterInsuranceOrder(orderItems.get(0).getOrderNo(),
					orderItems.get(0).getInsuranceOrderNo(), OrderStatusEnum.ISSUED, providerOrderNo, issuedTime,productCode2PolicyNumberMap,InsuranceProviderEnum.Hepstar.getType());
			// The non-bundled BRB order was left out of the request, so its item cost is set to
			// 0.00 and its markup to the full sale price. For example, sale 12.50 gives cost 0.00
			// and markup 12.50; its merchant order and items also get zero purchase, markup and
			// to-price.
			if (bundleExistInFunnelBrb) {
				log.info("orderNo: {} this order includes two BRBs, inFunnelInsuranceOrderNo: {}",orderNo, inFunnelOrderNo);
				List<InsuranceOrderItem> inFunnelInsuranceOrderItemList = insuranceOrderItemService.list(new LambdaQueryWrapper<InsuranceOrderItem>()
						.eq(InsuranceOrderItem::getOrderNo, orderNo)
						.eq(InsuranceOrderItem::getInsuranceOrderNo, inFunnelOrderNo)
						.eq(InsuranceOrderItem::getLogicalDelete, 0));
				//使用循环将商户成本价 保险成本价设置为0
				inFunnelInsuranceOrderItemList.forEach(noBundleInsuranceOrderItem -> {
					// Each item is updated by id, so one UPDATE runs for each item of the skipped
					// order.
					insuranceOrderItemService.update(new LambdaUpdateWrapper<InsuranceOrderItem>()
							.set(InsuranceOrderItem::getCostPrice, BigDecimalUtil.customRound(new BigDecimal("0"),2))
									.set(InsuranceOrderItem::getMarkUpPrice, noBundleInsuranceOrderItem.getSalePrice())
							.eq(InsuranceOrderItem::getId, noBundleInsuranceOrderItem.getId())
					);
				});
				// The merchant order is matched by insurance order number, so every non-deleted
				// merchant order with that number is zeroed.
				merchantInsuranceOrderService.update(new LambdaUpdateWrapper<MerchantInsuranceOrder>()
						.set(MerchantInsuranceOrder::getPurchasePrice,BigDecimalUtil.customRound(new BigDecimal("0"),2))
						.eq(MerchantInsuranceOrder::getInsuranceOrderNo, inFunnelOrderNo)
						.eq(MerchantInsuranceOrder::getLogicalDelete,0)
						);
				// Merchant items are keyed by merchant insurance order number, which here is
				// compared with the skipped insurance order number.
				List<MerchantInsuranceItem> merchantInFunnelInsuranceItemList = merchantInsuranceItemService.list(new LambdaQueryWrapper<MerchantInsuranceItem>()
						.eq(MerchantInsuranceItem::getMerchantInsuranceOrderNo,inFunnelOrderNo)
						.eq(MerchantInsuranceItem::getLogicalDelete,0));
				merchantInFunnelInsuranceItemList.forEach(merchantInFunnelInsuranceItem -> {
					merchantInsuranceItemService.update(new LambdaUpdateWrapper<MerchantInsuranceItem>()
							.set(MerchantInsuranceItem::getPurchasePrice,BigDecimalUtil.customRound(new BigDecimal("0"),2))
							.set(MerchantInsuranceItem::getMarkUpPrice,BigDecimalUtil.customRound(new BigDecimal("0"),2))
							.set(MerchantInsuranceItem::getToPrice,BigDecimalUtil.customRound(new BigDecimal("0"),2))
							.eq(MerchantInsuranceItem::getId, merchantInFunnelInsuranceItem.getId())
					);
				});
				log.info("orderNo: {} this order includes two BRBs, inFunnelInsuranceOrderNo: {} deal with success",orderNo, inFunnelOrderNo);

			}
		} else {
			//修改保险单的状态，出单失败
			insuranceDomainRepository.alterInsuranceOrder(orderItems.get(0).getOrderNo(),
					orderItems.get(0).getInsuranceOrderNo(), OrderStatusEnum.ISSUANCE_FAILURE, null , null ,null,InsuranceProviderEnum.Hepstar.getType());
			// 告警
			boolean b = dingDingService.sendMessage(RobotType.EMAIL, "Insurance contract creation failure for User Order: "
					+ orderNo + " , merchantInsuranceOrderNo: "
					+ orderItems.get(0).getInsuranceOrderNo() + " , Exception: " + JSON.toJSONString(response));
			// The alert result is only logged; the failure branch does not throw, so the caller
			// still receives the failed or null response.
			log.error("orderNo :{}, Insurance contract creation failure：{} 钉钉报警发送：{}", orderNo, JSON.toJSONString(response), b);
		}
		// Both branches return the same response object, so callers must check its status
		// themselves.
		return response;
	}

	/**
	 * Each insurance type becomes one policy request unless none of its passengers were found. The
	 * product total is the sum of the insureds' display prices, and the booking value is the sum
	 * of their travel item values.
	 */
	private PolicyRequests buildPolicyRequests(String orderNo, List<InsuranceOrderItem> orderItems,
	                                           Flight flight, Map<String, Passenger> passengerMap,
	                                           Contact contact, List<OrderSegment> orderSegments) {
		// groupingBy builds a HashMap, so the order of policy requests does not follow the order
		// of the items.
		Map<String, List<InsuranceOrderItem>> insuranceOrdersMap = orderItems.stream().collect(Collectors.groupingBy
				(p -> p.getInsuranceType()));
		List<PolicyRequest> policyRequests = new ArrayList<>();
		insuranceOrdersMap.entrySet().forEach(i -> {
			List<Insured> insureds = buildPurchaseRequestInsureds(i, passengerMap, flight);
			if (!CollectionUtils.isEmpty(insureds)) {
				PolicyRequest policyRequest = PolicyRequest.newInstance(UUID.randomUUID().toString(),
						i.getKey(),
						flight.getCurrency(),
						calProductTotalPrice(insureds),
						insureds,
						ContactInformation.newInstance(contact.getEmail()),
						buildTravelInformation(orderNo, flight, calTotalTicketPrice(insureds).toString(), orderSegments));

				policyRequests.add(policyRequest);
			}
		});
		return PolicyRequests.newInstance(policyRequests);
	}

	/**
	 * Insured ids are 1-based positions in the group, and passengers that are not found are
	 * skipped without renumbering. For example, three items with the second passenger missing give
	 * ids "1" and "3".
	 */
	private List<Insured> buildPurchaseRequestInsureds(Map.Entry<String, List<InsuranceOrderItem>> entry, Map<String,
			Passenger> passengerMap, Flight flight) {
		List<Insured> insureds = Lists.newArrayList();
		// The rate is fetched once per group, but the conversion flag passed below is false, so
		// travel item values stay in the flight currency.
		CurrencyExchangeRate currencyExchangeRate = currencyConverter.getExchangeRate(flight.getCurrency(), DefaultCurrency).getBusinessObject();
		BigDecimal convertRate = currencyExchangeRate.getExChangeRate();
		for (int i = 0; i < entry.getValue().size(); i++) {
			InsuranceOrderItem item = entry.getValue().get(i);
			Passenger passenger = passengerMap.get(item.getPassengerNo());
			if (!ObjectUtils.isEmpty(passenger)) {
				insureds.add(Insured.newInstanceForIssue(String.valueOf(i + 1),
						passenger.getFirstName(),
						passenger.getLastName(),
						passenger.getCardNum(),
						passenger.getBirthday(),
						resolveLocale(passenger.getNationality()),
						resolveGender(passenger.getGender()),
						retrievePassengerTravelItemValue(Long.valueOf(passenger.getAgeType()), flight, false, convertRate),
						flight.getCurrency(),
						item.getSalePrice().toString()));
			}
		}
		return insureds;
	}

	/**
	 * Travel dates come from the flight's times, reformatted to dates only, and the destination
	 * country comes from the last segment. An empty segment list makes get(size - 1) throw.
	 */
	private TravelInformation buildTravelInformation(String orderNo, Flight flight, String totalBookingValue, List<OrderSegment> segments) {
		FlightInformations flightInformations = buildFlightInformation(orderNo, segments);
		OrderSegment lastSegment = segments.get(segments.size() - 1);
		String country = lastSegment.getArrCountryCode();
		return TravelInformation.newInstance(parseDateStr(flight.getDepTime()), parseDateStr(flight.getArrTime()), flight.getDepCityCode(), country, totalBookingValue, flightInformations);
	}

	private FlightInformations buildFlightInformation(String orderNumber, List<OrderSegment> segments) {
		List<FlightInformation> flightInformation = Lists.newArrayList();
		flightInformation.addAll(retrieveFlightInformationList(orderNumber, segments));
		return FlightInformations.newInstance(flightInformation);
	}

	/**
	 * Segments are numbered from 1 in list order; departure and arrival are formatted as dates
	 * only, so their times of day are dropped.
	 */
	private List<FlightInformation> retrieveFlightInformationList(String orderNo, List<OrderSegment> segments) {
		List<FlightInformation> flightInformation = Lists.newArrayList();
		for (int i = 0; i < segments.size(); i++) {
			OrderSegment segment = segments.get(i);
			String originCity = segment.getDepCityCode();
			String destinationCity = segment.getArrCityCode();
			String country = segment.getArrCountryCode();
			flightInformation.add(FlightInformation.newInstance(String.valueOf(i + 1),
					segment.getCarrier(),
					orderNo,
					segment.getFlightNo(),
					fmt.format(segment.getDepDateTime()),
					fmt.format(segment.getArrDateTime()),
					originCity,
					destinationCity,
					country));
		}
		return flightInformation;
	}

	/**
	 * Reformats a value such as yyyyMMddHHmm into yyyy-MM-dd; input that cannot be parsed yields
	 * null instead of an exception.
	 */
	private String parseDateStr(String dataStr) {
		try {
			Date date = ((SimpleDateFormat) inputFormat.clone()).parse(dataStr);
			return ((SimpleDateFormat) outputFormat.clone()).format(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Matching is case-insensitive; blank or unrecognized values default to male.
	 */
	private String resolveGender(String gender) {
		if (StringUtils.isBlank(gender)) {
			return "male";
		}
		gender = gender.toUpperCase();
		switch (gender) {
			case "MALE":
				return "male";
			case "FEMALE":
				return "female";
			default:
				return "male";
		}
	}

	/**
	 * Called with the passenger's nationality value; only en, ko, ar, es and cn, in any case, map
	 * to a specific locale, and everything else, including null, becomes en_US.
	 */
	private String resolveLocale(String locale) {
		if ("en".equalsIgnoreCase(locale)) {
			return "en_US";
		} else if ("ko".equalsIgnoreCase(locale)) {
			return "ko_KR";
		} else if ("ar".equalsIgnoreCase(locale)) {
			return "ar_AE";
		} else if ("es".equalsIgnoreCase(locale)) {
			return "es_ES";
		} else if ("cn".equalsIgnoreCase(locale)) {
			return "zh_CN";
		} else {
			return "en_US";
		}
	}

	/**
	 * Ticket value is price plus tax for the age type; for example, an adult price of 100.00 and
	 * tax of 23.45 give "123.45". An age type other than 0, 1 or 2 yields "0".
	 */
	private String retrievePassengerTravelItemValue(Long ageType, Flight flight, boolean needConvertCurrency, BigDecimal convertRate) {
		BigDecimal travelItemValue = BigDecimal.ZERO;
		if (ageType.equals(ADULT)) {
			travelItemValue = convertTravelItemValue(flight.getAdultPriceInfo().getOrderPrice()
					.add(flight.getAdultPriceInfo().getOrderTax()), needConvertCurrency, convertRate);
		} else if (ageType.equals(CHILD)) {
			travelItemValue = convertTravelItemValue(flight.getChildPriceInfo().getOrderPrice()
					.add(flight.getChildPriceInfo().getOrderTax()), needConvertCurrency, convertRate);
		} else if (ageType.equals(INFANT)) {
			travelItemValue = convertTravelItemValue(flight.getInfantPriceInfo().getOrderPrice()
					.add(flight.getInfantPriceInfo().getOrderTax()), needConvertCurrency, convertRate);
		}
		return travelItemValue.toString();
	}

	/**
	 * When conversion is requested, the result is rounded half-up to two places; for example,
	 * 123.45 × 1.1 = 135.795 becomes 135.80.
	 */
	private BigDecimal convertTravelItemValue(BigDecimal oriTotalPrice, boolean needConvertCurrency, BigDecimal convertRate) {
		if (!needConvertCurrency) {
			return oriTotalPrice;
		}
		return oriTotalPrice.multiply(convertRate).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Parses each insured's travel item value string back into a BigDecimal and sums them exactly,
	 * starting from zero.
	 */
	private BigDecimal calTotalTicketPrice(List<Insured> insureds) {
		return insureds.stream().map(Insured::getTravelInformation).map(TravelInformation::getTravelItemValue).map(BigDecimal::new).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Returns an empty string for no insureds, although buildPolicyRequests only calls this with a
	 * non-empty list.
	 */
	private String calProductTotalPrice(List<Insured> insureds) {
		if (CollectionUtils.isEmpty(insureds)) {
			return "";
		}
		// Sums the display prices as doubles, rounds half-up to two places, and prints the double;
		// for example, 12.5 and 7.25 give "19.75", and 10 and 5 give "15.0".
		return String.valueOf(BigDecimal.valueOf(insureds.stream().mapToDouble(insured -> Double.parseDouble(insured.getDisplayPrice().getValue())).sum()).setScale(2, RoundingMode.HALF_UP).doubleValue());
	}

	private List<InsuranceOrder> getList(String orderNo) {
		return insuranceOrderMapper.selectList(new LambdaQueryWrapper<>());
	}

	private List<InsuranceOrderItem> getItemList(String orderNo) {
		return insuranceOrderItemMapper.selectList(new LambdaQueryWrapper<>());
	}
}
