package com.pribedor.flight.reservation.domain.reservation.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.core.runtime.PlatformContext;
import com.gloryfares.framework.core.runtime.ProductContext;
import com.gloryfares.framework.core.runtime.ProductContextHolder;
import com.gloryfares.framework.core.util.UUIDGenerator;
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
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderBizAirSupplier;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderRecord;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.entity.OrderTicketPriceSupplier;
import com.pribedor.flight.reservation.model.basic.Flight;
import com.pribedor.flight.reservation.model.basic.Journey;
import com.pribedor.flight.reservation.model.basic.PriceBoxInfo;
import com.pribedor.flight.reservation.model.basic.Segment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.req.ReservationInfo;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderBookingServiceImpl implements IOrderBookingService {

    protected final CommonLogger logger = CommonLoggerFactory.getLogger(getClass());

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
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;

    @Autowired
    private IOrderRecordService orderRecordService;

    @Autowired
    private IOrderTicketPriceSupplierService iOrderTicketPriceSupplierService;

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
        iOrderContactService.remove(new QueryWrapper().eq("order_no", orderNumber));
        iOrderFlightService.remove(new QueryWrapper().eq("order_no", orderNumber));
        iOrderFlightTransferService.remove(new QueryWrapper().eq("order_no", orderNumber));
        iOrderGeneralService.remove(new QueryWrapper<OrderGeneral>().eq("order_no", orderNumber));
        iOrderPassengerService.remove(new QueryWrapper<OrderPassenger>().eq("order_no", orderNumber));
        iOrderSegmentService.remove(new QueryWrapper().eq("order_no", orderNumber));
        iOrderTicketService.remove(new QueryWrapper().eq("order_no", orderNumber));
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
}
