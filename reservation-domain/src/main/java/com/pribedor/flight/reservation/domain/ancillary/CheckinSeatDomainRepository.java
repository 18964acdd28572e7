/*
 * Creates and maintains check-in and seat ancillary orders for a booking. Each purchase spans four
 * tables: a product order header, its items (one per request entry), one supplier order per
 * provider, and that supplier order's items. createCheckinSeatOrder first soft-deletes any live
 * order of the same kind, then inserts all four. For after-sale purchases it returns a
 * supplementary payment result instead of the product order number. updateGordianSeat rewrites
 * supplier prices from a trip response, alterCheckinSeatOrder pushes a status callback through all
 * four tables, resetCheckinSeatOrder soft-deletes a pre-sale order, and getCheckinSeatOrder reads
 * live rows back grouped by product order number.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderItemMapper;
import com.pribedor.flight.reservation.dao.CheckinSeatOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatItemMapper;
import com.pribedor.flight.reservation.dao.MerchantCheckinSeatOrderMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.CheckinSeatOrder;
import com.pribedor.flight.reservation.entity.CheckinSeatOrderItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatItem;
import com.pribedor.flight.reservation.entity.MerchantCheckinSeatOrder;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.basic.CheckinSeat;
import com.pribedor.flight.reservation.model.enums.AncillaryProductTypeEnum;
import com.pribedor.flight.reservation.model.enums.CheckinSeatTypeEnum;
import com.pribedor.flight.reservation.model.enums.OrderChannelEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.enums.SeatTypeEnum;
import com.pribedor.flight.reservation.model.exception.ReservationException;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderReq;
import com.pribedor.flight.reservation.model.req.CheckinSeatOrderResetReq;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentCreateInfo;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredDTO;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredStatusDTO;
import com.pribedor.flight.reservation.model.req.ancillary.CheckinSeatReq;
import com.pribedor.flight.reservation.model.resp.PriceCurrencyDTO;
import com.pribedor.provider.aggregator.model.dto.gloryholiday.ProSegment;
import com.pribedor.provider.aggregator.model.gordian.Base;
import com.pribedor.provider.aggregator.model.gordian.BasketItem;
import com.pribedor.provider.aggregator.model.gordian.Markup;
import com.pribedor.provider.aggregator.model.gordian.Passenger;
import com.pribedor.provider.aggregator.model.gordian.Price;
import com.pribedor.provider.aggregator.model.gordian.ProductDetails;
import com.pribedor.provider.aggregator.model.gordian.response.GordianGetTripResponse;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring-managed component whose instance fields are only injected collaborators, so nothing
 * call-specific is kept between invocations.
 */
@Component
public class CheckinSeatDomainRepository {

    /**
     * Static logger used for the business-rule messages; the instance logger on the next line
     * writes to the same category and is used for entity dumps.
     */
    private static final Logger log = LoggerFactory.getLogger(CheckinSeatDomainRepository.class);
    private final Logger logger = LoggerFactory.getLogger(CheckinSeatDomainRepository.class);

    /**
     * Mapper for product order headers, used here for lookups, the sequence count, the single
     * insert and flag or status updates.
     */
    @Autowired
    private CheckinSeatOrderMapper checkinSeatOrderMapper;

    /**
     * Mapper for product items; only used for updates, because new items are inserted in batch
     * through the service below.
     */
    @Autowired
    private CheckinSeatOrderItemMapper checkinSeatOrderItemMapper;

    /**
     * Mapper for per-provider supplier orders; rows are linked to the product order through
     * checkin_seat_order_no.
     */
    @Autowired
    private MerchantCheckinSeatOrderMapper merchantCheckinSeatOrderMapper;

    /**
     * Mapper for supplier items, which carry the product order number in
     * merchant_checkin_seat_order_no and their own supplier order number in
     * merchant_order_no_relate.
     */
    @Autowired
    private MerchantCheckinSeatItemMapper merchantCheckinSeatItemMapper;

    /**
     * Batch insert path for product items, called once per creation with the whole item list.
     */
    @Autowired
    private ICheckinSeatOrderItemService iCheckinSeatOrderItemService;

    /**
     * Batch insert path for supplier items, called once per provider group.
     */
    @Autowired
    private IMerchantCheckinSeatItemService iMerchantCheckinSeatItemService;

    /**
     * Converts amounts between the order currency and USD, keyed by order number, in both
     * directions.
     */
    @Autowired
    private PayCurrencyConvertUtil payCurrencyConvertUtil;
    /**
     * Supplies the reuse check for unexpired supplementary payment links and creates new
     * supplementary payment orders for after-sale purchases.
     */
    @Autowired
    private AdPaymentDomain adPaymentDomain;
    /**
     * Turns the after-sale sale amount into the amount and currency the customer actually pays.
     */
    @Autowired
    private PayPolicyUtil payPolicyUtil;

    /**
     * 值增订单号前缀
     */
    private static final String ANCILLARY_CHECKIN_SEAT_PREFIX = "CKI";
    /**
     * Item numbers are this prefix plus a UUID, so unlike order numbers they do not depend on how
     * many rows already exist.
     */
    private static final String ANCILLARY_CHECKIN_SEAT_ITEM_PREFIX = "ACSIP";
    /**
     * 供应商子订单号前缀
     */
    private static final String ANCILLARY_MERCHANT_CHECKIN_SEAT_PREFIX = "SP";
    /**
     * Same scheme for supplier items: prefix plus UUID, independent of provider count.
     */
    private static final String ANCILLARY_MERCHANT_CHECKIN_SEAT_ITEM_PREFIX = "AMCSIP";

    /**
     * 单程
     */
    public static final String FLIGHT_TRIP_ONEWAY = "one way";
    /**
     * 往返
     */
    public static final String FLIGHT_TRIP_ROUND_TRIP = "round trip";

    /**
     * Currency stored on every supplier order and the conversion target for non-gordian supplier
     * amounts.
     */
    private static final String USD_CURRENCY = "USD";

    /**
     * Layout expected for the issuedTime string in alterCheckinSeatOrder; any other layout makes
     * LocalDateTime.parse throw, which rolls that transaction back.
     */
    private static final DateTimeFormatter ISSUED_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * ProSegment 的 时间格式
     */
    private static final DateTimeFormatter DEP_ARR_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    /**
     * Used to load the main order header so pre-sale changes can be refused once it is paid.
     */
    @Autowired
    private IOrderGeneralService orderGeneralService;

    /**
     * Main-order statuses that block pre-sale creation and reset; if the order header holds any of
     * these codes the method throws. After-sale creation never consults this list.
     */
    private static final List<Integer> finalStatusList = Arrays.asList(
            OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(),
            OrderStatusEnum.ISSUING.getGeneralOrderCode(),
            OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode(),
            OrderStatusEnum.ISSUED.getGeneralOrderCode(),
            OrderStatusEnum.CLOSED.getGeneralOrderCode());

