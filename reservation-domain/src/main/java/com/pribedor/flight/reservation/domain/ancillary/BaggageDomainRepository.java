/*
 * Stores and maintains the baggage add-ons sold on a flight booking across four tables: a
 * customer-facing baggage order with its items, and one merchant order per provider with its
 * items. Rows are linked by the booking number and a generated baggage order number.
 * createBaggageOrder prices each bag, splits the markup between the provider and the booking with
 * a USD floor, and for after-sale purchases also raises a payment adjustment order. The two reset
 * methods soft-delete one earlier pre-sale baggage order, picked by its included and package
 * flags, and refuse once the booking status is in finalStatusList. alterBaggageOrder pushes one
 * status change into all four tables, and getBaggageOrder reads live rows back into response
 * objects grouped by baggage order number.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.flight.reservation.dao.BaggageOrderItemMapper;
import com.pribedor.flight.reservation.dao.BaggageOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantBaggageItemMapper;
import com.pribedor.flight.reservation.dao.MerchantBaggageOrderMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.BaggageOrder;
import com.pribedor.flight.reservation.entity.BaggageOrderItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageItem;
import com.pribedor.flight.reservation.entity.MerchantBaggageOrder;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.basic.Baggage;
import com.pribedor.flight.reservation.model.enums.AncillaryProductTypeEnum;
import com.pribedor.flight.reservation.model.enums.BaggageCategoryEnum;
import com.pribedor.flight.reservation.model.enums.OrderChannelEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.exception.ReservationException;
import com.pribedor.flight.reservation.model.req.BaggageOrderReq;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentCreateInfo;
import com.pribedor.flight.reservation.model.req.ancillary.BaggageReq;
import com.pribedor.flight.reservation.model.resp.PriceCurrencyDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * Spring singleton that keeps no per-call state: each method works only from its arguments and
 * from rows loaded through the mappers and services wired below.
 */
@Component
public class BaggageDomainRepository {

    private static final Logger log = LoggerFactory.getLogger(BaggageDomainRepository.class);
    private final Logger logger = LoggerFactory.getLogger(BaggageDomainRepository.class);

    @Autowired
    private BaggageOrderMapper baggageOrderMapper;

    @Autowired
    private BaggageOrderItemMapper baggageOrderItemMapper;

    @Autowired
    private MerchantBaggageItemMapper merchantBaggageItemMapper;

    @Autowired
    private MerchantBaggageOrderMapper merchantBaggageOrderMapper;

    @Autowired
    private IBaggageOrderItemService iBaggageOrderItemService;

    @Autowired
    private IMerchantBaggageItemService iMerchantBaggageItemService;

    /**
     * Converts money for supplier figures: payCurrencyConvert is called with the booking currency
     * and USD_CURRENCY as target, and usdToOrderCurrencyConvert turns a USD floor back into the
     * booking currency.
     */
    @Autowired
    private PayCurrencyConvertUtil payCurrencyConvertUtil;
    @Autowired
    private IOrderGeneralService orderGeneralService;
    @Autowired
    private IOrderSegmentService orderSegmentService;

    /**
     * Called only on the after-sale path of createBaggageOrder, to raise the payment adjustment
     * order.
     */
    @Autowired
    private AdPaymentDomain adPaymentDomain;
    /**
     * Also used only on the after-sale path, to turn the baggage amount into the amount and
     * currency the customer pays.
     */
    @Autowired
    private PayPolicyUtil payPolicyUtil;

    /**
     * Baggage order numbers are built as booking number + this prefix + "0" + sequence.
     */
    private static final String ANCILLARY_BAGGAGE_PREFIX = "BG";

    /**
     * Item numbers are this prefix followed by a fresh UUID, so they do not depend on the booking
     * number.
     */
    private static final String ANCILLARY_BAGGAGE_ITEM_PREFIX = "ABIP";

    /**
     * Appended to the baggage order number, with "0" and a per-provider sequence, to form each
     * merchant order number.
     */
    private static final String ANCILLARY_MERCHANT_BAGGAGE_PREFIX = "SP";

    private static final String ANCILLARY_MERCHANT_BAGGAGE_ITEM_PREFIX = "AMBIP";

    /**
     * Merchant prices and the 5-unit supplier floor are both expressed in this currency.
     */
    private static final String USD_CURRENCY = "USD";

    /**
     * issuedTime passed to alterBaggageOrder must match this pattern exactly, with seconds
     * included.
     */
    private static final DateTimeFormatter ISSUED_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Booking statuses, compared against OrderGeneral.orderStatus through their general-order
     * codes, at which pre-sale baggage can no longer be created or reset.
     */
    private static final List<Integer> finalStatusList = Arrays.asList(OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(), OrderStatusEnum.ISSUING.getGeneralOrderCode(),
            OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode(), OrderStatusEnum.ISSUED.getGeneralOrderCode(), OrderStatusEnum.CLOSED.getGeneralOrderCode());

