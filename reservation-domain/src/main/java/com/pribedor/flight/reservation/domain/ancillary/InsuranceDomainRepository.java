/*
 * Keeps insurance ancillary orders in step across four tables: it creates them from a request,
 * retires them when they are replaced or reset, pushes supplier status and issuance details onto
 * them, and reads them back for display. A new order gets a number built from the general order
 * number and a row count. That number links its items, one merchant order per provider, and the
 * merchant items. Pre-sale creation and reset both refuse to act once the general order reaches a
 * final status, and both retire the previous active order by setting logical_delete instead of
 * deleting rows. After-sale creation also opens an ad payment order and returns that call's
 * result.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.flight.reservation.dao.InsuranceOrderItemMapper;
import com.pribedor.flight.reservation.dao.InsuranceOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.dao.MerchantInsuranceOrderMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.InsuranceOrder;
import com.pribedor.flight.reservation.entity.InsuranceOrderItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;
import com.pribedor.flight.reservation.entity.MerchantInsuranceOrder;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.basic.Insurance;
import com.pribedor.flight.reservation.model.enums.AncillaryProductTypeEnum;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderChannelEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.exception.ReservationException;
import com.pribedor.flight.reservation.model.req.InsuranceOrderReq;
import com.pribedor.flight.reservation.model.req.InsuranceOrderResetReq;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentCreateInfo;
import com.pribedor.flight.reservation.model.req.ancillary.InsuranceReq;
import com.pribedor.flight.reservation.model.resp.PriceCurrencyDTO;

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
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persists insurance ancillary orders in four tables: insurance order, insurance item, merchant
 * order and merchant item. Rows are never physically deleted; logical_delete = 1 marks them
 * replaced.
 */
@Repository
public class InsuranceDomainRepository {

    private static final Logger log = LoggerFactory.getLogger(InsuranceDomainRepository.class);

    /**
     * The four mappers handle the single-row inserts, the conditional updates and the queries. The
     * two item services below are used only for batch inserts of freshly built item rows.
     */
    @Autowired
    private InsuranceOrderMapper insuranceOrderMapper;

    @Autowired
    private InsuranceOrderItemMapper insuranceOrderItemMapper;

    @Autowired
    private MerchantInsuranceOrderMapper merchantInsuranceOrderMapper;

    @Autowired
    private MerchantInsuranceItemMapper merchantInsuranceItemMapper;

    /**
     * Used only for saveBatch of the insurance item rows built in createInsuranceOrder. Every
     * later update of those rows goes through insuranceOrderItemMapper.
     */
    @Autowired
    private IInsuranceOrderItemService iInsuranceOrderItemService;

    /**
     * Used only for saveBatch of the merchant item rows built per provider in
     * createInsuranceOrder. Retire and status updates use merchantInsuranceItemMapper.
     */
    @Autowired
    private IMerchantInsuranceItemService iMerchantInsuranceItemService;

    /**
     * Each call gets the general order number, the order currency, an amount and the target
     * supplier currency. Its result is rounded to 2 places before it is stored.
     */
    @Autowired
    private PayCurrencyConvertUtil payCurrencyConvertUtil;

    /**
     * Receives the AdPaymentCreateInfo built at the end of after-sale creation. Its return value
     * becomes createInsuranceOrder's result in that case.
     */
    @Autowired
    private AdPaymentDomain adPaymentDomain;

    /**
     * Converts the after-sale sale total from the order currency into the pay currency, given the
     * general order number.
     */
    @Autowired
    private PayPolicyUtil payPolicyUtil;

    /**
     * 售前订单前缀
     */
    private static final String ANCILLARY_INSURANCE_PREFIX = "INS";

    /**
     * 售前订单明细前缀
     */
    private static final String ANCILLARY_INSURANCE_ITEM_PREFIX = "AIIP";

    /**
     * 售前供应商订单前缀
     */
    private static final String ANCILLARY_MERCHANT_INSURANCE_PREFIX = "SP";

    /**
     * 售前供应商订单明细前缀
     */
    private static final String ANCILLARY_MERCHANT_INSURANCE_ITEM_PREFIX = "AMIIP";

    /**
     * USD币种
     */
    private static final String USD_CURRENCY = "USD";

    /**
     * EUR币种
     */
    private static final String EUR_CURRENCY = "EUR";

    /**
     * Used only to parse issuedTime in alterInsuranceOrder. Seconds are required, and the pattern
     * has no fraction or zone.
     */
    private static final DateTimeFormatter ISSUED_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Loads the general order whose status gates pre-sale creation and reset.
     */
    @Autowired
    private IOrderGeneralService orderGeneralService;

    /**
     * General order statuses after which pre-sale ancillaries can no longer be added, replaced or
     * reset.
     */
    private static final List<Integer> finalStatusList = Arrays.asList(
            OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(), OrderStatusEnum.ISSUING.getGeneralOrderCode(),
            OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode(), OrderStatusEnum.ISSUED.getGeneralOrderCode(),
            OrderStatusEnum.CLOSED.getGeneralOrderCode());