    /**
     * Request flags isAfterSale, isAncillaryBundle and included are unboxed, so all must be
     * non-null; the after-sale path also reads the first seat type, so the seat list must not be
     * empty there. Returns an existing payment URL, the supplementary payment result, or the new
     * product order number for pre-sale.
     */
    @Transactional
    public String createCheckinSeatOrder(CheckinSeatOrderReq checkinSeatOrderReq) {
        // 建立订单Entity
        CheckinSeatOrder checkinSeatOrderEntity = new CheckinSeatOrder();
        // The main order number keys every row written below and is the base of the generated
        // product order number.
        String orderNo = checkinSeatOrderReq.getOrderNo();
        String bizNo = checkinSeatOrderReq.getBizNo();
        Boolean isAfterSale = checkinSeatOrderReq.getIsAfterSale();
        Boolean isAncillaryBundle = checkinSeatOrderReq.getIsAncillaryBundle();
        // Each entry becomes one product item and one supplier item; entries are later grouped by
        // provider to form supplier orders.
        List<CheckinSeatReq> checkinSeats = checkinSeatOrderReq.getCheckinSeatList();

        // 去重后的 checkinSeatType 列表，售后时取第一个
        List<Integer> checkinSeatTypeList = checkinSeats.stream().map(CheckinSeatReq::getCheckinSeatType).distinct().collect(Collectors.toList());
        // Only set for after sale, where the distinct type list keeps first-seen order, so types
        // [2, 1, 2] give [2, 1] and 2 is used. It stays null for pre-sale, which is harmless
        // because the existing-order lookup applies the type condition only when isAfterSale is
        // true.
        Integer afterSaleCheckinSeatType = null;

        // 售后值机：如果存在未过期的补款链接，直接返回该链接
        if (isAfterSale) {
            // The DTO is filled only as far as the type needs: type 1 queries for a reusable link,
            // type 2 sets a product type but never queries, so seat purchases always go on to
            // create a new order.
            AdPaymentExpiredDTO adPaymentExpiredDTO = new AdPaymentExpiredDTO();
            adPaymentExpiredDTO.setOrderNo(orderNo);
            Integer checkinSeatType = checkinSeatTypeList.get(0);
            afterSaleCheckinSeatType = checkinSeatType;
            // Integer compared with an int literal is unboxed, so a null type here would throw.
            if (checkinSeatType == 1) {
                adPaymentExpiredDTO.setProductType(AncillaryProductTypeEnum.CHECKIN.getValue());
                AdPaymentExpiredStatusDTO expiredStatusDTO = adPaymentDomain.existAdPaymentNoExpired(adPaymentExpiredDTO);
                // Returning here skips all soft-deletion and inserts, leaving the current
                // after-sale check-in order untouched and reusing its unpaid link.
                if (expiredStatusDTO.getExistNoExpired()) {
                    return expiredStatusDTO.getPaymentUrl();
                }
            } else if (checkinSeatType == 2) {
                adPaymentExpiredDTO.setProductType(AncillaryProductTypeEnum.SEAT.getValue());
            }
        }

        // 不是售后，需要判断当前订单状态是否已经支付成功
        if (!isAfterSale) {
            // Pre-sale guard: the main order header must exist, otherwise reading its status
            // fails; a status in finalStatusList aborts before anything is written.
            OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
            if (finalStatusList.contains(one.getOrderStatus())) {
                log.info("已经支付的订单不允许再次操作售前辅营 orderNo:{}", orderNo);
                throw new ReservationException("could not change this order's product");
            }
        }
        // 将已存在的同类值增单标记为已删除
        CheckinSeatOrder existCheckinSeatOrder = checkinSeatOrderMapper.selectOne(new QueryWrapper<CheckinSeatOrder>()
                .eq("order_no", orderNo)
                .eq("is_after_sale", checkinSeatOrderReq.getIsAfterSale() ? 1 : 0)
                .eq("is_ancillary_bundle", (isAncillaryBundle ? 1 : 0))
                .eq(isAfterSale, "checkin_seat_type", afterSaleCheckinSeatType)
                .eq("logical_delete", 0));
        // The lookup above matches the same order, after-sale flag, bundle flag, after-sale type
        // and only live rows; selectOne expects at most one match, and retiring the old order
        // before inserting a new one keeps that true.
        logger.info("existCheckinSeatOrder: {}", JSON.toJSONString(existCheckinSeatOrder));
        // When a live order exists, all four tables are flagged with logical_delete 1 by its
        // product order number; only the flag is set on each update entity, so no other column
        // changes.
        if (ObjectUtils.isNotEmpty(existCheckinSeatOrder)) {
            String checkinSeatOrderNo = existCheckinSeatOrder.getCheckinSeatOrderNo();
            CheckinSeatOrder checkinSeatOrder = new CheckinSeatOrder();
            checkinSeatOrder.setLogicalDelete(1);
            checkinSeatOrderMapper.update(checkinSeatOrder, new UpdateWrapper<CheckinSeatOrder>()
                    .eq("order_no", orderNo)
                    .eq("checkin_seat_order_no", checkinSeatOrderNo));

            CheckinSeatOrderItem checkinSeatOrderItem = new CheckinSeatOrderItem();
            checkinSeatOrderItem.setLogicalDelete(1);
            checkinSeatOrderItemMapper.update(checkinSeatOrderItem, new UpdateWrapper<CheckinSeatOrderItem>()
                    .eq("order_no", orderNo)
                    .eq("checkin_seat_order_no", checkinSeatOrderNo));

            MerchantCheckinSeatOrder merchantCheckinSeatOrder = new MerchantCheckinSeatOrder();
            merchantCheckinSeatOrder.setLogicalDelete(1);
            merchantCheckinSeatOrderMapper.update(merchantCheckinSeatOrder, new UpdateWrapper<MerchantCheckinSeatOrder>()
                    .eq("order_no", orderNo)
                    .eq("checkin_seat_order_no", checkinSeatOrderNo));

            // Supplier items store the product order number in merchant_checkin_seat_order_no,
            // which is why this filter uses checkinSeatOrderNo rather than a supplier order
            // number.
            MerchantCheckinSeatItem merchantCheckinSeatItem = new MerchantCheckinSeatItem();
            merchantCheckinSeatItem.setLogicalDelete(1);
            merchantCheckinSeatItemMapper.update(merchantCheckinSeatItem, new UpdateWrapper<MerchantCheckinSeatItem>()
                    .eq("order_no", orderNo)
                    .eq("merchant_checkin_seat_order_no", checkinSeatOrderNo));

        }

        // 1 通过OrderNo查询当前OrderNo下一共有多少条CheckinSeatOrder 数据
        Long selectCount = checkinSeatOrderMapper.selectCount(new QueryWrapper<CheckinSeatOrder>()
                .eq("order_no", orderNo));
        // The count includes soft-deleted rows, so numbers keep increasing and are never reused.
        // Example: orderNo O1 with two earlier headers gives count 3 and product order number
        // O1CKI03; at count 12 it becomes O1CKI012 because the literal zero is always prepended.
        Long countAddOne = selectCount + 1;
        // 2 生成checkinSeatOrderNo = OrderNo + ANCILLARY_CHECKIN_SEAT_PREFIX + "0" + 序号
        String checkinSeatOrderUUID = orderNo + ANCILLARY_CHECKIN_SEAT_PREFIX + "0" + countAddOne;

        // 获取 checkinSeatOrderItemList 数据
        List<CheckinSeatOrderItem> checkinSeatOrderItemList = checkinSeatOrderReq.getCheckinSeatList().stream().
                map(checkinSeat -> {
                    // Builds one product item per request entry, all in the order currency and
                    // rounded to two places.
                    CheckinSeatOrderItem checkinSeatOrderItemEntity = new CheckinSeatOrderItem();
                    checkinSeatOrderItemEntity.setOrderNo(orderNo);
                    checkinSeatOrderItemEntity.setBizNo(bizNo);
                    checkinSeatOrderItemEntity.setCheckinSeatNo(ANCILLARY_CHECKIN_SEAT_ITEM_PREFIX + UUIDGenerator.getUUID());
                    checkinSeatOrderItemEntity.setCheckinSeatOrderNo(checkinSeatOrderUUID);
                    checkinSeatOrderItemEntity.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
                    checkinSeatOrderItemEntity.setSegmentNo(checkinSeat.getSegmentNo());
                    checkinSeatOrderItemEntity.setFlightNo(checkinSeat.getFlightNo());
                    checkinSeatOrderItemEntity.setPassengerNo(checkinSeat.getPassengerNo());
                    checkinSeatOrderItemEntity.setCheckinSeatItemType(checkinSeat.getCheckinSeatType());
                    checkinSeatOrderItemEntity.setSeatType(SeatTypeEnum.valueOf(checkinSeat.getSeatType()).name());
                    checkinSeatOrderItemEntity.setRuleDetailMap(JSONObject.toJSONString(checkinSeat.getRuleDetailMap()));
                    checkinSeatOrderItemEntity.setCostPrice(BigDecimalUtil.customRound(checkinSeat.getCostPrice(), 2));
                    BigDecimal markUpPrice = BigDecimalUtil.customRound(checkinSeat.getMarkUpPrice(), 2);
                    checkinSeatOrderItemEntity.setMarkUpPrice(markUpPrice);
                    // Non-gordian split example: markUpPrice 10.00 gives 5.00 for supplier profit,
                    // item profit and both real profits.
                    if (!StrUtil.equals(checkinSeat.getProvider(), "gordian")) {
                        // 非 gordian 供应商：利润 50%-50% 分成
                        checkinSeatOrderItemEntity.setSupplierProfit(BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.5")), 2));
                        checkinSeatOrderItemEntity.setItemProfit(BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.5")), 2));
                        checkinSeatOrderItemEntity.setRealSupplierProfit(BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.5")), 2));
                        checkinSeatOrderItemEntity.setRealItemProfit(BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.5")), 2));
                    } else {
                        // gordian：供应商利润为 markup * 30%，折合不足 5 美元时按 5 美元（换算成订单币种）计，其余为 C 端实际利润
                        BigDecimal supplierProfit = BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.3")), 2);
                        // Gordian split example with a USD order: markUpPrice 10.00 gives supplier
                        // 3.00 and item 7.00. Since 3.00 is below 5, the real supplier profit is
                        // 5.00 and the real item profit is 10.00 minus 5.00, 5.00. With
                        // markUpPrice 20.00 the supplier share is 6.00, not below 5, so the real
                        // values are 6.00 and 14.00.
                        checkinSeatOrderItemEntity.setSupplierProfit(supplierProfit);
                        checkinSeatOrderItemEntity.setItemProfit(BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.7")), 2));
                        BigDecimal supplierProfitUsd = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, checkinSeatOrderReq.getCurrency(), supplierProfit, USD_CURRENCY), 2);
                        BigDecimal criticalValue = new BigDecimal("5");
                        // Strict comparison: a supplier share worth exactly 5 USD keeps its
                        // computed value. A markup below the floor yields a negative real item
                        // profit, e.g. markUpPrice 2.00 gives 5.00 and -3.00.
                        if (supplierProfitUsd.compareTo(criticalValue) < 0) {
                            BigDecimal realSupplierProfit = payCurrencyConvertUtil.usdToOrderCurrencyConvert(orderNo, checkinSeatOrderReq.getCurrency(), criticalValue);
                            checkinSeatOrderItemEntity.setRealSupplierProfit(BigDecimalUtil.customRound(realSupplierProfit, 2));
                            // The unrounded converted floor is subtracted before rounding, so the
                            // two real profits add back to the markup up to rounding.
                            checkinSeatOrderItemEntity.setRealItemProfit(BigDecimalUtil.customRound(markUpPrice.subtract(realSupplierProfit), 2));
                        } else {
                            checkinSeatOrderItemEntity.setRealSupplierProfit(BigDecimalUtil.customRound(supplierProfit, 2));
                            checkinSeatOrderItemEntity.setRealItemProfit(BigDecimalUtil.customRound(markUpPrice.subtract(supplierProfit), 2));
                        }
                    }
                    // Sale price is stored rounded so the header total below sums already-rounded
                    // values.
                    checkinSeatOrderItemEntity.setSalePrice(BigDecimalUtil.customRound(checkinSeat.getSalePrice(), 2));
                    checkinSeatOrderItemEntity.setCreateTime(LocalDateTime.now());
                    // Every row written by this class is created under this fixed user name.
                    checkinSeatOrderItemEntity.setCreateUser("ADMIN");
                    checkinSeatOrderItemEntity.setLogicalDelete(0);
                    checkinSeatOrderItemEntity.setRuleDetailMap(JSONObject.toJSONString(checkinSeat.getRuleDetailMap()));
                    // Seat map row and column are copied as given; getCheckinSeatOrder returns
                    // them unchanged.
                    checkinSeatOrderItemEntity.setSeatMapRow(checkinSeat.getRow());
                    checkinSeatOrderItemEntity.setSeatMapColumn(checkinSeat.getColumn());
                    return checkinSeatOrderItemEntity;
                }).collect(Collectors.toList());
        // 3 保存checkinSeat order item列表,直接调用service
        iCheckinSeatOrderItemService.saveBatch(checkinSeatOrderItemList);
        // 4 创建 checkinSeatOrderEntity
        checkinSeatOrderEntity.setCheckinSeatOrderNo(checkinSeatOrderUUID);
        // Items were batch-saved before this header is inserted; the transactional boundary makes
        // header and items commit together, and an unchecked exception rolls all of them back.
        checkinSeatOrderEntity.setOrderNo(orderNo);
        checkinSeatOrderEntity.setBizNo(bizNo);
        checkinSeatOrderEntity.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
        // Included and the two flags are stored as 1 or 0 columns; the same conversions are
        // repeated on each supplier order.
        checkinSeatOrderEntity.setIncluded(checkinSeatOrderReq.getIncluded() ? 1 : 0);
        checkinSeatOrderEntity.setIsAfterSale(isAfterSale ? 1 : 0);
        checkinSeatOrderEntity.setIsAncillaryBundle(isAncillaryBundle ? 1 : 0);
        String channel;
        // Four channels from two flags: after sale with bundle, after sale only, bundle only, and
        // neither. getCheckinSeatOrder later hides both bundle channels.
        if (isAfterSale && isAncillaryBundle) {
            channel = OrderChannelEnum.MMB_ANCILLARY_BUNDLE.getValue();
        } else if (isAfterSale) {
            channel = OrderChannelEnum.MMB.getValue();
        } else if (isAncillaryBundle) {
            channel = OrderChannelEnum.IN_FUNNEL_ANCILLARY_BUNDLE.getValue();
        } else {
            channel = OrderChannelEnum.IN_FUNNEL.getValue();
        }
        checkinSeatOrderEntity.setChannel(channel);
        checkinSeatOrderEntity.setCurrency(checkinSeatOrderReq.getCurrency());
        // Header total is the sum of item sale prices, e.g. items 12.34 and 5.66 give 18.00.
        BigDecimal checkinSeatTotalPrice = checkinSeatOrderItemList.stream()
                .map(CheckinSeatOrderItem::getSalePrice)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        checkinSeatOrderEntity.setTotalSalePrice(BigDecimalUtil.customRound(checkinSeatTotalPrice, 2));
        // Order profit sums the nominal item profit (the 50% or 70% share), not the real item
        // profit after the supplier floor.
        BigDecimal checkinSeatTotalProfitPrice = checkinSeatOrderItemList.stream()
                .map(CheckinSeatOrderItem::getItemProfit)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        checkinSeatOrderEntity.setOrderProfit(BigDecimalUtil.customRound(checkinSeatTotalProfitPrice, 2));

        // Fixed text that describes both split rules whatever providers the order actually
        // contains.
        checkinSeatOrderEntity.setOrderProfitDetail("C profit markUp * 50% | Supplier profit markUp * 50% || C profit markUp * 70% | Gordian Supplier profit markUp * 30%");

        // 设置其他字段
        checkinSeatOrderEntity.setCreateTime(LocalDateTime.now());
        checkinSeatOrderEntity.setCreateUser("ADMIN");
        checkinSeatOrderEntity.setLogicalDelete(0);

        // The header's rule map comes from the order-level map in the request, separate from the
        // per-item maps.
        checkinSeatOrderEntity.setRuleDetailMap(JSONObject.toJSONString(checkinSeatOrderReq.getCheckinOrderRuleDetailMap()));
        // 保存CheckinSeatOrderEntity
        checkinSeatOrderMapper.insert(checkinSeatOrderEntity);
        // 5 将提交的所有checkinSeatRequest按照 provider 进行分组，循环遍历创建 MerchantCheckinSeatOrder 对象，并设置相关信息
        String checkinSeatSupplier = null;
        // These three values feed the supplementary payment and are assigned inside the loop only
        // for after sale, so with several providers the last group iterated wins.
        BigDecimal checkinSeatSupplierSettlePrice = BigDecimal.ZERO;
        String checkinSeatSupplierSettleCurrency = null;
        // groupingBy needs a non-null provider on every entry; its map has no defined iteration
        // order, so which provider receives SP01 is not fixed.
        Map<String, List<CheckinSeatReq>> checkinSeatProviderMap = checkinSeatOrderReq.getCheckinSeatList().stream()
                .collect(Collectors.groupingBy(CheckinSeatReq::getProvider, Collectors.toList()));

        int providerCount = 0;
        for (Map.Entry<String, List<CheckinSeatReq>> entry : checkinSeatProviderMap.entrySet()) {
            String provider = entry.getKey();
            List<CheckinSeatReq> checkinSeatList = entry.getValue();
            MerchantCheckinSeatOrder merchantCheckinSeatOrderEntity = new MerchantCheckinSeatOrder();
            providerCount += 1;
            // Supplier order numbers extend the product order number, e.g. O1CKI03 with the first
            // provider gives O1CKI03SP01.
            String merchantCheckinSeatOrderNo = checkinSeatOrderUUID + ANCILLARY_MERCHANT_CHECKIN_SEAT_PREFIX + "0" + providerCount;
            // 6 遍历将checkinRequest 所有对象，创建并设置 MerchantCheckinSeatItem 对象，保存对应的MerchantCheckinSeatItem 列表
            List<MerchantCheckinSeatItem> merchantCheckinSeatItemList = checkinSeatList.stream()
                    .map(checkinSeat -> {
                        MerchantCheckinSeatItem merchantCheckinSeatItemEntity = new MerchantCheckinSeatItem();
                        // The relate column holds the supplier order number and the next column
                        // holds the product order number; updateGordianSeat and
                        // alterCheckinSeatOrder filter on exactly this pair.
                        merchantCheckinSeatItemEntity.setMerchantOrderNoRelate(merchantCheckinSeatOrderNo);
                        merchantCheckinSeatItemEntity.setOrderNo(orderNo);
                        merchantCheckinSeatItemEntity.setBizNo(bizNo);

                        merchantCheckinSeatItemEntity.setMerchantCheckinSeatNo(ANCILLARY_MERCHANT_CHECKIN_SEAT_ITEM_PREFIX + UUIDGenerator.getUUID());
                        merchantCheckinSeatItemEntity.setMerchantCheckinSeatOrderNo(checkinSeatOrderUUID);

                        // 设置 provider
                        merchantCheckinSeatItemEntity.setProvider(provider);

                        // 设置其他字段
                        merchantCheckinSeatItemEntity.setStatus(OrderStatusEnum.INITIALIZED.getSupplierOrderCode());
                        merchantCheckinSeatItemEntity.setPassengerNo(checkinSeat.getPassengerNo());
                        merchantCheckinSeatItemEntity.setSegmentNo(checkinSeat.getSegmentNo());
                        merchantCheckinSeatItemEntity.setFlightNo(checkinSeat.getFlightNo());
                        merchantCheckinSeatItemEntity.setSeatType(SeatTypeEnum.valueOf(checkinSeat.getSeatType()).name());
                        merchantCheckinSeatItemEntity.setCheckinSeatItemType(checkinSeat.getCheckinSeatType());
                        merchantCheckinSeatItemEntity.setRuleDetailMap(JSONObject.toJSONString(checkinSeat.getRuleDetailMap()));
                        final BigDecimal costPrice;
                        // 金额均统一成 USD
                        if (!StrUtil.equals(provider, "gordian")) {
                            // Non-gordian amounts are converted from the order currency to USD;
                            // gordian amounts are taken as the provider's own values with no
                            // conversion or rounding.
                            costPrice = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, checkinSeatOrderReq.getCurrency(), checkinSeat.getCostPrice(), USD_CURRENCY), 2);
                        } else {
                            // gordian 直接使用供应商价格
                            costPrice = checkinSeat.getProviderCostPrice();
                        }
                        // For gordian this is in the provider currency that becomes the settle
                        // currency further down.
                        merchantCheckinSeatItemEntity.setCostPrice(costPrice);
                        final BigDecimal markUpPrice;
                        if (!StrUtil.equals(provider, "gordian")) {
                            markUpPrice = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, checkinSeatOrderReq.getCurrency(), checkinSeat.getMarkUpPrice(), USD_CURRENCY), 2);
                        } else {
                            markUpPrice = checkinSeat.getProviderMarkUpPrice();
                        }
                        merchantCheckinSeatItemEntity.setMarkUpPrice(markUpPrice);
                        final BigDecimal shareProfit;
                        final BigDecimal realShareProfit;
                        // 非 gordian 供应商：利润 50%-50% 分成
                        if (!StrUtil.equals(provider, "gordian")) {
                            // Non-gordian example: a USD markup of 10.00 gives share 5.00, the
                            // same real share and finance settle price, and toPrice equals cost
                            // plus 5.00.
                            shareProfit = BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.5")), 2);
                            // 不为 gordian 的分单，供应商拿 50%，即 金额为  finance_settle_price
                            realShareProfit = shareProfit;
                            merchantCheckinSeatItemEntity.setFinanceSettlePrice(realShareProfit);
                        } else {
                            // Gordian supplier share is 30% of the provider markup with a floor of
                            // 5 in provider currency, using less-or-equal, so a share of exactly 5
                            // also takes the floor branch with the same result.
                            shareProfit = BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.3")), 2);
                            BigDecimal criticalValue = new BigDecimal("5");
                            if (shareProfit.compareTo(criticalValue) <= 0) {
                                realShareProfit = criticalValue;
                                merchantCheckinSeatItemEntity.setFinanceSettlePrice(criticalValue);
                            } else {
                                //供应商真实拿到的分成金额
                                realShareProfit = shareProfit;
                                merchantCheckinSeatItemEntity.setFinanceSettlePrice(realShareProfit);
                            }
                        }
                        // 供应商分成的利润
                        merchantCheckinSeatItemEntity.setShareProfit(shareProfit);
                        // Example: gordian cost 20.00 and markup 10.00 give share 3.00, real share
                        // 5.00, and toPrice 25.00; a markup of 30.00 gives share 9.00 and toPrice
                        // 29.00.
                        final BigDecimal toPrice = costPrice.add(realShareProfit);
                        merchantCheckinSeatItemEntity.setToPrice(BigDecimalUtil.customRound(toPrice, 2));
                        // Only gordian items get a settle currency and settle price; other
                        // providers leave both unset.
                        if (StrUtil.equals(provider, "gordian")) {
                            // Gordian settles in the provider's currency.
                            merchantCheckinSeatItemEntity.setSettleCurrency(checkinSeat.getProviderCurrency());
                            merchantCheckinSeatItemEntity.setToPriceSettle(merchantCheckinSeatItemEntity.getToPrice());
                        }
                        merchantCheckinSeatItemEntity.setCreateTime(LocalDateTime.now());
                        merchantCheckinSeatItemEntity.setCreateUser("ADMIN");
                        merchantCheckinSeatItemEntity.setLogicalDelete(0);
                        merchantCheckinSeatItemEntity.setSeatMapRow(checkinSeat.getRow());
                        merchantCheckinSeatItemEntity.setSeatMapColumn(checkinSeat.getColumn());
                        // Trip state hash and supplier price JSON are copied from the request
                        // unchanged for later use with the provider.
                        merchantCheckinSeatItemEntity.setTripStateHash(checkinSeat.getTripStateHash());
                        merchantCheckinSeatItemEntity.setSupplierPriceJson(checkinSeat.getSupplierPriceJson());
                        return merchantCheckinSeatItemEntity;
                    })
                    .collect(Collectors.toList());

            // 保存 Merchant CheckinSeat Item 列表
            iMerchantCheckinSeatItemService.saveBatch(merchantCheckinSeatItemList);

            // 设置 MerchantCheckinSeatOrder 的相关信息
            merchantCheckinSeatOrderEntity.setMerchantCheckinSeatOrderNo(merchantCheckinSeatOrderNo);
            // Supplier items were saved first; this header is then inserted with the same supplier
            // and product order numbers the items reference.
            merchantCheckinSeatOrderEntity.setCheckinSeatOrderNo(checkinSeatOrderUUID);
            merchantCheckinSeatOrderEntity.setOrderNo(orderNo);
            merchantCheckinSeatOrderEntity.setBizNo(bizNo);
            // Provider order number and search id come from the first entry of the group and only
            // for gordian; other providers store empty strings.
            merchantCheckinSeatOrderEntity.setProviderNo(StringUtils.equals(provider, "gordian") ?
                    checkinSeatList.get(0).getProviderOrderNo() : "");
            merchantCheckinSeatOrderEntity.setProviderSearchId(StringUtils.equals(provider, "gordian") ?
                    checkinSeatList.get(0).getProviderSearchId() : "");
            merchantCheckinSeatOrderEntity.setProvider(provider);
            merchantCheckinSeatOrderEntity.setStatus(OrderStatusEnum.INITIALIZED.getSupplierOrderCode());
            merchantCheckinSeatOrderEntity.setIncluded(checkinSeatOrderReq.getIncluded() ? 1 : 0);
            merchantCheckinSeatOrderEntity.setIsAfterSale(checkinSeatOrderReq.getIsAfterSale() ? 1 : 0);
            merchantCheckinSeatOrderEntity.setIsAncillaryBundle(isAncillaryBundle ? 1 : 0);
            merchantCheckinSeatOrderEntity.setIsSelf(0);
            // Every supplier order is recorded in USD, including gordian ones whose items settle
            // in the provider currency.
            merchantCheckinSeatOrderEntity.setCurrency(USD_CURRENCY);
            // Supplier order sale price is the sum of its items' toPrice, e.g. 25.00 and 29.00
            // give 54.00.
            BigDecimal merchantCheckinSeatTotalPrice = merchantCheckinSeatItemList.stream()
                    .map(MerchantCheckinSeatItem::getToPrice)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            merchantCheckinSeatOrderEntity.setSalePrice(BigDecimalUtil.customRound(merchantCheckinSeatTotalPrice, 2));
            merchantCheckinSeatOrderEntity.setCreateTime(LocalDateTime.now());
            merchantCheckinSeatOrderEntity.setCreateUser("ADMIN");
            merchantCheckinSeatOrderEntity.setLogicalDelete(0);
            merchantCheckinSeatOrderEntity.setRuleDetailMap(JSONObject.toJSONString(checkinSeatOrderReq.getCheckinOrderRuleDetailMap()));
            // 保存 MerchantCheckinSeatOrder 对象
            merchantCheckinSeatOrderMapper.insert(merchantCheckinSeatOrderEntity);

            // After sale, the settle amount counts only items whose type equals the first distinct
            // type, so in a mixed request the other type is excluded.
            if (isAfterSale) {
                Integer checkinSeatType = checkinSeatTypeList.get(0);
                checkinSeatSupplier = provider;
                checkinSeatSupplierSettlePrice = merchantCheckinSeatItemList.stream()
                        .filter(item -> item.getCheckinSeatItemType().equals(checkinSeatType))
                        .map(MerchantCheckinSeatItem::getToPrice)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Settle currency is always USD here because it is read from the supplier order
                // just set.
                checkinSeatSupplierSettleCurrency = merchantCheckinSeatOrderEntity.getCurrency();
            }
        }