    /**
     * 保存行李信息
     *
     * @param baggageOrderReq
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public String createBaggageOrder(BaggageOrderReq baggageOrderReq) {
        // bizNo is copied onto every row written below, and orderNo is both the lookup key and the
        // base of the generated numbers.
        String orderNo = baggageOrderReq.getOrderNo();
        String bizNo = baggageOrderReq.getBizNo();
        // This flag decides three things below: whether the status guard and the replace step run,
        // which channel is stored, and whether a payment adjustment is created and returned.
        Boolean isAfterSale = baggageOrderReq.getIsAfterSale();
        //售前流程,订单已支付不允许修改
        if(!isAfterSale){
            // Only pre-sale requests load the booking and check its status; after-sale requests
            // skip this guard and can be added at any booking status.
            OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
            if (finalStatusList.contains(one.getOrderStatus())) {
                log.info("\u5df2\u7ecf\u652f\u4ed8\u7684\u8ba2\u5355\u4e0d\u5141\u8bb8\u518d\u6b21\u64cd\u4f5c\u552e\u524d\u8f85\u8425 orderNo:{}", orderNo);
                // Thrown before any write, so the transaction has nothing to undo.
                throw new ReservationException("could not change this order's product");
            }
        }

        //校验数据存在再数据库逻辑删除
        if(!isAfterSale){
            // This block runs only pre-sale, so the after-sale argument is always 0 here; the
            // included and package flags come from the request as 0/1 and the last argument is
            // fixed at 0. A non-empty result names the earlier baggage order that the new one
            // replaces.
            String existBaggageOrderNo  = baggageOrderMapper.existsByOrderNo(orderNo, baggageOrderReq.getIncluded() ? 1 : 0,isAfterSale ? 1 : 0, baggageOrderReq.getIsProductPackage() ? 1 : 0,0);
            if(StringUtils.isNotEmpty(existBaggageOrderNo)){
                // Soft-deletes the earlier order in all four tables by setting logical_delete to
                // 1; the rows stay in place and getBaggageOrder no longer returns them.
                BaggageOrder baggageOrder = new BaggageOrder();
                baggageOrder.setLogicalDelete(1);
                baggageOrderMapper.update(baggageOrder, new UpdateWrapper<BaggageOrder>().eq("order_no", orderNo)
                        .eq("baggage_order_no",existBaggageOrderNo));

                BaggageOrderItem baggageOrderEntity = new BaggageOrderItem();
                baggageOrderEntity.setLogicalDelete(1);
                baggageOrderItemMapper.update(baggageOrderEntity, new UpdateWrapper<BaggageOrderItem>().eq("order_no", orderNo)
                        .eq("baggage_order_no",existBaggageOrderNo));

                MerchantBaggageOrder merchantBaggageOrder = new MerchantBaggageOrder();
                merchantBaggageOrder.setLogicalDelete(1);
                merchantBaggageOrderMapper.update(merchantBaggageOrder, new UpdateWrapper<MerchantBaggageOrder>().eq("order_no", orderNo)
                        .eq("baggage_order_no",existBaggageOrderNo));

                MerchantBaggageItem merchantBaggageItem = new MerchantBaggageItem();
                merchantBaggageItem.setLogicalDelete(1);
                // Merchant items keep the booking number in merchant_order_no and the baggage
                // order number in merchant_baggage_order_no (see the item build below), hence the
                // different columns from the other three updates.
                merchantBaggageItemMapper.update(merchantBaggageItem, new UpdateWrapper<MerchantBaggageItem>().eq("merchant_order_no", orderNo)
                        .eq("merchant_baggage_order_no",existBaggageOrderNo));
            }
        }

        // key 旅客Index + 行李类型
        Map<String, Integer> passengerCategoryCountMap = baggageOrderReq.getBaggageList().stream()
                .collect(Collectors.groupingBy(baggageReq -> baggageReq.getPassengerNo() + "-" + baggageReq.getBaggageCategory(), Collectors.summingInt(b -> 1)));

        // The wrapper filters on order_no alone; the count plus one becomes the sequence in the
        // new baggage order number.
        Long selectCount = baggageOrderMapper.selectCount(new QueryWrapper<BaggageOrder>().eq("order_no", orderNo));
        Long countAddOne = selectCount + 1;

        // Example: booking "A1" with one row already counted gives countAddOne 2 and the number
        // "A1BG02".
        String baggageOrderUUID = orderNo + ANCILLARY_BAGGAGE_PREFIX + "0" + countAddOne;
        // Each request bag becomes one item. passengerCategoryCountMap, built just above, counts
        // bags per "passengerNo-category" key; for instance two bags of one category for passenger
        // 1 give 2 under that key. Each key occurs at least once, so the divisions below never
        // divide by zero.
        List<BaggageOrderItem> baggageOrderItemList = baggageOrderReq.getBaggageList().stream().map(baggage -> {
            BaggageOrderItem baggageOrderItemEntity = new BaggageOrderItem();
            baggageOrderItemEntity.setOrderNo(orderNo);
            baggageOrderItemEntity.setBizNo(bizNo);
            baggageOrderItemEntity.setBaggageNo(ANCILLARY_BAGGAGE_ITEM_PREFIX + UUIDGenerator.getUUID());
            baggageOrderItemEntity.setBaggageOrderNo(baggageOrderUUID);
            baggageOrderItemEntity.setStatus(baggage.getStatus().getProductOrderCode());
            // A segment number takes precedence; the flight number is stored only when no segment
            // number is given, so an item carries one or the other, and getBaggageOrder resolves a
            // flight id only for segment items.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(baggage.getSegmentNo())){
                baggageOrderItemEntity.setSegmentNo(baggage.getSegmentNo());
            }else {
                baggageOrderItemEntity.setFlightNo(baggage.getFlightNo());
            }
            baggageOrderItemEntity.setPassengerNo(baggage.getPassengerNo());
            // The category is stored as the enum's message text; getBaggageOrder turns it back
            // with BaggageCategoryEnum.valueOfMsg.
            baggageOrderItemEntity.setBaggageCategory(baggage.getBaggageCategory().getMsg());
            baggageOrderItemEntity.setBaggageSpecifications(baggage.getBaggageSpecifications());
            baggageOrderItemEntity.setRuleDetailMap(JSONObject.toJSONString(baggage.getRuleDetailMap()));
            baggageOrderItemEntity.setSupplier(baggage.getProvider());
            // The request's costPrice goes into the item's salePrice column, and the request's
            // salePrice into promotionPrice further down; getBaggageOrder maps them back to the
            // request field names.
            baggageOrderItemEntity.setSalePrice(BigDecimalUtil.customRound(baggage.getCostPrice(),2));

            BigDecimal markUpPrice = BigDecimalUtil.customRound( baggage.getMarkUpPrice(),2);
            baggageOrderItemEntity.setMarkUpPrice(markUpPrice);

            // 供应商利润 单个子项
            // 供应商利润 = 产品加价金额 × 30% ÷ 同类行李数量（同旅客+同类型）
            BigDecimal supplierProfit = markUpPrice.multiply(new BigDecimal("0.3"))
                    .divide(new BigDecimal(passengerCategoryCountMap.get(baggage.getPassengerNo() + "-" + baggage.getBaggageCategory())), 2, RoundingMode.HALF_UP);
            // Supplier share is 30% of the markup spread over the same-key bags. Example: markup
            // 20.00 with count 2 gives 20.00 × 0.3 = 6.00, then 6.00 / 2 = 3.00 at scale 2
            // HALF_UP, leaving an item profit of 17.00.
            baggageOrderItemEntity.setSupplierProfit(BigDecimalUtil.customRound(supplierProfit,2));

            // 订单利润 单个子项
            BigDecimal itemProfit = markUpPrice.subtract(supplierProfit);
            baggageOrderItemEntity.setItemProfit(BigDecimalUtil.customRound(itemProfit,2));

            // Converted to USD only for the floor comparison below; the stored supplierProfit
            // stays in the booking currency.
            BigDecimal supplierProfitUsd = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, baggageOrderReq.getCurrency(), supplierProfit, USD_CURRENCY),2);
            // 供应商利润不低于 5 美元 ÷ 同类行李数量，不足时按该值折算回订单币种
            BigDecimal criticalValue = new BigDecimal("5").divide(new BigDecimal(passengerCategoryCountMap.get(baggage.getPassengerNo() + "-" + baggage.getBaggageCategory())), 2, RoundingMode.HALF_UP);
            // The floor is 5 USD divided by the same-key count, for example 2.50 for two bags. If
            // supplierProfitUsd is 1.50, the 2.50 floor is converted back to the booking currency
            // and becomes the real supplier profit, and the real item profit is the markup minus
            // it; otherwise the computed 30% split is kept.
            if (supplierProfitUsd.compareTo(criticalValue) < 0) {

                BigDecimal realSupplierProfit = payCurrencyConvertUtil.usdToOrderCurrencyConvert(orderNo, baggageOrderReq.getCurrency(), criticalValue);

                baggageOrderItemEntity.setRealSupplierProfit(BigDecimalUtil.customRound(realSupplierProfit,2));

                baggageOrderItemEntity.setRealItemProfit(BigDecimalUtil.customRound(markUpPrice.subtract(realSupplierProfit),2));
            }else {
                baggageOrderItemEntity.setRealSupplierProfit(BigDecimalUtil.customRound(supplierProfit,2));

                baggageOrderItemEntity.setRealItemProfit(BigDecimalUtil.customRound(markUpPrice.subtract(supplierProfit),2));
            }
            // The request's salePrice is the price the customer is charged; it is summed into
            // totalPromotionPrice and used as the after-sale adjustment amount.
            baggageOrderItemEntity.setPromotionPrice(BigDecimalUtil.customRound(baggage.getSalePrice(),2));
            baggageOrderItemEntity.setCreateUser("ADMIN");
            baggageOrderItemEntity.setCreateTime(LocalDateTime.now());
            baggageOrderItemEntity.setLogicalDelete(0);
            return baggageOrderItemEntity;
        }).collect(Collectors.toList());

        // Items are saved before the order row, all inside this method's transaction, so an
        // exception thrown later in the method rolls these inserts back too.
        iBaggageOrderItemService.saveBatch(baggageOrderItemList);

        BaggageOrder baggageOrderEntity = new BaggageOrder();
        baggageOrderEntity.setBaggageOrderNo(baggageOrderUUID);
        baggageOrderEntity.setOrderNo(baggageOrderReq.getOrderNo());
        baggageOrderEntity.setBizNo(bizNo);
        baggageOrderEntity.setPaymentNo("");
        // The order takes the request-level status, while each item above takes its own bag's
        // status.
        baggageOrderEntity.setStatus(baggageOrderReq.getStatus().getProductOrderCode());
        baggageOrderEntity.setIncluded(baggageOrderReq.getIncluded() ? 1 : 0);
        baggageOrderEntity.setIsAfterSale(isAfterSale ? 1 : 0);
        String channel;
        // After-sale orders get the MMB channel and pre-sale orders the in-funnel channel.
        if(isAfterSale){
            channel = OrderChannelEnum.MMB.getValue();
        }else {
            channel = OrderChannelEnum.IN_FUNNEL.getValue();
        }
        baggageOrderEntity.setChannel(channel);
        baggageOrderEntity.setIsProductPackage(baggageOrderReq.getIsProductPackage() ? 1 : 0);
        baggageOrderEntity.setCurrency(baggageOrderReq.getCurrency());
        baggageOrderEntity.setExchangeRate("");

        // Each item value is already at 2 decimals, so the sum is stored without rounding again;
        // an empty bag list gives zero.
        BigDecimal baggageTotalPrice = baggageOrderItemList.stream().map(BaggageOrderItem::getSalePrice).reduce(BigDecimal.ZERO, BigDecimal::add);
        baggageOrderEntity.setTotalSalePrice(baggageTotalPrice);

        BigDecimal baggageTotalPromotionPrice = baggageOrderItemList.stream().map(BaggageOrderItem::getPromotionPrice).reduce(BigDecimal.ZERO, BigDecimal::add);
        baggageOrderEntity.setTotalPromotionPrice(BigDecimalUtil.customRound(baggageTotalPromotionPrice,2));

        // 订单利润
        BigDecimal baggageTotalProfitPrice = baggageOrderItemList.stream().map(BaggageOrderItem::getRealItemProfit).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The order profit sums realItemProfit, the split after the USD floor, not the raw
        // itemProfit.
        baggageOrderEntity.setOrderProfit(BigDecimalUtil.customRound(baggageTotalProfitPrice,2));

        // Fixed text describing the split rule applied above.
        baggageOrderEntity.setOrderProfitDetail("C profit markUp * 70% | Supplier profit markUp * 30% less than 5 USD take 5 USD");

        baggageOrderEntity.setRuleDetailMap(JSONObject.toJSONString(baggageOrderReq.getBaggageOrderRuleDetailMap()));
        baggageOrderEntity.setIssuedTime(baggageOrderReq.getIssueDateTime());
        baggageOrderEntity.setCreateUser("ADMIN");
        baggageOrderEntity.setCreateTime(LocalDateTime.now());
        baggageOrderEntity.setLogicalDelete(0);
        baggageOrderMapper.insert(baggageOrderEntity);

        // These hold the supplier figures for the after-sale adjustment; they stay null and zero
        // on the pre-sale path.
        String baggageSupplier = null;
        BigDecimal baggageSupplierSettlePrice = BigDecimal.ZERO;
        String baggageSupplierSettleCurrency = null;
        // The merchant sequence starts from the same number as the baggage order sequence.
        long merchantSeq = countAddOne;

        // One merchant order is written per provider. The map's iteration order is not specified,
        // so which provider gets which sequence suffix does not follow the order of the request.
        Map<String, List<BaggageReq>> baggageProviderMap  = baggageOrderReq.getBaggageList().stream().collect(Collectors.groupingBy(BaggageReq::getProvider, Collectors.toList()));
        for (Map.Entry<String, List<BaggageReq>> entry : baggageProviderMap.entrySet()) {
            String provider = entry.getKey();
            List<BaggageReq> baggageReqList = entry.getValue();
            MerchantBaggageOrder merchantBaggageOrderEntity = new MerchantBaggageOrder();
            // Example: baggage order "…BG03" gives merchant order "…BG03SP03". The suffix starts
            // at the same count as the baggage order and rises by one for each further provider.
            String merchantBaggageOrderNo = baggageOrderUUID + ANCILLARY_MERCHANT_BAGGAGE_PREFIX + "0" + merchantSeq++;

            // Each bag of this provider becomes a merchant item priced in USD, keeping the same
            // passenger, category and segment or flight details as the customer item.
            List<MerchantBaggageItem> merchantBaggageItemList = baggageReqList.stream().map(baggageReq -> {
                MerchantBaggageItem merchantBaggageItemEntity = new MerchantBaggageItem();
                // Three links: merchantOrderNoRelate holds this merchant order number,
                // merchantOrderNo the booking number, and merchantBaggageOrderNo the baggage order
                // number, which the reset and alter methods match on.
                merchantBaggageItemEntity.setMerchantOrderNoRelate(merchantBaggageOrderNo);
                merchantBaggageItemEntity.setMerchantOrderNo(orderNo);
                merchantBaggageItemEntity.setBizNo(bizNo);
                merchantBaggageItemEntity.setMerchantBaggageOrderNo(baggageOrderUUID);
                merchantBaggageItemEntity.setMerchantBaggageNo(ANCILLARY_MERCHANT_BAGGAGE_ITEM_PREFIX + UUIDGenerator.getUUID());
                merchantBaggageItemEntity.setProvider(provider);
                // New merchant items and orders always start at the INITIALIZED supplier code,
                // whatever status the request carries.
                merchantBaggageItemEntity.setStatus(OrderStatusEnum.INITIALIZED.getSupplierOrderCode());
                merchantBaggageItemEntity.setRuleDetailMap(JSON.toJSONString(baggageReq.getRuleDetailMap()));
                if(org.apache.commons.lang3.StringUtils.isNotEmpty(baggageReq.getSegmentNo())){
                    merchantBaggageItemEntity.setSegmentNo(baggageReq.getSegmentNo());
                }else {
                    merchantBaggageItemEntity.setFlightNo(baggageReq.getFlightNo());
                }
                merchantBaggageItemEntity.setPassengerNo(baggageReq.getPassengerNo());
                merchantBaggageItemEntity.setBaggageCategory(baggageReq.getBaggageCategory().getMsg());
                merchantBaggageItemEntity.setBaggageSpecifications(baggageReq.getBaggageSpecifications());

                // 本币换算美元, 购买金额 = 购买价
                BigDecimal purchasePrice = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, baggageOrderReq.getCurrency(), baggageReq.getCostPrice(), USD_CURRENCY),2);
                merchantBaggageItemEntity.setPurchasePrice(purchasePrice);

                // 供应商分成 = 产品加价金额 × 30% ÷ 同类行李数量（同旅客+同类型）
                BigDecimal markUpPrice = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, baggageOrderReq.getCurrency(), baggageReq.getMarkUpPrice(), USD_CURRENCY),2);
                // The markup is converted to USD here, so the share below and its floor are both
                // computed in USD, with no conversion back.
                merchantBaggageItemEntity.setMarkUpPrice(markUpPrice);

                // Same 30% over the same-key count as the customer side, but on the USD markup:
                // 6.00 USD with count 1 gives 1.80.
                BigDecimal shareProfit = BigDecimalUtil.customRound(markUpPrice.multiply(new BigDecimal("0.3")).divide(new BigDecimal(passengerCategoryCountMap.get(baggageReq.getPassengerNo() + "-" + baggageReq.getBaggageCategory())), 2, RoundingMode.HALF_UP), 2);
                merchantBaggageItemEntity.setShareProfit(shareProfit);

                // 供应商分成不低于 5 美元 ÷ 同类行李数量
                BigDecimal criticalValue = new BigDecimal("5").divide(new BigDecimal(passengerCategoryCountMap.get(baggageReq.getPassengerNo() + "-" + baggageReq.getBaggageCategory())), 2, RoundingMode.HALF_UP);

                BigDecimal realShareProfit;
                // Example with cost 40.00 USD, markup 6.00 USD and count 1: the share 1.80 is
                // below the 5.00 floor, so the real share and finance settle price are 5.00 and
                // toPrice is 45.00.
                if (shareProfit.compareTo(criticalValue) < 0) {
                    realShareProfit = criticalValue;
                    merchantBaggageItemEntity.setFinanceSettlePrice(realShareProfit);
                }else {
                    realShareProfit = shareProfit;
                    merchantBaggageItemEntity.setFinanceSettlePrice(realShareProfit);
                }

                // toPrice, the cost plus the real share, is what this provider is settled for on
                // this bag.
                BigDecimal toPrice = purchasePrice.add(realShareProfit);
                merchantBaggageItemEntity.setToPrice(BigDecimalUtil.customRound(toPrice,2));

                merchantBaggageItemEntity.setCreateTime(LocalDateTime.now());
                merchantBaggageItemEntity.setLogicalDelete(0);
                return merchantBaggageItemEntity;
            }).collect(Collectors.toList());
            // Items for this provider are saved before their merchant order row.
            iMerchantBaggageItemService.saveBatch(merchantBaggageItemList);

            merchantBaggageOrderEntity.setMerchantBaggageOrderNo(merchantBaggageOrderNo);
            merchantBaggageOrderEntity.setBaggageOrderNo(baggageOrderUUID);
            merchantBaggageOrderEntity.setOrderNo(orderNo);
            merchantBaggageOrderEntity.setBizNo(bizNo);
            merchantBaggageOrderEntity.setProviderOrderNo("");
            merchantBaggageOrderEntity.setProvider(provider);
            merchantBaggageOrderEntity.setIncluded(baggageOrderReq.getIncluded() ? 1 : 0);
            merchantBaggageOrderEntity.setIsAfterSale(isAfterSale ? 1 : 0);
            merchantBaggageOrderEntity.setStatus(OrderStatusEnum.INITIALIZED.getSupplierOrderCode());
            merchantBaggageOrderEntity.setIsSelf(1); // 1:自采
            merchantBaggageOrderEntity.setCurrency(USD_CURRENCY); // 供应商本币

            // The merchant order's purchase price is the sum of item toPrice values, so it
            // includes the provider's share and not only the cost.
            BigDecimal merchantBaggageTotalPrice = merchantBaggageItemList.stream().map(MerchantBaggageItem::getToPrice).reduce(BigDecimal.ZERO, BigDecimal::add);
            merchantBaggageOrderEntity.setPurchasePrice(BigDecimalUtil.customRound(merchantBaggageTotalPrice,2)); // 购买价
            merchantBaggageOrderEntity.setRuleDetailMap(JSONObject.toJSONString(baggageOrderReq.getBaggageOrderRuleDetailMap()));
            merchantBaggageOrderEntity.setCreateUser("ADMIN");
            merchantBaggageOrderEntity.setCreateTime(LocalDateTime.now());
            merchantBaggageOrderEntity.setLogicalDelete(0);
            merchantBaggageOrderMapper.insert(merchantBaggageOrderEntity);
            // Each provider pass overwrites these values, so with several providers the adjustment
            // carries the provider visited last and only that provider's toPrice total in USD.
            if(isAfterSale){
                baggageSupplier = provider;
                baggageSupplierSettlePrice = merchantBaggageItemList.stream().map(MerchantBaggageItem::getToPrice).reduce(BigDecimal.ZERO, BigDecimal::add);
                baggageSupplierSettleCurrency = merchantBaggageOrderEntity.getCurrency();
            }
        }

        if(isAfterSale){
            // 售后产生调整单写入
            log.info("orderNo:{}, into create adPayment relate baggage order",orderNo);
            // After-sale baggage is billed separately: the adjustment links the booking, the
            // product type and the new baggage order number.
            AdPaymentCreateInfo adPaymentCreateInfo = new AdPaymentCreateInfo();
            adPaymentCreateInfo.setOrderNo(orderNo);
            adPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.BAGGAGE.getValue());
            adPaymentCreateInfo.setProductOrderNo(baggageOrderUUID);
            // The amount charged is the order's totalPromotionPrice, in the booking currency.
            BigDecimal baggageSalePrice  = baggageOrderEntity.getTotalPromotionPrice();
            String orderCurrency = baggageOrderEntity.getCurrency();
            adPaymentCreateInfo.setOrderAmount(baggageSalePrice);
            adPaymentCreateInfo.setOrderCurrency(orderCurrency);
            // payPolicyUtil returns the amount and currency actually paid, which may differ from
            // the booking currency; the amount is rounded to 2 decimals.
            PriceCurrencyDTO priceCurrencyDTO = payPolicyUtil.convertPayAmount(orderNo,orderCurrency,baggageSalePrice);
            adPaymentCreateInfo.setPayAmount(BigDecimalUtil.customRound(priceCurrencyDTO.getAmount(),2));
            adPaymentCreateInfo.setPayCurrency(priceCurrencyDTO.getCurrency());
            adPaymentCreateInfo.setSupplier(baggageSupplier);
            adPaymentCreateInfo.setSupplierSettleAmount(baggageSupplierSettlePrice);
            adPaymentCreateInfo.setSupplierSettleCurrency(baggageSupplierSettleCurrency);
            // The after-sale path returns whatever createAdPaymentOrder returns in place of the
            // baggage order number, and a failure there also rolls back the baggage rows written
            // above.
            return adPaymentDomain.createAdPaymentOrder(adPaymentCreateInfo);
        }
        // The pre-sale path returns the new baggage order number.
        return baggageOrderUUID;
    }


    /**
     * 重置行李信息
     *
     * @param orderNo
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public String resetBaggageOrder(String orderNo) {
        // Same status guard as the pre-sale path of createBaggageOrder: no reset once the booking
        // is in any status in finalStatusList.
        OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
        if (finalStatusList.contains(one.getOrderStatus())) {
            log.info("\u5df2\u7ecf\u652f\u4ed8\u7684\u8ba2\u5355\u4e0d\u5141\u8bb8\u518d\u6b21\u64cd\u4f5c\u552e\u524d\u8f85\u8425 orderNo:{}", orderNo);
            throw new ReservationException("could not change this order's product");
        }

        // By the argument order used in createBaggageOrder, this looks up a pre-sale order with
        // included 0 and package 0, so package orders are left to resetPackageBaggageOrder.
        String existBaggageOrderNo  = baggageOrderMapper.existsByOrderNo(orderNo,0,0,0,0);
        log.info("resetBaggageOrder :{}",existBaggageOrderNo);
        if(StringUtils.isNotEmpty(existBaggageOrderNo)){
            // One timestamp is shared by the four soft-deletes, so all the rows of one reset carry
            // the same update time.
            LocalDateTime now = LocalDateTime.now();
            BaggageOrder baggageOrder = new BaggageOrder();
            baggageOrder.setLogicalDelete(1);
            baggageOrder.setUpdateTime(now);
            baggageOrderMapper.update(baggageOrder, new UpdateWrapper<BaggageOrder>().eq("order_no", orderNo)
                    .eq("baggage_order_no",existBaggageOrderNo));

            BaggageOrderItem baggageOrderEntity = new BaggageOrderItem();
            baggageOrderEntity.setLogicalDelete(1);
            baggageOrderEntity.setUpdateTime(now);
            baggageOrderItemMapper.update(baggageOrderEntity, new UpdateWrapper<BaggageOrderItem>().eq("order_no", orderNo)
                    .eq("baggage_order_no",existBaggageOrderNo));

            MerchantBaggageOrder merchantBaggageOrder = new MerchantBaggageOrder();
            merchantBaggageOrder.setLogicalDelete(1);
            merchantBaggageOrder.setUpdateTime(now);
            merchantBaggageOrderMapper.update(merchantBaggageOrder, new UpdateWrapper<MerchantBaggageOrder>().eq("order_no", orderNo)
                    .eq("baggage_order_no",existBaggageOrderNo));

            MerchantBaggageItem merchantBaggageItem = new MerchantBaggageItem();
            merchantBaggageItem.setLogicalDelete(1);
            merchantBaggageItem.setUpdateTime(now);
            // Merchant items are matched on the booking number and baggage order number held in
            // their own column names.
            merchantBaggageItemMapper.update(merchantBaggageItem, new UpdateWrapper<MerchantBaggageItem>().eq("merchant_order_no", orderNo)
                    .eq("merchant_baggage_order_no",existBaggageOrderNo));
            log.info("{} baggage order has been reset", existBaggageOrderNo);
            // Returns a message string rather than a count, and an order number is named only when
            // something was soft-deleted.
            return existBaggageOrderNo+" baggage order has been reset";
        }
        return  orderNo +" No purchase baggage";
    }

    /**
     * 更新行李状态
     * @param baggageOrderNo
     * @param orderStatusEnum
     * @param providerNo
     * @param issuedTime
     * @return
     */
    @Transactional
    public int alterBaggageOrder(String baggageOrderNo,OrderStatusEnum orderStatusEnum, String providerNo, String issuedTime) {

        // issuedTime is parsed whenever it is given, even for statuses that do not store it; text
        // that does not fit ISSUED_FORMATTER throws before any table is updated.
        LocalDateTime issuedLocalDateTime = null;
        if(issuedTime != null){
            issuedLocalDateTime = LocalDateTime.parse(issuedTime, ISSUED_FORMATTER);
        }
        // Product codes go to the two baggage tables and supplier codes to the two merchant
        // tables.
        int productOrderStatus = orderStatusEnum.getProductOrderCode();
        int supplierOrderStatus = orderStatusEnum.getSupplierOrderCode();
        // 1. 更新BaggageOrder表
        BaggageOrder baggageOrder = new BaggageOrder();
        baggageOrder.setBaggageOrderNo(baggageOrderNo);
        baggageOrder.setStatus(productOrderStatus);
        // The issued time is written only for ISSUED; for other statuses the field stays null,
        // which the update skips under MyBatis-Plus's default null-field strategy, so any stored
        // time is kept.
        if(org.apache.commons.lang3.StringUtils.equals(OrderStatusEnum.ISSUED.name(),orderStatusEnum.name())){
            baggageOrder.setIssuedTime(issuedLocalDateTime);
        }
        // Rows are matched on baggage_order_no alone, with no booking number or logical_delete
        // condition.
        baggageOrderMapper.update(baggageOrder, new UpdateWrapper<BaggageOrder>().eq("baggage_order_no", baggageOrderNo));

        // 2. 更新BaggageOrderItem表
        BaggageOrderItem baggageOrderItem = new BaggageOrderItem();
        baggageOrderItem.setBaggageOrderNo(baggageOrderNo);
        baggageOrderItem.setStatus(productOrderStatus);
        baggageOrderItemMapper.update(baggageOrderItem, new UpdateWrapper<BaggageOrderItem>().eq("baggage_order_no", baggageOrderNo));

        // 3. 更新MerchantBaggageOrder表
        MerchantBaggageOrder merchantBaggageOrder = new MerchantBaggageOrder();
        merchantBaggageOrder.setBaggageOrderNo(baggageOrderNo);
        merchantBaggageOrder.setStatus(supplierOrderStatus);
        // The provider order number is written for ISSUING and ISSUED, and ISSUED also records the
        // issued time.
        if(org.apache.commons.lang3.StringUtils.equals(OrderStatusEnum.ISSUING.name(),orderStatusEnum.name())){
            merchantBaggageOrder.setProviderOrderNo(providerNo);
        }else if(org.apache.commons.lang3.StringUtils.equals(OrderStatusEnum.ISSUED.name(),orderStatusEnum.name())){
            merchantBaggageOrder.setIssuedTime(issuedLocalDateTime);
            merchantBaggageOrder.setProviderOrderNo(providerNo);
        }
        merchantBaggageOrderMapper.update(merchantBaggageOrder, new UpdateWrapper<MerchantBaggageOrder>().eq("baggage_order_no", baggageOrderNo));

        // 4. 更新MerchantBaggageItem表
        MerchantBaggageItem merchantBaggageItem = new MerchantBaggageItem();
        // Merchant items keep the baggage order number in merchant_baggage_order_no, as written by
        // createBaggageOrder.
        merchantBaggageItem.setMerchantBaggageOrderNo(baggageOrderNo);
        merchantBaggageItem.setStatus(supplierOrderStatus);
        merchantBaggageItemMapper.update(merchantBaggageItem, new UpdateWrapper<MerchantBaggageItem>().eq("merchant_baggage_order_no", baggageOrderNo));
        // Always returns 200, whether or not any row matched.
        return 200;
    }

