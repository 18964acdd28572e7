package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.gloryfares.framework.mq.GeneralMessage;
import com.gloryfares.framework.mq.MQSendResult;
import com.gloryfares.framework.mq.producer.MQProducer;
import com.pribedor.airytrip.enums.BlockSaleEventEnum;
import com.pribedor.airytrip.enums.OfferTypeEnum;
import com.pribedor.flight.reservation.domain.ancillary.AncillaryDomainRepository;
import com.pribedor.flight.reservation.domain.ancillary.ServiceDomainRepository;
import com.pribedor.flight.reservation.domain.producer.producer.CommonProducer;
import com.pribedor.flight.reservation.domain.producer.producer.EmailProducer;
import com.pribedor.flight.reservation.domain.producer.producer.SmsProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderRecordService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderRecord;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.entity.OrderTicket;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.entity.OrderTicketPriceSupplier;
import com.pribedor.flight.reservation.model.basic.Contact;
import com.pribedor.flight.reservation.model.basic.Passenger;
import com.pribedor.flight.reservation.model.enums.CardTypeEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.SubmitReq;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.manager.model.data.PriceChangeConstants;
import com.pribedor.manager.model.policy.dynamicblocksale.BlockSaleRequest;
import com.pribedor.notification.model.OrderStatusTemplateRequest;
import com.pribedor.notification.model.SmsSendTemplateRequest;
import com.pribedor.notification.model.enums.SiteType;
import com.pribedor.notification.model.enums.SmsSiteType;
import com.pribedor.notification.model.enums.SmsType;
import com.pribedor.provider.aggregator.model.ProviderResult;
import com.pribedor.provider.aggregator.model.dto.PlatformInfo;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderRequest;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.OrderResult;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.Routing;
import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import com.pribedor.quotation.model.offer.OfferDetail;
import com.pribedor.quotation.model.offer.OfferSegmentSupplier;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Books orders with flight suppliers and keeps the order, supplier, ticket and price tables in
 * step with the booking result.
 */
@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

    private static final Logger log = LoggerFactory.getLogger(OrderBookingServiceImpl.class);

    protected final CommonLogger logger = CommonLoggerFactory.getLogger(this.getClass());

    @Autowired
    private IOrderBizAirService iOrderBizAirService;
    @Autowired
    private IOrderContactService iOrderContactService;
    @Autowired
    private IOrderFlightService iOrderFlightService;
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
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;


    @Autowired
    private CommonProducer<String> commonProducer;

    @Resource
    private ServiceDomainRepository serviceDomainRepository;

    @Autowired
    private MQProducer mqProducer;

    @Autowired
    private AncillaryDomainRepository ancillaryDomainRepository;

    @Autowired
    private EmailProducer emailProducer;

    @Autowired
    private SmsProducer smsProducer;

    /**
     * 订单记录日志
     */
    @Autowired
    private IOrderRecordService orderRecordService;

    /**
     * 待支付 订单支付时间限制 单位：s
     */
    @Value("${reservation.toPayTimeLimit:1500}")
    private long toPayTimeLimit;

    @Autowired
    private IOrderTicketPriceSupplierService iOrderTicketPriceSupplierService;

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
            // updateStatus records the failure, and rethrowing lets @Transactional(rollbackFor =
            // Exception.class) roll back the writes made in this call.
            logger.error("Failed to submit:", e);
            updateStatus(submitReq.getOrderNo(), e);
            throw e;
        }
        return packageTicketOrder;
    }

}