        // 售后：创建补款单
        if (isAfterSale) {
            // The supplementary payment is built after all inserts; any failure in
            // createAdPaymentOrder rolls back the whole creation.
            log.info("orderNo:{}, into create adPayment relate checkin seat order", orderNo);
            AdPaymentCreateInfo adPaymentCreateInfo = new AdPaymentCreateInfo();
            adPaymentCreateInfo.setOrderNo(orderNo);
            Integer checkinSeatType = checkinSeatTypeList.get(0);
            // A first type other than 1 or 2 leaves the product type unset on the payment request.
            if (checkinSeatType == 1) {
                adPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.CHECKIN.getValue());
            } else if (checkinSeatType == 2) {
                adPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.SEAT.getValue());
            }
            adPaymentCreateInfo.setProductOrderNo(checkinSeatOrderUUID);
            // The order amount is the header total in the order currency, converted below into the
            // currency the customer pays.
            BigDecimal checkinSeatSalePrice = checkinSeatOrderEntity.getTotalSalePrice();
            String orderCurrency = checkinSeatOrderEntity.getCurrency();
            adPaymentCreateInfo.setOrderAmount(checkinSeatSalePrice);
            adPaymentCreateInfo.setOrderCurrency(orderCurrency);
            PriceCurrencyDTO priceCurrencyDTO = payPolicyUtil.convertPayAmount(orderNo, orderCurrency, checkinSeatSalePrice);
            // Pay amount is rounded to two places; supplier settlement values come from the last
            // provider group processed in the loop.
            adPaymentCreateInfo.setPayAmount(BigDecimalUtil.customRound(priceCurrencyDTO.getAmount(), 2));
            adPaymentCreateInfo.setPayCurrency(priceCurrencyDTO.getCurrency());
            adPaymentCreateInfo.setSupplier(checkinSeatSupplier);
            adPaymentCreateInfo.setSupplierSettleAmount(checkinSeatSupplierSettlePrice);
            adPaymentCreateInfo.setSupplierSettleCurrency(checkinSeatSupplierSettleCurrency);
            return adPaymentDomain.createAdPaymentOrder(adPaymentCreateInfo);
        }
        // Pre-sale callers receive the generated product order number.
        return checkinSeatOrderUUID;
    }

    /**
     * Reprices gordian supplier items from a trip response: each basket item is matched by segment
     * and passenger, its cost and markup are recomputed, and matching rows are updated. The
     * supplier order is then set to the total. Returns false when an item update hits no row or
     * the order update does not hit exactly one; nothing is thrown, so the other updates still
     * commit.
     */
    @Transactional
    public boolean updateGordianSeat(String supplierOrder, GordianGetTripResponse gordianGetTripResponse) {
        logger.info("updateGordianSeat supplierOrder : {}, GordianGetTripResponse : {} ", supplierOrder, gordianGetTripResponse);
        Map<String, BasketItem> basket = gordianGetTripResponse.getBasket();
        List<Passenger> passengers = gordianGetTripResponse.getPassengers();

        List<MerchantCheckinSeatItem> merchantCheckinSeatItemList = new ArrayList<>();
        boolean allUpdatesSuccessful = true;

        // Looked up without a logical_delete filter; if no row matches, reading its order number
        // throws.
        MerchantCheckinSeatOrder merchantCheckinSeatOrder = merchantCheckinSeatOrderMapper.selectOne(new QueryWrapper<MerchantCheckinSeatOrder>()
                .eq("merchant_checkin_seat_order_no", supplierOrder));
        logger.info("updateGordianSeat merchantCheckinSeatOrder: {}", JSON.toJSONString(merchantCheckinSeatOrder));
        String orderNo = merchantCheckinSeatOrder.getOrderNo();
        String checkinSeatOrderNo = merchantCheckinSeatOrder.getCheckinSeatOrderNo();

        // 遍历购物篮中的座位
        for (Map.Entry<String, BasketItem> entry : basket.entrySet()) {
            // Each basket item is one seat for one passenger on one segment.
            BasketItem basketItem = entry.getValue();
            ProductDetails productDetails = basketItem.getProductDetails();
            String column = productDetails.getColumn();
            // Row numbers are stored as strings to match the seat map columns set at creation.
            String row = productDetails.getRow().toString();
            basketItem.getProductId();
            // Dashes are stripped so the provider segment id matches stored segment_no, e.g. ab-12
            // becomes ab12.
            String segmentId = productDetails.getSegmentId().replace("-", "");
            // The passenger number comes from the passenger metadata key passengerId; if no
            // passenger matches, the update filter uses the empty string.
            String orderPassengerId = "";
            for (Passenger passenger : passengers) {
                if (passenger.getPassengerId().equals(basketItem.getPassengerId())) {
                    orderPassengerId = (String) passenger.getMetadata().get("passengerId");
                    break;
                }
            }

            Price price = basketItem.getPrice();
            Base base = price.getBase();
            // Only the first markup is used and the list must not be empty; extra markups are
            // logged and ignored.
            Markup markup = price.getMarkups().get(0);
            if (price.getMarkups().size() > 1) {
                // 当前系统逻辑，不考虑多个加价，这里用于打印告警
                log.info("Markup 数量大于 1 {}", JSON.toJSONString(price.getMarkups()));
            }

            // Amounts arrive as integer minor units: 1250 with two decimal places becomes 12.50,
            // and intValue drops any fractional part first.
            BigDecimal costPrice = new BigDecimal(base.getInSettlementCurrency().getAmount().intValue())
                    .movePointLeft(base.getInSettlementCurrency().getDecimalPlaces());
            BigDecimal markUpPrice = new BigDecimal(markup.getInSettlementCurrency().getAmount().intValue())
                    .movePointLeft(markup.getInSettlementCurrency().getDecimalPlaces());

            // A fresh entity with only price and seat fields set, so the update leaves identity,
            // status and other columns alone.
            MerchantCheckinSeatItem merchantCheckinSeatItem = new MerchantCheckinSeatItem();

            //设置供应商分成
            BigDecimal shareProfit = BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.3")), 2);
            // Example: cost 40.00 and markup 12.50 give share 3.75; as that is at most 5, the real
            // share is 5 and toPrice is 45.00.
            merchantCheckinSeatItem.setCostPrice(costPrice);
            merchantCheckinSeatItem.setSeatMapColumn(column);
            merchantCheckinSeatItem.setSeatMapRow(row);
            merchantCheckinSeatItem.setMarkUpPrice(markUpPrice);
            merchantCheckinSeatItem.setShareProfit(shareProfit);
            BigDecimal realShareProfit;
            if (shareProfit.compareTo(new BigDecimal("5")) <= 0) {
                realShareProfit = new BigDecimal("5");
                merchantCheckinSeatItem.setFinanceSettlePrice(realShareProfit);
            } else {
                realShareProfit = shareProfit;
                merchantCheckinSeatItem.setFinanceSettlePrice(realShareProfit);
            }
            BigDecimal toPrice = costPrice.add(realShareProfit);
            merchantCheckinSeatItem.setToPrice(BigDecimalUtil.customRound(toPrice, 2));
            // Settle price mirrors toPrice because gordian items settle in the provider currency.
            merchantCheckinSeatItem.setToPriceSettle(merchantCheckinSeatItem.getToPrice());
            // Items are added whether or not their row update succeeds, so the order total below
            // includes them either way.
            merchantCheckinSeatItemList.add(merchantCheckinSeatItem);

            // Every row matching order, supplier order, segment and passenger is updated, so
            // duplicates for the same passenger and segment all receive the same prices.
            int merchantCheckinSeatItemUpdateCount = merchantCheckinSeatItemMapper.update(merchantCheckinSeatItem,
                    new UpdateWrapper<MerchantCheckinSeatItem>()
                            .eq("order_no", orderNo)
                            .eq("merchant_order_no_relate", supplierOrder)
                            .eq("segment_no", segmentId)
                            .eq("passenger_no", orderPassengerId)
            );

            if (merchantCheckinSeatItemUpdateCount <= 0) {
                // 更新记录失败
                log.info("merchantCheckinSeatItemUpdateCount <= 0, 更新失败");
                allUpdatesSuccessful = false;
            }
        }

        // Only the sale price is set, so the order update changes no other column.
        MerchantCheckinSeatOrder merchantCheckinSeatOrderEntity = new MerchantCheckinSeatOrder();
        BigDecimal merchantCheckinSeatTotalPrice = merchantCheckinSeatItemList.stream()
                .map(MerchantCheckinSeatItem::getToPrice)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        merchantCheckinSeatOrderEntity.setSalePrice(BigDecimalUtil.customRound(merchantCheckinSeatTotalPrice, 2));
        // The provider condition limits this to gordian supplier orders; any other match count
        // than one counts as failure.
        int merchantCheckinSeatOrderUpdateCount = merchantCheckinSeatOrderMapper.update(merchantCheckinSeatOrderEntity, new UpdateWrapper<MerchantCheckinSeatOrder>()
                .eq("order_no", orderNo)
                .eq("checkin_seat_order_no", checkinSeatOrderNo)
                .eq("merchant_checkin_seat_order_no", supplierOrder)
                .eq("provider", "gordian"));

        if (merchantCheckinSeatOrderUpdateCount != 1) {
            // 更新记录失败
            log.info("merchantCheckinSeatOrderUpdateCount != 1, 更新失败");
            allUpdatesSuccessful = false;
        }

        return allUpdatesSuccessful;
    }

    /**
     * Soft-deletes the live pre-sale order for the booking and bundle flag, after the same
     * paid-status guard as creation. Rolls back on any exception, checked included.
     */
    @Transactional(rollbackFor = Exception.class)
    public String resetCheckinSeatOrder(CheckinSeatOrderResetReq checkinSeatOrderResetReq) {
        // The bundle flag is unboxed in the query, so it must be non-null.
        String orderNo = checkinSeatOrderResetReq.getOrderNo();
        Boolean isAncillaryBundle = checkinSeatOrderResetReq.getIsAncillaryBundle();

        OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
        if (finalStatusList.contains(one.getOrderStatus())) {
            log.info("已经支付的订单不允许再次操作售前辅营 orderNo:{}", orderNo);
            throw new ReservationException("could not change this order's product");
        }

        // After-sale orders are never matched here because is_after_sale is fixed at 0.
        CheckinSeatOrder existCheckinSeatOrder = checkinSeatOrderMapper.selectOne(new QueryWrapper<CheckinSeatOrder>()
                .eq("order_no", orderNo)
                .eq("is_after_sale", 0)
                .eq("is_ancillary_bundle", (isAncillaryBundle ? 1 : 0))
                .eq("logical_delete", 0));
        logger.info("resetCheckinSeatOrder: {}", JSON.toJSONString(existCheckinSeatOrder));
        if (ObjectUtils.isNotEmpty(existCheckinSeatOrder)) {
            String checkinSeatOrderNo = existCheckinSeatOrder.getCheckinSeatOrderNo();
            // One timestamp is shared so all four soft-deleted tables record the same update time.
            LocalDateTime now = LocalDateTime.now();
            CheckinSeatOrder checkinSeatOrder = new CheckinSeatOrder();
            checkinSeatOrder.setLogicalDelete(1);
            checkinSeatOrder.setUpdateTime(now);
            checkinSeatOrderMapper.update(checkinSeatOrder, new UpdateWrapper<CheckinSeatOrder>()
                    .eq("order_no", orderNo)
                    .eq("checkin_seat_order_no", checkinSeatOrderNo));

            CheckinSeatOrderItem checkinSeatOrderItem = new CheckinSeatOrderItem();
            checkinSeatOrderItem.setLogicalDelete(1);
            checkinSeatOrderItem.setUpdateTime(now);
            checkinSeatOrderItemMapper.update(checkinSeatOrderItem, new UpdateWrapper<CheckinSeatOrderItem>()
                    .eq("order_no", orderNo)
                    .eq("checkin_seat_order_no", checkinSeatOrderNo));

            MerchantCheckinSeatOrder merchantCheckinSeatOrder = new MerchantCheckinSeatOrder();
            merchantCheckinSeatOrder.setLogicalDelete(1);
            merchantCheckinSeatOrder.setUpdateTime(now);
            merchantCheckinSeatOrderMapper.update(merchantCheckinSeatOrder, new UpdateWrapper<MerchantCheckinSeatOrder>()
                    .eq("order_no", orderNo)
                    .eq("checkin_seat_order_no", checkinSeatOrderNo));

            // Supplier items are matched by the product order number held in
            // merchant_checkin_seat_order_no.
            MerchantCheckinSeatItem merchantCheckinSeatItem = new MerchantCheckinSeatItem();
            merchantCheckinSeatItem.setLogicalDelete(1);
            merchantCheckinSeatItem.setUpdateTime(now);
            merchantCheckinSeatItemMapper.update(merchantCheckinSeatItem, new UpdateWrapper<MerchantCheckinSeatItem>()
                    .eq("order_no", orderNo)
                    .eq("merchant_checkin_seat_order_no", checkinSeatOrderNo));
            logger.info("{} checkinSeat order has been reset", checkinSeatOrderNo);
            // Returns a text message rather than a status; the message distinguishes a reset from
            // the no-order case.
            return checkinSeatOrderNo + " checkinSeat order has been reset";
        }
        // No live pre-sale order is not an error; nothing is changed and a message naming the
        // booking is returned.
        return orderNo + " No purchase checkinSeat";
    }

    //修改值增订单及供应商子订单状态，返回200
    @Transactional(rollbackFor = Exception.class)
    public int alterCheckinSeatOrder(String checkinSeatOrderNo,
                                     String checkinSeatMerchantOrderNo,
                                     OrderStatusEnum orderStatusEnum,
                                     String providerNo,
                                     String issuedTime,
                                     boolean multipleSupplier,
                                     boolean includeGordian) {
        // Applies a provider status callback to the product order and items and to the supplier
        // order and items. multipleSupplier decides both how the product status is derived and
        // whether supplier updates are narrowed to one supplier order. Always returns 200.
        log.info("alterCheckinSeatOrder checkinSeatOrderNo:{}, checkinSeatMerchantOrderNo:{}, orderStatusEnum:{}, providerNo:{}," +
                        " issuedTime:{}, multipleSupplier:{}, includeGordian:{}",
                checkinSeatOrderNo, checkinSeatMerchantOrderNo, orderStatusEnum,
                providerNo, issuedTime, multipleSupplier, includeGordian);
        // 设置产品订单状态 和子供应商订单状态
        int productOrderStatus = orderStatusEnum.getProductOrderCode();
        // Each status maps to separate product and supplier codes, so the same callback writes
        // different values to the two levels.
        int supplierOrderStatus = orderStatusEnum.getSupplierOrderCode();
        LocalDateTime issuedLocalDateTime = null;
        // Null issuedTime leaves the parsed value null, so no issued time column changes.
        if (issuedTime != null) {
            issuedLocalDateTime = LocalDateTime.parse(issuedTime, ISSUED_TIME_FORMATTER);
        }

        CheckinSeatOrder checkinSeatOrder = new CheckinSeatOrder();
        CheckinSeatOrderItem checkinSeatOrderItem = new CheckinSeatOrderItem();

        // Single non-gordian supplier: the product takes the callback status, and the issued time
        // is set only for ISSUED.
        if (!multipleSupplier && !includeGordian) {  // 单个非 gordian 供应商时 看Provider回调的状态
            checkinSeatOrder.setStatus(productOrderStatus);
            if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) {
                checkinSeatOrder.setIssuedTime(issuedLocalDateTime);
            }
            checkinSeatOrderItem.setStatus(productOrderStatus);

        } else if (!multipleSupplier) { // 单 gordian 供应商
            // Single gordian supplier: the product takes the callback status but no issued time is
            // written at product level.
            checkinSeatOrder.setStatus(productOrderStatus);
            checkinSeatOrderItem.setStatus(productOrderStatus);

        } else { // 多供应商(2个及以上)
            // Multiple suppliers: one supplier's ISSUED leaves the product at ISSUING; every other
            // status is copied through.
            if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) { // 出票成功时产品订单仍为出票中
                checkinSeatOrder.setStatus(OrderStatusEnum.ISSUING.getProductOrderCode());
                checkinSeatOrderItem.setStatus(OrderStatusEnum.ISSUING.getProductOrderCode());
            } else {  // 非出票成功状态直接同步
                checkinSeatOrder.setStatus(productOrderStatus);
                checkinSeatOrderItem.setStatus(productOrderStatus);
            }
        }

        // Product order and all of its items are updated by product order number alone, whatever
        // the supplier.
        checkinSeatOrderMapper.update(checkinSeatOrder, new UpdateWrapper<CheckinSeatOrder>()
                .eq("checkin_seat_order_no", checkinSeatOrderNo));
        checkinSeatOrderItemMapper.update(checkinSeatOrderItem, new UpdateWrapper<CheckinSeatOrderItem>()
                .eq("checkin_seat_order_no", checkinSeatOrderNo));

        MerchantCheckinSeatOrder merchantCheckinSeatOrder = new MerchantCheckinSeatOrder();
        merchantCheckinSeatOrder.setStatus(supplierOrderStatus);
        // Provider order number and issued time are written only on ISSUED; otherwise they stay
        // null and their columns are left alone.
        if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) {
            merchantCheckinSeatOrder.setProviderNo(providerNo);
            merchantCheckinSeatOrder.setIssuedTime(issuedLocalDateTime);
        }
        // The supplier order number condition applies only when multipleSupplier is true; with one
        // supplier, every supplier order of the product order is updated.
        merchantCheckinSeatOrderMapper.update(merchantCheckinSeatOrder, new UpdateWrapper<MerchantCheckinSeatOrder>()
                .eq("checkin_seat_order_no", checkinSeatOrderNo)
                .eq(multipleSupplier, "merchant_checkin_seat_order_no", checkinSeatMerchantOrderNo));


        MerchantCheckinSeatItem merchantCheckinSeatItem = new MerchantCheckinSeatItem();
        merchantCheckinSeatItem.setStatus(supplierOrderStatus);
        // Supplier items store the product order number in merchant_checkin_seat_order_no and
        // their supplier order in merchant_order_no_relate, mirroring the supplier order filter.
        merchantCheckinSeatItemMapper.update(merchantCheckinSeatItem, new UpdateWrapper<MerchantCheckinSeatItem>()
                .eq("merchant_checkin_seat_order_no", checkinSeatOrderNo)
                .eq(multipleSupplier, "merchant_order_no_relate", checkinSeatMerchantOrderNo));

        // The result does not depend on how many rows any update touched.
        return 200;
    }

    /**
     * Builds response orders for a booking: the argument is matched against order_no, live headers
     * outside the bundle channels become responses, and live items are attached by product order
     * number.
     */
    public List<com.pribedor.flight.reservation.model.resp.CheckinSeatOrder> getCheckinSeatOrder(String checkinSeatNo) {

        List<com.pribedor.flight.reservation.model.resp.CheckinSeatOrder> checkinSeatOrderRespList = new ArrayList<>();
        List<CheckinSeatOrder> checkinSeatOrderList = checkinSeatOrderMapper.selectList(new QueryWrapper<CheckinSeatOrder>()
                .eq("order_no", checkinSeatNo)
                .eq("logical_delete", 0));

        // 过滤辅营捆绑渠道下的值增数据
        checkinSeatOrderList.stream().filter(checkinSeatOrder ->
                        !StrUtil.equals(OrderChannelEnum.IN_FUNNEL_ANCILLARY_BUNDLE.getValue(), checkinSeatOrder.getChannel()) &&
                                !StrUtil.equals(OrderChannelEnum.MMB_ANCILLARY_BUNDLE.getValue(), checkinSeatOrder.getChannel()))
                .forEach(checkinSeatOrder -> {
                    // Only headers whose channel is neither bundle channel reach here, so bundle
                    // orders are left out of the response.
                    com.pribedor.flight.reservation.model.resp.CheckinSeatOrder checkinSeatOrderResp = new com.pribedor.flight.reservation.model.resp.CheckinSeatOrder();
                    checkinSeatOrderResp.setOrderNo(checkinSeatOrder.getOrderNo());
                    // Stored 1 or 0 flag becomes a boolean: any non-zero value is true.
                    checkinSeatOrderResp.setIsAfterSale(checkinSeatOrder.getIsAfterSale() != 0);
                    checkinSeatOrderResp.setStatus(OrderStatusEnum.fromProductOrderCode(checkinSeatOrder.getStatus()).name());
                    checkinSeatOrderResp.setCheckinSeatOrderNo(checkinSeatOrder.getCheckinSeatOrderNo());
                    checkinSeatOrderResp.setCurrency(checkinSeatOrder.getCurrency());
                    checkinSeatOrderResp.setTotalPromotionPrice(checkinSeatOrder.getTotalPromotionPrice());
                    checkinSeatOrderResp.setTotalSalePrice(checkinSeatOrder.getTotalSalePrice());
                    // The JSON rule text stored at creation is parsed back into a map.
                    checkinSeatOrderResp.setCheckinRuleDetailMap(JSONObject.parseObject(checkinSeatOrder.getRuleDetailMap(), Map.class));
                    checkinSeatOrderRespList.add(checkinSeatOrderResp);
                });
        List<CheckinSeat> checkinSeatList = new ArrayList<>();
        // Items are not filtered by channel; items of bundle orders are grouped below but never
        // attached, because their headers were dropped.
        List<CheckinSeatOrderItem> checkinSeatOrderItemList = checkinSeatOrderItemMapper.selectList(new QueryWrapper<CheckinSeatOrderItem>()
                .eq("order_no", checkinSeatNo)
                .eq("logical_delete", 0));
        checkinSeatOrderItemList.stream().forEach(
                checkinSeatOrderItem -> {
                    CheckinSeat checkinSeatItemResp = new CheckinSeat();
                    checkinSeatItemResp.setCheckinNo(checkinSeatOrderItem.getCheckinSeatNo());
                    checkinSeatItemResp.setPassengerNo(checkinSeatOrderItem.getPassengerNo());
                    checkinSeatItemResp.setStatus(OrderStatusEnum.fromProductOrderCode(checkinSeatOrderItem.getStatus()).name());
                    checkinSeatItemResp.setCheckinSeatType(CheckinSeatTypeEnum.valueOf(checkinSeatOrderItem.getCheckinSeatItemType()).name());
                    checkinSeatItemResp.setSeatType(checkinSeatOrderItem.getSeatType());
                    checkinSeatItemResp.setCheckinSeatOrderNo(checkinSeatOrderItem.getCheckinSeatOrderNo());
                    checkinSeatItemResp.setRuleDetailMap(JSONObject.parseObject(checkinSeatOrderItem.getRuleDetailMap(), Map.class));

                    // Cost, sale and promotion price are all filled from the stored sale price, so
                    // the response shows one amount three times.
                    checkinSeatItemResp.setCostPrice(checkinSeatOrderItem.getSalePrice());
                    checkinSeatItemResp.setSalePrice(checkinSeatOrderItem.getSalePrice());
                    checkinSeatItemResp.setPromotionPrice(checkinSeatOrderItem.getSalePrice());
                    checkinSeatItemResp.setSegmentNo(checkinSeatOrderItem.getSegmentNo());
                    checkinSeatItemResp.setFlightNo(checkinSeatOrderItem.getFlightNo());
                    checkinSeatItemResp.setRuleDetailMap(JSONObject.parseObject(checkinSeatOrderItem.getRuleDetailMap(), Map.class));
                    checkinSeatItemResp.setSeatMapRow(checkinSeatOrderItem.getSeatMapRow());
                    checkinSeatItemResp.setSeatMapColumn(checkinSeatOrderItem.getSeatMapColumn());
                    checkinSeatList.add(checkinSeatItemResp);
                }
        );
        // Groups items by product order number so each header can take its own list in one lookup.
        Map<String, List<CheckinSeat>> map = checkinSeatList.stream()
                .collect(Collectors.groupingBy(CheckinSeat::getCheckinSeatOrderNo, Collectors.toList()));

        checkinSeatOrderRespList.stream().forEach(
                checkinSeatOrderResp -> {
                    // A header with no live items gets a null list rather than an empty one.
                    List<CheckinSeat> checkinSeatListResp = map.get(checkinSeatOrderResp.getCheckinSeatOrderNo());
                    checkinSeatOrderResp.setCheckinSeatList(checkinSeatListResp);
                }
        );
        return checkinSeatOrderRespList;
    }

    /**
     * Static helper that appends one ProSegment per OrderSegment to the caller's list, mutating it
     * in place. Departure and arrival date-times must be non-null, since they are formatted to the
     * twelve-digit pattern of DEP_ARR_FORMATTER.
     */
    public static void orderSegment2ProSegment(List<OrderSegment> orderSegmentList, List<ProSegment> proSegmentList) {
        orderSegmentList.stream().forEach(
                orderSegment -> {
                    ProSegment fromSegment = new ProSegment();

                    fromSegment.setFlightNumber(orderSegment.getFlightNo());
                    fromSegment.setStopCities(orderSegment.getStopCity());
                    fromSegment.setStopAirports(orderSegment.getStopAirport());
                    // Code share is true only when the stored marker equals the literal compared
                    // here; null or any other value gives false.
                    fromSegment.setCodeShare(StringUtils.equals("是", orderSegment.getCodeShare()));
                    fromSegment.setOperatingCarrier(orderSegment.getOperatingCarrier());
                    fromSegment.setCabin(orderSegment.getCabin());
                    fromSegment.setAircraftCode(orderSegment.getAircraftCode());
                    fromSegment.setOperatingFlightNo(orderSegment.getOperatingFlightNo());
                    fromSegment.setDepTerminal(orderSegment.getDepTerminal());
                    fromSegment.setArrTerminal(orderSegment.getArrTerminal());
                    fromSegment.setCarrier(orderSegment.getCarrier());
                    // Airport codes, not names, go into the provider segment's departure and
                    // arrival fields.
                    fromSegment.setDepAirport(orderSegment.getDepAirportCode());
                    fromSegment.setArrAirport(orderSegment.getArrAirportCode());
                    fromSegment.setDepTime(orderSegment.getDepDateTime().format(DEP_ARR_FORMATTER));
                    fromSegment.setArrTime(orderSegment.getArrDateTime().format(DEP_ARR_FORMATTER));

                    // Appended in the source list's order, so the output preserves segment order.
                    proSegmentList.add(fromSegment);
                }
        );
    }
}