    /**
     * 1.通过订单编号查询行李单列表
     * 2.查询行李子项并按行李单号分组
     * 3.将子项赋值到对应行李单
     */
    public List<com.pribedor.flight.reservation.model.resp.BaggageOrder> getBaggageOrder(String orderNo) {
        // Only rows with logical_delete 0 are read, so orders and items soft-deleted by the reset
        // paths are left out.
        List<com.pribedor.flight.reservation.model.resp.BaggageOrder> baggageOrderRespList = new ArrayList<>();
        //1.查询BAGGAGE_ORDER
        List<BaggageOrder> baggageOrderList = baggageOrderMapper.selectList(
                new QueryWrapper<BaggageOrder>().eq("order_no", orderNo)
                        .eq("logical_delete", 0));
        baggageOrderList.stream().forEach(baggageOrder -> {
            com.pribedor.flight.reservation.model.resp.BaggageOrder baggageOrderResp = new com.pribedor.flight.reservation.model.resp.BaggageOrder();
            baggageOrderResp.setBaggageOrderNo(baggageOrder.getBaggageOrderNo());
            // Stored integer codes are turned back into enum names through the product-order code
            // mapping used when writing.
            baggageOrderResp.setStatus(OrderStatusEnum.fromProductOrderCode(baggageOrder.getStatus()).toString());
            baggageOrderResp.setOrderNo(baggageOrder.getOrderNo());
            baggageOrderResp.setIncluded(baggageOrder.getIncluded() != 0);
            baggageOrderResp.setIsAfterSale(baggageOrder.getIsAfterSale() != 0);
            baggageOrderResp.setIsProductPackage(baggageOrder.getIsProductPackage() != 0);
            baggageOrderResp.setCurrency(baggageOrder.getCurrency());
            baggageOrderResp.setTotalPromotionPrice(baggageOrder.getTotalPromotionPrice());
            baggageOrderResp.setTotalSalePrice(baggageOrder.getTotalSalePrice());
            baggageOrderResp.setBaggageOrderRuleDetailMap(JSONObject.parseObject(baggageOrder.getRuleDetailMap(), Map.class));
            // isTicketSelf mirrors the package flag, and is true only when that flag is exactly 1.
            baggageOrderResp.setIsTicketSelf(!ObjectUtils.isEmpty(baggageOrder.getIsProductPackage()) && baggageOrder.getIsProductPackage() ==1 );
            baggageOrderRespList.add(baggageOrderResp);
        });
        //2.查询BAGGAGE_ORDER_ITEM
        List<Baggage> baggageList = new ArrayList<>();
        List<BaggageOrderItem> baggageOrderItemList = baggageOrderItemMapper.selectList(
                new QueryWrapper<BaggageOrderItem>().eq("order_no", orderNo)
                        .eq("logical_delete", 0));
        baggageOrderItemList.stream().forEach(baggageOrderItem -> {
            String flightId = null;
            // For segment items one extra segment query per item fetches the flight id; items
            // stored with a flight number keep flightId null.
            if(StringUtils.isNotBlank(baggageOrderItem.getSegmentNo())){
                OrderSegment one = orderSegmentService.lambdaQuery().eq(OrderSegment::getSegmentId, baggageOrderItem.getSegmentNo()).one();
                flightId = one.getFlightId();
            }
            Baggage baggageOrderItemResp = new Baggage();
            baggageOrderItemResp.setBaggageNo(baggageOrderItem.getBaggageNo());
            baggageOrderItemResp.setBaggageOrderNo(baggageOrderItem.getBaggageOrderNo());
            baggageOrderItemResp.setFlightNo(baggageOrderItem.getFlightNo());
            baggageOrderItemResp.setFlightId(flightId);
            baggageOrderItemResp.setSegmentNo(baggageOrderItem.getSegmentNo());
            baggageOrderItemResp.setPassengerNo(baggageOrderItem.getPassengerNo());
            baggageOrderItemResp.setBaggageCategory(BaggageCategoryEnum.valueOfMsg(baggageOrderItem.getBaggageCategory()).name());
            baggageOrderItemResp.setBaggageSpecifications(baggageOrderItem.getBaggageSpecifications());
            baggageOrderItemResp.setStatus(OrderStatusEnum.fromProductOrderCode(baggageOrderItem.getStatus()).toString());
            baggageOrderItemResp.setRuleDetailMap(JSONObject.parseObject(baggageOrderItem.getRuleDetailMap(), Map.class));
            // These three lines undo the column mapping from createBaggageOrder: the salePrice
            // column holds the request's costPrice, markUpPrice is returned as promotionPrice, and
            // the promotionPrice column holds the request's salePrice.
            baggageOrderItemResp.setCostPrice(baggageOrderItem.getSalePrice());
            baggageOrderItemResp.setPromotionPrice(baggageOrderItem.getMarkUpPrice());
            baggageOrderItemResp.setSalePrice(baggageOrderItem.getPromotionPrice());
            baggageList.add(baggageOrderItemResp);
        });
        //3.赋值
        Map<String, List<Baggage>> map = baggageList.stream().collect(Collectors.groupingBy(Baggage::getBaggageOrderNo, Collectors.toList()));
        baggageOrderRespList.stream().forEach(baggageOrderResp -> {
            // An order with no live items gets a null list from the map rather than an empty one.
            List<Baggage> baggageListResp = map.get(baggageOrderResp.getBaggageOrderNo());
            baggageOrderResp.setBaggageList(baggageListResp);
        });
        return baggageOrderRespList;
    }