    /**
     * Creates the insurance order, its items, and one merchant order with items per provider, all
     * in one transaction. A pre-sale request first logically deletes any active order with the
     * same type, provider and bundle flag. Returns the insurance order number, or the ad payment
     * result for after-sale orders.
     */
    @Transactional
    public String createInsuranceOrder(InsuranceOrderReq insuranceOrderReq) {

        // Filled in only after the items are built, because its total comes from their rounded
        // sale prices. The after-sale branch reads it again for the ad payment amount and
        // currency.
        InsuranceOrder insuranceOrder = new InsuranceOrder();

        // Every number generated below starts with orderNo, and earlier rows are retired by
        // matching it.
        String orderNo = insuranceOrderReq.getOrderNo();
        String bizNo = insuranceOrderReq.getBizNo();
        String productType = insuranceOrderReq.getProductType();

        // These flags, and getIncluded further down, are unboxed in conditions and ternaries, so
        // each must be non-null.
        Boolean isAfterSale = insuranceOrderReq.getIsAfterSale();
        Boolean isAncillaryBundle = insuranceOrderReq.getIsAncillaryBundle();

        // 判断售前商品单是否已经操作过
        if (!insuranceOrderReq.getIsAfterSale()) {
            // Pre-sale changes are refused once the general order is in a status of
            // finalStatusList. After-sale requests skip this check.
            OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
            // A general order row is expected for orderNo. Its status is compared with the
            // general-order codes collected in finalStatusList.
            if (finalStatusList.contains(one.getOrderStatus())) {
                log.info("已经支付的订单不允许再次操作售前辅营 existInsuranceOrder:{}", orderNo);
                throw new ReservationException("could not change this order's product");
            }
        }

        // 判断是否已经购买过保险产品
        if (!isAfterSale) {
            // selectOne expects at most one active row for this order, product type, provider and
            // bundle flag. The block below keeps it that way by logically deleting the previous
            // one before a new one is inserted.
            InsuranceOrder existInsuranceOrder = insuranceOrderMapper.selectOne(
                    new QueryWrapper<InsuranceOrder>().eq("order_no", orderNo)
                            .eq("product_type", insuranceOrderReq.getProductType())
                            .eq("product_provider", insuranceOrderReq.getProductProvider())
                            .eq("is_ancillary_bundle", isAncillaryBundle ? 1 : 0).eq("logical_delete", 0));
            // At most one active row is expected here. The retire steps below touch only rows with
            // its insurance order number.
            if (ObjectUtils.isNotEmpty(existInsuranceOrder)) {
                // 逻辑删除 主表、明细表、供应商主表、供应商子表
                String insuranceOrderNo = existInsuranceOrder.getInsuranceOrderNo();
                // 主表、明细表变更订单明细状态
                InsuranceOrder insuranceOrder1 = new InsuranceOrder();
                // The blank entity carries only logicalDelete, so the rows keep their status and
                // prices. Unlike resetInsuranceOrder, no update time is written.
                insuranceOrder1.setLogicalDelete(1);
                insuranceOrderMapper.update(insuranceOrder1,
                        new UpdateWrapper<InsuranceOrder>().eq("order_no", orderNo).eq("insurance_order_no", insuranceOrderNo));
                InsuranceOrderItem insuranceOrderItem = new InsuranceOrderItem();
                insuranceOrderItem.setLogicalDelete(1);
                // One update covers every item created with the old insurance order, because all
                // of its items share that number.
                insuranceOrderItemMapper.update(insuranceOrderItem,
                        new UpdateWrapper<InsuranceOrderItem>().eq("order_no", orderNo).eq("insurance_order_no", insuranceOrderNo));
                // 供应商主表、子表变更订单明细状态
                MerchantInsuranceOrder merchantInsuranceOrder = new MerchantInsuranceOrder();
                merchantInsuranceOrder.setLogicalDelete(1);
                merchantInsuranceOrderMapper.update(merchantInsuranceOrder,
                        new UpdateWrapper<MerchantInsuranceOrder>().eq("order_no", orderNo)
                                .eq("insurance_order_no", insuranceOrderNo));
                MerchantInsuranceItem merchantInsuranceItem = new MerchantInsuranceItem();
                merchantInsuranceItem.setLogicalDelete(1);
                // The merchant item table stores the order number in merchant_order_no and the
                // insurance order number in merchant_insurance_order_no, as set further down.
                merchantInsuranceItemMapper.update(merchantInsuranceItem,
                        new UpdateWrapper<MerchantInsuranceItem>().eq("merchant_order_no", orderNo).eq("merchant_insurance_order_no", insuranceOrderNo));
            }
        }

        // 计算保险订单号
        // order_no + INS + 0 + count(其他所有的保险主表记录数 + 1)
        Long selectCount = insuranceOrderMapper.selectCount(new QueryWrapper<InsuranceOrder>().eq("order_no", orderNo));
        // selectCount has no logical_delete condition and counts after-sale rows too, so retired
        // orders still count and a replacement never reuses a number. For example, with two
        // earlier rows for order X the new number is XINS03. With nine earlier rows it is XINS010,
        // because the 0 is a literal and not padding.
        Long countAddOne = selectCount + 1;
        String insuranceOrderUUID = orderNo + ANCILLARY_INSURANCE_PREFIX + "0" + countAddOne;

        // 1. 存储保险明细表
        List<InsuranceOrderItem> insuranceOrderItemList = insuranceOrderReq.getInsuranceList().stream().map(insuranceReq -> {
            InsuranceOrderItem insuranceOrderItem = new InsuranceOrderItem();
            insuranceOrderItem.setOrderNo(orderNo);
            insuranceOrderItem.setBizNo(bizNo);
            insuranceOrderItem.setInsuranceNo(ANCILLARY_INSURANCE_ITEM_PREFIX + UUIDGenerator.getUUID());
            insuranceOrderItem.setInsuranceOrderNo(insuranceOrderUUID);

            insuranceOrderItem.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
            insuranceOrderItem.setPassengerNo(insuranceReq.getPassengerNo());
            insuranceOrderItem.setInsuranceType(insuranceReq.getInsuranceType());
            // The per-item rule map is stored as a JSON string. getInsuranceOrder parses it back
            // into a Map.
            insuranceOrderItem.setRuleDetailMap(JSONObject.toJSONString(insuranceReq.getRuleDetailMap()));

            // Prices are rounded to 2 places before they are stored; promotionPrice is stored as
            // received.
            insuranceOrderItem.setCostPrice(BigDecimalUtil.customRound(insuranceReq.getCostPrice(), 2));
            BigDecimal markUpPrice = BigDecimalUtil.customRound(insuranceReq.getMarkUpPrice(), 2);
            insuranceOrderItem.setMarkUpPrice(markUpPrice);
            insuranceOrderItem.setSalePrice(BigDecimalUtil.customRound(insuranceReq.getSalePrice(), 2));
            insuranceOrderItem.setPromotionPrice(insuranceReq.getPromotionPrice());

            // Provider-specific columns here depend on the order-level productProvider. The
            // merchant loop below uses each item's own provider instead.
            if (StrUtil.equals(insuranceOrderReq.getProductProvider(), InsuranceProviderEnum.AirHelp.getType())) {
                // Without a tax value, euTaxPrice and itemProfit both stay unset. For example, a
                // markup of 5.00 and a tax of 1.20 give an item profit of 3.80.
                if (insuranceReq.getEuTaxPrice() != null) {
                    BigDecimal euTaxPrice = BigDecimalUtil.customRound(insuranceReq.getEuTaxPrice(), 2);
                    insuranceOrderItem.setEuTaxPrice(euTaxPrice);
                    // 利润 = 加价 - 税款
                    BigDecimal itemProfit = BigDecimalUtil.customRound(markUpPrice.subtract(euTaxPrice), 2);
                    insuranceOrderItem.setItemProfit(itemProfit);
                }
            }

            if (StrUtil.equals(insuranceOrderReq.getProductProvider(), InsuranceProviderEnum.Koala.getType())) {
                // itemPrice is kept only for this provider. getInsuranceOrder returns it when it
                // is present.
                insuranceOrderItem.setItemPrice(BigDecimalUtil.customRound(insuranceReq.getItemPrice(), 2));
            }

            insuranceOrderItem.setCreateTime(LocalDateTime.now());
            insuranceOrderItem.setCreateUser("ADMIN");
            insuranceOrderItem.setLogicalDelete(0);

            return insuranceOrderItem;

        }).collect(Collectors.toList());

        // Items and main row share the insurance order number and are written in one transaction,
        // so a failure in any later insert rolls all of them back.
        iInsuranceOrderItemService.saveBatch(insuranceOrderItemList);

        // 2. 存储保险主表
        insuranceOrder.setInsuranceOrderNo(insuranceOrderUUID);
        insuranceOrder.setOrderNo(orderNo);
        insuranceOrder.setBizNo(bizNo);
        insuranceOrder.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
        // The request's included flag is unboxed here, so a null value fails before the main row
        // is written, although the items are already in the batch.
        insuranceOrder.setIncluded(insuranceOrderReq.getIncluded() ? 1 : 0);
        insuranceOrder.setIsAfterSale(isAfterSale ? 1 : 0);
        insuranceOrder.setIsAncillaryBundle(isAncillaryBundle ? 1 : 0);

        // The flag is written only when explicitly true; a null or false value leaves the column
        // unset.
        if (ObjectUtil.isNotNull(insuranceOrderReq.getOnPaymentPage()) &&
                insuranceOrderReq.getOnPaymentPage()) {
            // 购买页
            insuranceOrder.setOnPaymentPage(1);
        }
        if (ObjectUtil.isNotNull(insuranceOrderReq.getIsPopUps()) &&
                insuranceOrderReq.getIsPopUps()) {
            // 弹出保险页
            insuranceOrder.setIsPopUps(1);
        }

        // 根据售后及打包标识确定下单渠道
        String channel;
        // For example, an after-sale bundle request maps to MMB_ANCILLARY_BUNDLE, and a pre-sale
        // request without the bundle flag maps to IN_FUNNEL. getInsuranceOrder later hides both
        // bundle channels from its result.
        if (isAfterSale && isAncillaryBundle) {
            channel = OrderChannelEnum.MMB_ANCILLARY_BUNDLE.getValue();
        } else if (isAfterSale) {
            channel = OrderChannelEnum.MMB.getValue();
        } else if (isAncillaryBundle) {
            channel = OrderChannelEnum.IN_FUNNEL_ANCILLARY_BUNDLE.getValue();
        } else {
            channel = OrderChannelEnum.IN_FUNNEL.getValue();
        }

        insuranceOrder.setChannel(channel);

        insuranceOrder.setCurrency(insuranceOrderReq.getCurrency());
        insuranceOrder.setExchangeRate("");
        // The total is the sum of the rounded item sale prices. For example, 12.50 + 7.25 gives
        // 19.75, and an empty list gives 0.
        BigDecimal insuranceTotalPrice = insuranceOrderItemList.stream()
                .map(InsuranceOrderItem::getSalePrice).reduce(BigDecimal.ZERO, BigDecimal::add);
        insuranceOrder.setTotalSalePrice(BigDecimalUtil.customRound(insuranceTotalPrice, 2));
        insuranceOrder.setCostMarkUpCurrency(insuranceOrderReq.getCostMarkUpCurrency());
        insuranceOrder.setCreateTime(LocalDateTime.now());
        insuranceOrder.setCreateUser("ADMIN");
        insuranceOrder.setLogicalDelete(0);
        // The same order-level rule map is also serialised onto every merchant order created
        // below.
        insuranceOrder.setRuleDetailMap(JSONObject.toJSONString(insuranceOrderReq.getInsuranceOrderRuleDetailMap()));
        insuranceOrder.setProductType(insuranceOrderReq.getProductType());
        insuranceOrder.setProductProvider(insuranceOrderReq.getProductProvider());

        insuranceOrderMapper.insert(insuranceOrder);

        // These three hold the settlement data of the provider handled last in the loop and are
        // read only for after-sale orders. With an empty insurance list the loop never runs, and
        // they stay null, zero and null.
        String protectionProvider = null;
        BigDecimal protectionProviderSettlePrice = BigDecimal.ZERO;
        String protectionProviderSettleCurrency = null;
        // The merchant sequence starts at the main order's count. The first merchant number
        // therefore ends with the same digits as its insurance order number.
        long merchantSeq = countAddOne;

        // Each provider gets its own merchant order and item rows. Collectors.groupingBy rejects a
        // null key, so every InsuranceReq must carry a provider.
        Map<String, List<InsuranceReq>> protectionProviderMap = insuranceOrderReq.getInsuranceList().stream()
                .collect(Collectors.groupingBy(InsuranceReq::getProvider, Collectors.toList()));
        for (Map.Entry<String, List<InsuranceReq>> entry : protectionProviderMap.entrySet()) {
            // 3.1 存储供应商保险明细表 insuranceProvider
            String provider = entry.getKey();
            // groupingBy with toList keeps each provider's items in the order of the request list.
            List<InsuranceReq> insuranceReqList = entry.getValue();

            // 3. 存储供应商保险主表
            MerchantInsuranceOrder merchantInsuranceOrder = new MerchantInsuranceOrder();
            // Built from insuranceOrderUUID and a count that starts at countAddOne and rises by one
            // for each further provider. For example, "XINS03" gives "XINS03SP03", then "XINS03SP04".
            String merchantInsuranceOrderNo = insuranceOrderUUID + ANCILLARY_MERCHANT_INSURANCE_PREFIX + "0" + merchantSeq++;
            // 4. 存储供应商保险子表
            List<MerchantInsuranceItem> merchantInsuranceItemList = insuranceReqList.stream().map(newInsurance -> {
                // Two numbers link the merchant item upward. MerchantOrderNoRelate points to its
                // merchant order, and MerchantInsuranceOrderNo points to the insurance order. The
                // retire and status updates match on the latter.
                MerchantInsuranceItem merchantInsuranceItemEntity = new MerchantInsuranceItem();
                // 供应商主表订单号
                merchantInsuranceItemEntity.setMerchantOrderNoRelate(merchantInsuranceOrderNo);
                // 售前订单号
                merchantInsuranceItemEntity.setMerchantOrderNo(orderNo);
                merchantInsuranceItemEntity.setBizNo(bizNo);
                // 供应商子表订单号
                merchantInsuranceItemEntity.setMerchantInsuranceNo(ANCILLARY_MERCHANT_INSURANCE_ITEM_PREFIX + UUIDGenerator.getUUID());

                // 售前保险订单号
                merchantInsuranceItemEntity.setMerchantInsuranceOrderNo(insuranceOrderUUID);
                merchantInsuranceItemEntity.setProvider(provider);
                merchantInsuranceItemEntity.setStatus(OrderStatusEnum.INITIALIZED.getSupplierOrderCode());
                merchantInsuranceItemEntity.setPassengerNo(newInsurance.getPassengerNo());
                merchantInsuranceItemEntity.setInsuranceType(newInsurance.getInsuranceType());
                merchantInsuranceItemEntity.setRuleDetailMap(JSONObject.toJSONString(newInsurance.getRuleDetailMap()));

                // The cost and markup come in the order currency and are converted for the
                // supplier, then rounded to 2 places.
                if (StrUtil.equals(provider, InsuranceProviderEnum.Koala.getType())) {
                    // In this branch purchasePrice and toPrice hold the same converted cost, so
                    // the merchant total is the sum of the converted costs.
                    BigDecimal purchasePriceEur = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, insuranceOrderReq.getCurrency(), newInsurance.getCostPrice(), EUR_CURRENCY), 2);
                    merchantInsuranceItemEntity.setPurchasePrice(purchasePriceEur);
                    BigDecimal markUpPrice = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, insuranceOrderReq.getCurrency(), newInsurance.getMarkUpPrice(), EUR_CURRENCY), 2);
                    merchantInsuranceItemEntity.setMarkUpPrice(BigDecimalUtil.customRound(markUpPrice, 2));
                    merchantInsuranceItemEntity.setToPrice(purchasePriceEur);
                } else if (StrUtil.equals(provider, InsuranceProviderEnum.TripAdd.getType())) {

                    BigDecimal purchasePriceEur = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, insuranceOrderReq.getCurrency(), newInsurance.getCostPrice(), EUR_CURRENCY), 2);
                    merchantInsuranceItemEntity.setPurchasePrice(purchasePriceEur);
                    // productOfferId takes the item's insuranceRefId and is written only for this
                    // provider.
                    merchantInsuranceItemEntity.setProductOfferId(newInsurance.getInsuranceRefId());
                    BigDecimal markUpPrice = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, insuranceOrderReq.getCurrency(), newInsurance.getMarkUpPrice(), EUR_CURRENCY), 2);
                    merchantInsuranceItemEntity.setMarkUpPrice(BigDecimalUtil.customRound(markUpPrice, 2));
                    merchantInsuranceItemEntity.setToPrice(purchasePriceEur);
                } else if (StrUtil.equals(provider, InsuranceProviderEnum.AirHelp.getType())) {
                    // 计算出EUR成本价
                    BigDecimal purchasePriceEur = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, insuranceOrderReq.getCurrency(), newInsurance.getCostPrice(), EUR_CURRENCY), 2);
                    merchantInsuranceItemEntity.setPurchasePrice(purchasePriceEur);
                    BigDecimal markUpPriceEur = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, insuranceOrderReq.getCurrency(), newInsurance.getMarkUpPrice(), EUR_CURRENCY), 2);
                    merchantInsuranceItemEntity.setMarkUpPrice(BigDecimalUtil.customRound(markUpPriceEur, 2));
                    // 计算含税价格
                    if (newInsurance.getEuTaxPrice() != null) {
                        BigDecimal euTaxPriceEur = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo,
                                insuranceOrderReq.getCurrency(),
                                newInsurance.getEuTaxPrice(),
                                EUR_CURRENCY), 2);
                        merchantInsuranceItemEntity.setEuTaxPrice(euTaxPriceEur);
                        // AirHelp's supplier price includes the EU tax. For example, purchase
                        // 20.00 EUR plus tax 3.80 EUR gives toPrice 23.80 EUR.
                        purchasePriceEur = BigDecimalUtil.customRound(purchasePriceEur.add(euTaxPriceEur), 2);
                    }

                    merchantInsuranceItemEntity.setToPrice(purchasePriceEur);
                } else if (StrUtil.equals(provider, InsuranceProviderEnum.Self_owned.getType())) {

                    // This branch converts into USD instead of EUR, and purchasePrice and toPrice
                    // again hold the same converted cost.
                    BigDecimal purchasePriceUsd = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, insuranceOrderReq.getCurrency(), newInsurance.getCostPrice(), USD_CURRENCY), 2);
                    merchantInsuranceItemEntity.setPurchasePrice(purchasePriceUsd);
                    BigDecimal markUpPriceUsd = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, insuranceOrderReq.getCurrency(), newInsurance.getMarkUpPrice(), USD_CURRENCY), 2);
                    merchantInsuranceItemEntity.setMarkUpPrice(markUpPriceUsd);
                    merchantInsuranceItemEntity.setToPrice(purchasePriceUsd);

                } else {
                    // 3.2 其他供应商不做币种转换
                    BigDecimal purchasePrice = BigDecimalUtil.customRound(newInsurance.getCostPrice(), 2);
                    merchantInsuranceItemEntity.setPurchasePrice(purchasePrice);
                    merchantInsuranceItemEntity.setMarkUpPrice(BigDecimalUtil.customRound(newInsurance.getMarkUpPrice(), 2));
                    merchantInsuranceItemEntity.setToPrice(purchasePrice);
                }

                merchantInsuranceItemEntity.setCreateTime(LocalDateTime.now());
                merchantInsuranceItemEntity.setCreateUser("ADMIN");
                merchantInsuranceItemEntity.setLogicalDelete(0);
                return merchantInsuranceItemEntity;
            }).collect(Collectors.toList());

            // The merchant items are saved before their merchant order row, and both writes belong
            // to the same transaction as the insurance rows.
            iMerchantInsuranceItemService.saveBatch(merchantInsuranceItemList);

            merchantInsuranceOrder.setMerchantInsuranceOrderNo(merchantInsuranceOrderNo);
            merchantInsuranceOrder.setOrderNo(orderNo);
            merchantInsuranceOrder.setBizNo(bizNo);
            merchantInsuranceOrder.setInsuranceOrderNo(insuranceOrderUUID);

            // providerOrderNo starts empty. alterInsuranceOrder writes the supplier's number when
            // the status becomes ISSUED.
            merchantInsuranceOrder.setProviderOrderNo("");
            merchantInsuranceOrder.setProduct(insuranceOrderReq.getProductType());

            merchantInsuranceOrder.setProvider(provider);
            merchantInsuranceOrder.setStatus(OrderStatusEnum.INITIALIZED.getSupplierOrderCode());
            // Every merchant order created here is written with isSelf 0, whatever the provider.
            merchantInsuranceOrder.setIsSelf(0);
            merchantInsuranceOrder.setIsAfterSale(isAfterSale ? 1 : 0);
            merchantInsuranceOrder.setIsAncillaryBundle(isAncillaryBundle ? 1 : 0);

            if (ObjectUtil.isNotNull(insuranceOrderReq.getOnPaymentPage()) &&
                    insuranceOrderReq.getOnPaymentPage()) {
                // 购买页
                merchantInsuranceOrder.setOnPaymentPage(1);
            }
            if (ObjectUtil.isNotNull(insuranceOrderReq.getIsPopUps()) &&
                    insuranceOrderReq.getIsPopUps()) {
                merchantInsuranceOrder.setOnPaymentPage(1);
            }

            // Koala, TripAdd and AirHelp items were converted to EUR above, and Self_owned items
            // to USD. This switch must stay in step with those branches, because purchasePrice
            // below sums toPrice values in this currency.
            if (StrUtil.equals(provider, InsuranceProviderEnum.Koala.getType())) {
                merchantInsuranceOrder.setCurrency(EUR_CURRENCY);
            } else if (StrUtil.equals(provider, InsuranceProviderEnum.TripAdd.getType())) {
                merchantInsuranceOrder.setCurrency(EUR_CURRENCY);
                // Only this provider's merchant order stores the request-level bundlePrice.
                merchantInsuranceOrder.setBundlePrice(insuranceOrderReq.getBundlePrice());
            } else if (StrUtil.equals(provider, InsuranceProviderEnum.AirHelp.getType())) {
                merchantInsuranceOrder.setCurrency(EUR_CURRENCY);
            } else if (StrUtil.equals(provider, InsuranceProviderEnum.Self_owned.getType())) {
                merchantInsuranceOrder.setCurrency(USD_CURRENCY);
            } else {
                merchantInsuranceOrder.setCurrency(insuranceOrderReq.getCurrency());
            }

            // For example, items with toPrice 23.80 and 15.00 give a merchant purchase price of
            // 38.80.
            BigDecimal merchantInsuranceTotalPrice = merchantInsuranceItemList.stream().map(MerchantInsuranceItem::getToPrice).reduce(BigDecimal.ZERO, BigDecimal::add);
            merchantInsuranceOrder.setPurchasePrice(BigDecimalUtil.customRound(merchantInsuranceTotalPrice, 2));
            // The merchant order takes the request's referenceId, while each item of one provider
            // branch above takes its own insuranceRefId.
            merchantInsuranceOrder.setInsuranceRefId(insuranceOrderReq.getReferenceId());
            merchantInsuranceOrder.setRuleDetailMap(JSONObject.toJSONString(insuranceOrderReq.getInsuranceOrderRuleDetailMap()));

            merchantInsuranceOrder.setCreateTime(LocalDateTime.now());
            merchantInsuranceOrder.setCreateUser("ADMIN");
            merchantInsuranceOrder.setLogicalDelete(0);

            merchantInsuranceOrderMapper.insert(merchantInsuranceOrder);

            // The grouping map's iteration order is not specified. With several providers, which
            // one is treated as last is therefore not set by the order of the request list.
            if (isAfterSale) {
                // 售后订单按一个供应商结算，以最后一个供应商为准
                protectionProvider = provider;
                // Recomputed from the same toPrice values as the merchant purchasePrice above.
                // Each iteration overwrites the three settlement values.
                protectionProviderSettlePrice = merchantInsuranceItemList.stream().map(MerchantInsuranceItem::getToPrice).reduce(BigDecimal.ZERO, BigDecimal::add);
                protectionProviderSettleCurrency = merchantInsuranceOrder.getCurrency();
            }
        }

        // After-sale orders also create an ad payment order and return its result instead of the
        // insurance order number.
        if (isAfterSale) {
            log.info("orderNo:{}, into create adPayment relate protection {} order", orderNo, productType);
            // Only after-sale requests reach this point. Pre-sale requests skip to the final
            // return with the insurance order number.
            AdPaymentCreateInfo adPaymentCreateInfo = new AdPaymentCreateInfo();
            adPaymentCreateInfo.setOrderNo(orderNo);
            // A product type not listed here leaves the ad payment product type unset.
            if (StrUtil.equals("SMS", productType)) {
                adPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.SMS.getValue());
            } else if (StrUtil.equals("BRB", productType)) {
                adPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.BRB.getValue());
            } else if (StrUtil.equals("CIM", productType)) {
                adPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.CIM.getValue());
            } else if (StrUtil.equals("AH", productType)) {
                adPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.AH.getValue());
            }
            // The product order number links the ad payment back to the insurance order just
            // created.
            adPaymentCreateInfo.setProductOrderNo(insuranceOrderUUID);
            // The amount is the total sale price already set on the in-memory main row, in the
            // request currency.
            BigDecimal protectionSalePrice = insuranceOrder.getTotalSalePrice();
            String orderCurrency = insuranceOrder.getCurrency();
            adPaymentCreateInfo.setOrderAmount(protectionSalePrice);
            adPaymentCreateInfo.setOrderCurrency(orderCurrency);
            // The sale total stays in the order currency, and payPolicyUtil converts it into the
            // pay currency, which is then rounded to 2 places.
            PriceCurrencyDTO priceCurrencyDTO = payPolicyUtil.convertPayAmount(orderNo, orderCurrency, protectionSalePrice);
            adPaymentCreateInfo.setPayAmount(BigDecimalUtil.customRound(priceCurrencyDTO.getAmount(), 2));
            adPaymentCreateInfo.setPayCurrency(priceCurrencyDTO.getCurrency());
            adPaymentCreateInfo.setSupplier(protectionProvider);
            // The settlement amount is in the last provider's merchant currency, not in the pay
            // currency.
            adPaymentCreateInfo.setSupplierSettleAmount(protectionProviderSettlePrice);
            adPaymentCreateInfo.setSupplierSettleCurrency(protectionProviderSettleCurrency);
            // Any exception from the ad payment call leaves this method without a return value and
            // ends the transaction.
            return adPaymentDomain.createAdPaymentOrder(adPaymentCreateInfo);
        }

        // Pre-sale callers get the new insurance order number, for example XINS03.
        return insuranceOrderUUID;
    }

    /**
     * rollbackFor covers checked exceptions too, so the four logical deletes are undone together
     * on any failure.
     */
    @Transactional(rollbackFor = Exception.class)
    public String resetInsuranceOrder(InsuranceOrderResetReq insuranceOrderResetReq) {

        String orderNo = insuranceOrderResetReq.getOrderNo();
        String productType = insuranceOrderResetReq.getProductType();
        String productProvider = insuranceOrderResetReq.getProductProvider();
        // isAncillaryBundle is unboxed in the query below, so it must be non-null.
        Boolean isAncillaryBundle = insuranceOrderResetReq.getIsAncillaryBundle();

        // Uses the same status gate as createInsuranceOrder: once the general order reaches a
        // status in finalStatusList, nothing can be reset.
        OrderGeneral one = orderGeneralService.lambdaQuery().eq(OrderGeneral::getOrderNo, orderNo).one();
        if (finalStatusList.contains(one.getOrderStatus())) {
            log.info("已经支付的订单不允许再次操作售前辅营 existInsuranceOrder:{}", orderNo);
            throw new ReservationException(
                    "could not change this order's product");
        }

        // 判断是否已经购买过保险产品
        InsuranceOrder existInsuranceOrder = insuranceOrderMapper.selectOne(
                new QueryWrapper<InsuranceOrder>().eq("order_no", orderNo).eq("product_type", productType)
                        .eq("product_provider", productProvider).eq("is_ancillary_bundle", isAncillaryBundle ? 1 : 0)
                        .eq("logical_delete", 0));
        // existInsuranceOrder can be null at this point, and then the log shows null.
        log.info("{} resetInsuranceOrder {}", productType, JSON.toJSONString(existInsuranceOrder));

        if (ObjectUtils.isNotEmpty(existInsuranceOrder)) {
            // 逻辑删除 主表、明细表、供应商主表、供应商子表
            String insuranceOrderNo = existInsuranceOrder.getInsuranceOrderNo();

            // One timestamp is shared by all four updates, so the retired rows carry the same
            // update time.
            LocalDateTime now = LocalDateTime.now();

            // 主表、明细表变更订单明细状态
            InsuranceOrder insuranceOrder1 = new InsuranceOrder();
            insuranceOrder1.setLogicalDelete(1);
            insuranceOrder1.setUpdateTime(now);
            // Rows are matched by general order number and insurance order number. Items and
            // merchant rows of that order are retired in the same way below.
            insuranceOrderMapper.update(insuranceOrder1, new UpdateWrapper<InsuranceOrder>().eq("order_no", orderNo)
                    .eq("insurance_order_no", insuranceOrderNo));
            InsuranceOrderItem insuranceOrderItem = new InsuranceOrderItem();
            insuranceOrderItem.setLogicalDelete(1);
            insuranceOrderItem.setUpdateTime(now);
            insuranceOrderItemMapper.update(insuranceOrderItem,
                    new UpdateWrapper<InsuranceOrderItem>().eq("order_no", orderNo).eq("insurance_order_no", insuranceOrderNo));

            // 供应商主表、子表变更订单明细状态
            MerchantInsuranceOrder merchantInsuranceOrder = new MerchantInsuranceOrder();
            merchantInsuranceOrder.setLogicalDelete(1);
            merchantInsuranceOrder.setUpdateTime(now);
            merchantInsuranceOrderMapper.update(merchantInsuranceOrder,
                    new UpdateWrapper<MerchantInsuranceOrder>().eq("order_no", orderNo).eq("insurance_order_no", insuranceOrderNo));
            MerchantInsuranceItem merchantInsuranceItem = new MerchantInsuranceItem();
            merchantInsuranceItem.setLogicalDelete(1);
            merchantInsuranceItem.setUpdateTime(now);
            // Merchant items keep the general order number in merchant_order_no, so the filter
            // uses that column rather than order_no.
            merchantInsuranceItemMapper.update(merchantInsuranceItem,
                    new UpdateWrapper<MerchantInsuranceItem>().eq("merchant_order_no", orderNo).eq("merchant_insurance_order_no", insuranceOrderNo));
            log.info("{} insurance order {} has been reset", insuranceOrderNo, productType);
            // The returned text names the retired insurance order and product type. Callers get a
            // message, not a status code.
            return insuranceOrderNo + " insurance order " + productType + " has been reset";
        }

        // Returns a message instead of throwing when nothing active matches.
        return orderNo + " No purchase insurance : " + productType;
    }

    /**
     * Hepstar is handled per order: every active Hepstar insurance order under orderNo is updated,
     * and insuranceOrderNo is not used to pick rows. Other providers update only the rows with
     * insuranceOrderNo. Returns 200 on every path that does not throw.
     */
    @Transactional
    public int alterInsuranceOrder(String orderNo, String insuranceOrderNo, OrderStatusEnum orderStatusEnum, String providerNo, String issuedTime, Map<String, String> productCode2PolicyNumberMap, String provider) {
        // One status enum gives two codes: the product code goes to the insurance order and item
        // tables, and the supplier code goes to both merchant tables.
        int productOrderStatus = orderStatusEnum.getProductOrderCode();
        int supplierOrderStatus = orderStatusEnum.getSupplierOrderCode();

        LocalDateTime issuedLocalDateTime = null;
        // issuedTime must match ISSUED_FORMATTER exactly, or LocalDateTime.parse throws and no
        // table is updated. When it is null, no issued time is written.
        if (issuedTime != null) {
            issuedLocalDateTime = LocalDateTime.parse(issuedTime, ISSUED_FORMATTER);
        }

        List<InsuranceOrder> insuranceHepstarOrderList = new ArrayList<>();
        // For this provider, the active insurance orders of orderNo with that provider are loaded
        // once and reused by every update below. For any other provider the list stays empty and
        // insuranceOrderNo picks the rows.
        if (StrUtil.equals(InsuranceProviderEnum.Hepstar.getType(), provider)) {
            insuranceHepstarOrderList = insuranceOrderMapper.selectList(new LambdaQueryWrapper<InsuranceOrder>()
                    .eq(InsuranceOrder::getOrderNo, orderNo)
                    .eq(InsuranceOrder::getProductProvider, provider)
                    .eq(InsuranceOrder::getLogicalDelete, 0));
        }

        // Only the fields set on these blank entities are written, since MyBatis-Plus skips null
        // fields in an entity update by default. Issued time, provider order number and policy
        // numbers are written only for ISSUED.
        InsuranceOrder insuranceOrder = new InsuranceOrder();
        insuranceOrder.setStatus(productOrderStatus);
        if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) {
            insuranceOrder.setIssuedTime(issuedLocalDateTime);
        }
        // 更新售前保险主表
        if (!StrUtil.equals(InsuranceProviderEnum.Hepstar.getType(), provider)) {
            // Matching is by insurance_order_no alone, with no logical_delete condition, so
            // retired rows with that number change as well.
            insuranceOrderMapper.update(insuranceOrder,
                    new UpdateWrapper<InsuranceOrder>().eq("insurance_order_no", insuranceOrderNo));
        } else {
            // The list is copied into an effectively final local because insuranceHepstarOrderList
            // is reassigned above, and a lambda may only capture effectively final variables. The
            // same applies to the other three copies below.
            List<InsuranceOrder> finalInsuranceHepstarOrderList = insuranceHepstarOrderList;
            // When no active order matches, this forEach and those below do nothing, so no table
            // changes for this provider.
            finalInsuranceHepstarOrderList.forEach(hepstarOrder ->
                    insuranceOrderMapper.update(insuranceOrder,
                            new UpdateWrapper<InsuranceOrder>().eq("insurance_order_no", hepstarOrder.getInsuranceOrderNo())));

        }

        InsuranceOrderItem insuranceOrderItem = new InsuranceOrderItem();
        insuranceOrderItem.setStatus(productOrderStatus);
        // 更新售前保险子表
        if (!StrUtil.equals(InsuranceProviderEnum.Hepstar.getType(), provider)) {
            // Items get the same product status code as their main row.
            insuranceOrderItemMapper.update(insuranceOrderItem, new UpdateWrapper<InsuranceOrderItem>().eq("insurance_order_no", insuranceOrderNo));
        } else {
            List<InsuranceOrder> finalInsuranceHepstarOrderList1 = insuranceHepstarOrderList;
            finalInsuranceHepstarOrderList1.forEach(hepstarOrder ->
                    insuranceOrderItemMapper.update(insuranceOrderItem,
                            new UpdateWrapper<InsuranceOrderItem>().eq("insurance_order_no", hepstarOrder.getInsuranceOrderNo())));
        }

        MerchantInsuranceOrder merchantInsuranceOrder = new MerchantInsuranceOrder();
        merchantInsuranceOrder.setStatus(supplierOrderStatus);
        if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) {
            // providerNo and issuedLocalDateTime are written only for ISSUED, and both may be null
            // when the caller has none.
            merchantInsuranceOrder.setProviderOrderNo(providerNo);
            merchantInsuranceOrder.setIssuedTime(issuedLocalDateTime);
        }

        // 更新售前供应商主表
        if (!StrUtil.equals(InsuranceProviderEnum.Hepstar.getType(), provider)) {
            merchantInsuranceOrderMapper.update(merchantInsuranceOrder,
                    new UpdateWrapper<MerchantInsuranceOrder>().eq("insurance_order_no", insuranceOrderNo));
        } else {
            List<InsuranceOrder> finalInsuranceHepstarOrderList2 = insuranceHepstarOrderList;
            finalInsuranceHepstarOrderList2.forEach(hepstarOrder ->
                    merchantInsuranceOrderMapper.update(merchantInsuranceOrder,
                            new UpdateWrapper<MerchantInsuranceOrder>().eq("insurance_order_no", hepstarOrder.getInsuranceOrderNo())));

        }

        MerchantInsuranceItem merchantInsuranceItem = new MerchantInsuranceItem();
        merchantInsuranceItem.setStatus(supplierOrderStatus);
        // 更新售前供应商子表
        if (!StrUtil.equals(InsuranceProviderEnum.Hepstar.getType(), provider)) {
            // Merchant items are found through merchant_insurance_order_no, which holds the
            // insurance order number.
            merchantInsuranceItemMapper.update(merchantInsuranceItem,
                    new UpdateWrapper<MerchantInsuranceItem>().eq("merchant_insurance_order_no", insuranceOrderNo));
        } else {
            List<InsuranceOrder> finalInsuranceHepstarOrderList3 = insuranceHepstarOrderList;
            finalInsuranceHepstarOrderList3.forEach(hepstarOrder ->
                    merchantInsuranceItemMapper.update(merchantInsuranceItem,
                            new UpdateWrapper<MerchantInsuranceItem>().eq("merchant_insurance_order_no", hepstarOrder.getInsuranceOrderNo())));
        }

        if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) {
            log.info("{} insurance order has been issued, productMap : {}", insuranceOrderNo, JSON.toJSONString(productCode2PolicyNumberMap));

            // Policy numbers are keyed by insurance type, so every merchant item of that type
            // under the order gets the same number.
            if (CollectionUtil.isNotEmpty(productCode2PolicyNumberMap)) {
                // Each entry runs its own update. For example, a map with type A to P1 and type B
                // to P2 writes P1 to the items of type A and P2 to the items of type B.
                for (Map.Entry<String, String> entry : productCode2PolicyNumberMap.entrySet()) {
                    MerchantInsuranceItem merchantInsuranceItem1 = new MerchantInsuranceItem();
                    merchantInsuranceItem1.setPolicyNumber(entry.getValue());
                    // A failure is logged and the loop moves on to the next entry instead of
                    // ending the method.
                    try {
                        if (!StrUtil.equals(InsuranceProviderEnum.Hepstar.getType(), provider)) {
                            merchantInsuranceItemMapper.update(merchantInsuranceItem1,
                                    new LambdaUpdateWrapper<MerchantInsuranceItem>()
                                            .eq(MerchantInsuranceItem::getMerchantInsuranceOrderNo, insuranceOrderNo)
                                            .eq(MerchantInsuranceItem::getInsuranceType, entry.getKey()));
                        } else {
                            List<InsuranceOrder> finalInsuranceHepstarOrderList4 = insuranceHepstarOrderList;
                            finalInsuranceHepstarOrderList4.forEach(hepstarOrder ->
                                    merchantInsuranceItemMapper.update(merchantInsuranceItem1,
                                            new LambdaUpdateWrapper<MerchantInsuranceItem>()
                                                    .eq(MerchantInsuranceItem::getMerchantInsuranceOrderNo, hepstarOrder.getInsuranceOrderNo())
                                                    .eq(MerchantInsuranceItem::getInsuranceType, entry.getKey())));
                        }
                    } catch (Exception e) {
                        log.error("{} insurance order policy number has been error :", insuranceOrderNo, e);
                    }
                }
            }
            log.info("{} insurance order policy number has been store", insuranceOrderNo);
        }
        // The value carries no row count. Even an empty per-order list returns it, and failures
        // such as an unparseable issuedTime surface only as exceptions.
        return 200;
    }

    /**
     * The argument is matched against order_no, so it takes the order number, not an insurance
     * order number.
     */
    public List<com.pribedor.flight.reservation.model.resp.InsuranceOrder> getInsuranceOrder(String insuranceOrderNo) {

        // Filled by the filtered forEach below. Each entry is later given its items by insurance
        // order number.
        List<com.pribedor.flight.reservation.model.resp.InsuranceOrder> insuranceOrderRespList = new ArrayList<>();

        // 主表查询
        List<InsuranceOrder> insuranceOrderList = insuranceOrderMapper.selectList(
                new QueryWrapper<InsuranceOrder>().eq("order_no", insuranceOrderNo)
                        .eq("logical_delete", 0));

        // Orders from the two bundle channels are left out of the response. Their items are still
        // loaded below but are never attached.
        insuranceOrderList.stream()
                .filter(insuranceOrder -> !(StrUtil.equals(
                        OrderChannelEnum.IN_FUNNEL_ANCILLARY_BUNDLE.getValue(), insuranceOrder.getChannel())
                        || StrUtil.equals(OrderChannelEnum.MMB_ANCILLARY_BUNDLE.getValue(), insuranceOrder.getChannel())))
                .forEach(insuranceOrder -> {

                    com.pribedor.flight.reservation.model.resp.InsuranceOrder insuranceOrderResp =
                            new com.pribedor.flight.reservation.model.resp.InsuranceOrder();

                    insuranceOrderResp.setOrderNo(insuranceOrder.getOrderNo());
                    // The stored flag is an integer, and any non-zero value becomes true.
                    insuranceOrderResp.setIsAfterSale(insuranceOrder.getIsAfterSale() != 0);

                    // A null column, or any value other than 1, leaves the response flag unset.
                    // The pop-up flag below follows the same rule.
                    if (ObjectUtil.isNotNull(insuranceOrder.getOnPaymentPage()) &&
                            insuranceOrder.getOnPaymentPage() == 1) {
                        insuranceOrderResp.setOnPaymentPage(true);
                    }

                    if (ObjectUtil.isNotNull(insuranceOrder.getIsPopUps()) &&
                            insuranceOrder.getIsPopUps() == 1) {
                        insuranceOrderResp.setIsPopUps(true);
                    }

                    // fromProductOrderCode maps the stored product status code back to its enum
                    // name.
                    insuranceOrderResp.setStatus(
                            OrderStatusEnum.fromProductOrderCode(insuranceOrder.getStatus()).name());
                    // 售前订单号
                    insuranceOrderResp.setInsuranceOrderNo(insuranceOrder.getInsuranceOrderNo());
                    insuranceOrderResp.setCurrency(insuranceOrder.getCurrency());
                    insuranceOrderResp.setTotalPromotionPrice(insuranceOrder.getTotalPromotionPrice());
                    insuranceOrderResp.setTotalSalePrice(insuranceOrder.getTotalSalePrice());
                    insuranceOrderResp.setProductProvider(insuranceOrder.getProductProvider());
                    insuranceOrderResp.setProductType(insuranceOrder.getProductType());
                    // The order-level rule map is parsed from the JSON string written at creation.
                    insuranceOrderResp.setInsuranceOrderRuleDetailMap(
                            JSONObject.parseObject(insuranceOrder.getRuleDetailMap(), Map.class));

                    insuranceOrderRespList.add(insuranceOrderResp);
                });

        List<com.pribedor.flight.reservation.model.basic.Insurance> insuranceList = new ArrayList<>();

        // Items are fetched by the same order number, independently of the channel filter applied
        // to orders above.
        List<InsuranceOrderItem> insuranceOrderItemList = insuranceOrderItemMapper.selectList(new QueryWrapper<InsuranceOrderItem>().eq("order_no",
                insuranceOrderNo).eq("logical_delete", 0));

        insuranceOrderItemList.stream().forEach(insuranceOrderItem -> {

            com.pribedor.flight.reservation.model.basic.Insurance insuranceOrderItemResp =
                    new com.pribedor.flight.reservation.model.basic.Insurance();

            insuranceOrderItemResp.setInsuranceNo(insuranceOrderItem.getInsuranceNo());
            insuranceOrderItemResp.setPassengerNo(insuranceOrderItem.getPassengerNo());

            insuranceOrderItemResp.setInsuranceType(insuranceOrderItem.getInsuranceType());
            insuranceOrderItemResp.setInsuranceOrderNo(insuranceOrderItem.getInsuranceOrderNo());
            // Item status is turned back into an enum name through the same product-code lookup
            // used for orders.
            insuranceOrderItemResp.setStatus(
                    OrderStatusEnum.fromProductOrderCode(insuranceOrderItem.getStatus()).name());
            insuranceOrderItemResp.setRuleDetailMap(
                    JSONObject.parseObject(insuranceOrderItem.getRuleDetailMap(), Map.class));

            // The item's sale price is returned as costPrice, and its promotion price as both
            // salePrice and promotionPrice.
            insuranceOrderItemResp.setCostPrice(insuranceOrderItem.getSalePrice());
            insuranceOrderItemResp.setSalePrice(insuranceOrderItem.getPromotionPrice());
            insuranceOrderItemResp.setPromotionPrice(insuranceOrderItem.getPromotionPrice());
            // itemPrice is copied only when present, so items of other providers leave it unset.
            if (insuranceOrderItem.getItemPrice() != null) {
                insuranceOrderItemResp.setItemPrice(insuranceOrderItem.getItemPrice());
            }

            insuranceList.add(insuranceOrderItemResp);
        });

        // Items are linked to orders by insurance order number; groupingBy rejects an item whose
        // insurance order number is null.
        Map<String, List<Insurance>> map =
                insuranceList.stream().collect(Collectors.groupingBy(Insurance::getInsuranceOrderNo,
                        Collectors.toList()));
        insuranceOrderRespList.stream().forEach(insuranceOrderResp -> {
            // Orders with no active items get a null list, not an empty one.
            List<Insurance> insuranceListResp = map.get(insuranceOrderResp.getInsuranceOrderNo());
            insuranceOrderResp.setInsuranceList(insuranceListResp);
        });

        // Orders keep the order in which the query returned them, each with the items grouped
        // under its number.
        return insuranceOrderRespList;
    }

}