    /**
     * 重置整包行李信息
     * @param orderNo
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public String resetPackageBaggageOrder(String orderNo) {
        // Same status guard as resetBaggageOrder.
        OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
        if (finalStatusList.contains(one.getOrderStatus())) {
            log.info("\u5df2\u7ecf\u652f\u4ed8\u7684\u8ba2\u5355\u4e0d\u5141\u8bb8\u518d\u6b21\u64cd\u4f5c\u552e\u524d\u8f85\u8425 orderNo:{}", orderNo);
            throw new ReservationException("could not change this order's product");
        }
        // By the argument order used in createBaggageOrder, this looks up a pre-sale order with
        // included 1 and package 1, the counterpart of the lookup in resetBaggageOrder.
        String existBaggageOrderNo  = baggageOrderMapper.existsByOrderNo(orderNo,1,0,1,0);
        log.info("resetPackageBaggageOrder :{}",existBaggageOrderNo);
        if(StringUtils.isNotEmpty(existBaggageOrderNo)){
            // The soft-delete steps match resetBaggageOrder and differ only in the lookup flags
            // and the returned message text.
            LocalDateTime now = LocalDateTime.now();
            BaggageOrder baggageOrder = new BaggageOrder();
            baggageOrder.setLogicalDelete(1);
            baggageOrder.setUpdateTime(now);
            baggageOrderMapper.update(baggageOrder, new UpdateWrapper<BaggageOrder>().eq("order_no", orderNo)
                    .eq("baggage_order_no",existBaggageOrderNo));

            BaggageOrderItem baggageOrderEntity = new BaggageOrderItem();
            baggageOrderEntity.setLogicalDelete(1);
            baggageOrderEntity.setUpdateTime(now);
            baggageOrderItemMapper.update(baggageOrderEntity, new UpdateWrapper<BaggageOrderItem>().eq("order_no", orderNo)
                    .eq("baggage_order_no",existBaggageOrderNo));

            MerchantBaggageOrder merchantBaggageOrder = new MerchantBaggageOrder();
            merchantBaggageOrder.setLogicalDelete(1);
            merchantBaggageOrder.setUpdateTime(now);
            merchantBaggageOrderMapper.update(merchantBaggageOrder, new UpdateWrapper<MerchantBaggageOrder>().eq("order_no", orderNo)
                    .eq("baggage_order_no",existBaggageOrderNo));

            MerchantBaggageItem merchantBaggageItem = new MerchantBaggageItem();
            merchantBaggageItem.setLogicalDelete(1);
            merchantBaggageItem.setUpdateTime(now);
            merchantBaggageItemMapper.update(merchantBaggageItem, new UpdateWrapper<MerchantBaggageItem>().eq("merchant_order_no", orderNo)
                    .eq("merchant_baggage_order_no",existBaggageOrderNo));
            log.info("{} package baggage order has been reset", existBaggageOrderNo);
            return existBaggageOrderNo+" package baggage order has been reset";
        }
        // Returned when no matching package order exists; nothing is written in that case.
        return orderNo +" No purchase package baggage";
    }
}
