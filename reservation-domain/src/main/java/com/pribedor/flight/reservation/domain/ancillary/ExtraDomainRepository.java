/*
 * Records ancillary extra products bought for a flight order, across four tables: the extra order,
 * its items, one merchant order per provider and that merchant order's items. createExtraOrder
 * writes all four from a request; for pre-sale requests it first soft-deletes any active order
 * with the same product type, provider and bundle flag, and for after-sale requests it hands off
 * to AdPaymentDomain and returns that result. resetExtraOrder soft-deletes the same four record
 * sets. alterExtraOrder pushes a status, and on ISSUED the issue details, into all four.
 * getExtraOrder reads the non-bundle orders back with their items attached. The extra order number
 * is the key that links all four tables, so every write filters on it.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.gloryfares.framework.core.util.UUIDGenerator;
import com.pribedor.flight.reservation.dao.ExtraOrderItemMapper;
import com.pribedor.flight.reservation.dao.ExtraOrderMapper;
import com.pribedor.flight.reservation.dao.MerchantExtraItemMapper;
import com.pribedor.flight.reservation.dao.MerchantExtraOrderMapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.util.BigDecimalUtil;
import com.pribedor.flight.reservation.entity.ExtraOrder;
import com.pribedor.flight.reservation.entity.ExtraOrderItem;
import com.pribedor.flight.reservation.entity.MerchantExtraItem;
import com.pribedor.flight.reservation.entity.MerchantExtraOrder;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.basic.ExtraRS;
import com.pribedor.flight.reservation.model.enums.AncillaryProductTypeEnum;
import com.pribedor.flight.reservation.model.enums.InsuranceProviderEnum;
import com.pribedor.flight.reservation.model.enums.OrderChannelEnum;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.exception.ReservationException;
import com.pribedor.flight.reservation.model.req.ExtraOrderReq;
import com.pribedor.flight.reservation.model.req.ExtraOrderResetReq;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentCreateInfo;
import com.pribedor.flight.reservation.model.req.ancillary.ExtraReq;
import com.pribedor.flight.reservation.model.resp.ExtraOrderRS;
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

@Repository
public class ExtraDomainRepository {

    private static final Logger log = LoggerFactory.getLogger(ExtraDomainRepository.class);
    @Autowired
    private ExtraOrderMapper extraOrderMapper;

    @Autowired
    private ExtraOrderItemMapper extraOrderItemMapper;

    @Autowired
    private MerchantExtraOrderMapper merchantExtraOrderMapper;

    @Autowired
    private MerchantExtraItemMapper merchantExtraItemMapper;

    @Autowired
    private IExtraOrderItemService extraOrderItemService;

    @Autowired
    private IMerchantExtraItemService merchantExtraItemService;

    @Autowired
    private PayCurrencyConvertUtil payCurrencyConvertUtil;

    @Autowired
    private AdPaymentDomain adPaymentDomain;

    @Autowired
    private PayPolicyUtil payPolicyUtil;

    /**
     * Middle segment of the extra order number, which is the order number, this prefix, a literal
     * 0 and a per-order count.
     */
    private static final String ANCILLARY_EXTRA_PREFIX = "EXT";

    /**
     * Prefix of each extra item number; a generated UUID follows it, so item numbers do not depend
     * on the count used for order numbers.
     */
    private static final String ANCILLARY_EXTRA_ITEM_PREFIX = "AEIP";

    /**
     * Segment placed between the extra order number and the provider sequence to form each
     * merchant extra order number.
     */
    private static final String ANCILLARY_MERCHANT_EXTRA_PREFIX = "SP";

    /**
     * Prefix of each merchant item number, followed by a generated UUID.
     */
    private static final String ANCILLARY_MERCHANT_EXTRA_ITEM_PREFIX = "AMEIP";

    private static final String USD_CURRENCY = "USD";

    /**
     * Currency that the TripAdd provider's purchase prices are converted into, and the currency
     * stamped on that provider's merchant order.
     */
    private static final String EUR_CURRENCY = "EUR";

    /**
     * Pattern that issuedTime strings must match exactly, year-month-day hour:minute:second, or
     * LocalDateTime.parse throws DateTimeParseException.
     */
    private static final DateTimeFormatter ISSUED_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private IOrderGeneralService orderGeneralService;

    /**
     * General order statuses that lock pre-sale extras: payment success, issuing, issuance
     * failure, issued and closed. createExtraOrder checks this list only for pre-sale requests,
     * and resetExtraOrder checks it on every call.
     */
    private static final List<Integer> finalStatusList = Arrays.asList(OrderStatusEnum.PAYMENT_SUCCESS.getGeneralOrderCode(),
                                                                       OrderStatusEnum.ISSUING.getGeneralOrderCode(),
                                                                       OrderStatusEnum.ISSUANCE_FAILURE.getGeneralOrderCode(),
                                                                       OrderStatusEnum.ISSUED.getGeneralOrderCode(),
                                                                       OrderStatusEnum.CLOSED.getGeneralOrderCode());

    /**
     * Runs in one transaction, so the soft-deletes, the batch item saves and the header inserts
     * either all commit or all roll back on a runtime exception. For a pre-sale request it returns
     * the new extra order number. For an after-sale request it returns whatever
     * createAdPaymentOrder returns.
     */
    @Transactional
    public String createExtraOrder(ExtraOrderReq extraOrderReq) {
        // 1.声明需要操作的 savExtraOrder 等相关对象
        ExtraOrder extraOrder = new ExtraOrder();

        // 2.保存公用属性
        //orderNo bizNo
        String orderNo = extraOrderReq.getOrderNo();
        String bizNo = extraOrderReq.getBizNo();
        String extraType = extraOrderReq.getExtraType();
        // Both flags are unboxed to primitives further down, so the request must carry non-null
        // values for them or a NullPointerException follows.
        Boolean isAfterSale = extraOrderReq.getIsAfterSale();
        Boolean isAncillaryBundle = extraOrderReq.getIsAncillaryBundle();

        // Pre-sale only: reads the general order by number and refuses the change once it has
        // reached a status in finalStatusList. This relies on a general order row existing for
        // orderNo.
        if (!extraOrderReq.getIsAfterSale()) {
            OrderGeneral one = orderGeneralService.lambdaQuery()
                                                  .eq(OrderGeneral::getOrderNo, orderNo)
                                                  .one();
            if (finalStatusList.contains(one.getOrderStatus())) {
                log.info("已经支付的订单不允许再次操作售前辅营 existExtraOrder:{}", orderNo);
                throw new ReservationException("could not change this order's product");
            }
        }

        // A repeated pre-sale purchase of the same product type, provider and bundle flag replaces
        // the earlier one. The active match and its items, merchant orders and merchant items are
        // soft-deleted before the new rows are inserted, so at most one active row per combination
        // remains.
        if (!isAfterSale) {
            //检查:是否已经购买过辅营产品
            ExtraOrder existExtraOrder = extraOrderMapper.selectOne(new LambdaQueryWrapper<ExtraOrder>()
                                                                                    .eq(ExtraOrder::getOrderNo, orderNo)
                                                                                    .eq(ExtraOrder::getProductType,
                                                                                        extraOrderReq.getExtraType())
                                                                                    .eq(ExtraOrder::getProductProvider,
                                                                                        extraOrderReq
                                                                                                .getProductProvider())
                                                                                    .eq(ExtraOrder::getIsAncillaryBundle,
                                                                                        isAncillaryBundle ? 1 : 0)
                                                                                    .eq(ExtraOrder::getLogicalDelete, 0));
            if (ObjectUtils.isNotEmpty(existExtraOrder)) {
                String extraOrderNo = existExtraOrder.getExtraOrderNo();
                //删除订单
                ExtraOrder extraOrder1 = new ExtraOrder();
                extraOrder1.setLogicalDelete(1);
                extraOrderMapper.update(extraOrder1, new LambdaUpdateWrapper<ExtraOrder>()
                        .eq(ExtraOrder::getOrderNo, orderNo).eq(ExtraOrder::getExtraOrderNo, extraOrderNo));
                //删除订单项目
                ExtraOrderItem extraOrderItem = new ExtraOrderItem();
                extraOrderItem.setLogicalDelete(1);
                extraOrderItemMapper.update(extraOrderItem, new LambdaUpdateWrapper<ExtraOrderItem>()
                        .eq(ExtraOrderItem::getOrderNo, orderNo).eq(ExtraOrderItem::getExtraOrderNo, extraOrderNo));
                //删除商家订单
                MerchantExtraOrder merchantExtraOrder = new MerchantExtraOrder();
                merchantExtraOrder.setLogicalDelete(1);
                merchantExtraOrderMapper.update(merchantExtraOrder, new LambdaUpdateWrapper<MerchantExtraOrder>()
                        .eq(MerchantExtraOrder::getOrderNo, orderNo)
                        .eq(MerchantExtraOrder::getExtraOrderNo, extraOrderNo));
                //删除商家订单项目
                MerchantExtraItem merchantExtraItem = new MerchantExtraItem();
                merchantExtraItem.setLogicalDelete(1);
                // Merchant items are matched on their merchantExtraOrderNo column. This method
                // fills that column with the extra order number, not the per-provider merchant
                // order number, so this filter reaches the items of every provider.
                merchantExtraItemMapper.update(merchantExtraItem,
                        new LambdaUpdateWrapper<MerchantExtraItem>().eq(MerchantExtraItem::getOrderNo, orderNo)
                                .eq(MerchantExtraItem::getMerchantExtraOrderNo, extraOrderNo));
            }
        }

        //1.构建extra_order表
        Long selectCount = extraOrderMapper.selectCount(
                new LambdaQueryWrapper<ExtraOrder>().eq(ExtraOrder::getOrderNo, orderNo));
        // The count has no logicalDelete filter, so soft-deleted orders still count and numbers
        // are never reused after a replace or reset. With two earlier rows for order "A1" the
        // count is 2 and the number is "A1EXT03". The literal 0 is not padding: a count of 9
        // yields "A1EXT010".
        Long countAddOne = selectCount + 1;
        String extraOrderUUID = orderNo + ANCILLARY_EXTRA_PREFIX + 0 + countAddOne;
        //2.构建extra_order_item表
        List<ExtraOrderItem> extraOrderItemList = extraOrderReq.getExtraList()
                                                               .stream()
                                                               .map(extraReq -> {
                                                                   // Builds one item per requested extra. Each item is
                                                                   // in INITIALIZED product status and tied to the new
                                                                   // extra order number. Cost, markup and sale prices
                                                                   // are rounded to two places with customRound, and
                                                                   // the promotion price is stored as given.
                                                                   ExtraOrderItem extraOrderItem = new ExtraOrderItem();
                                                                   extraOrderItem.setOrderNo(orderNo);
                                                                   extraOrderItem.setBizNo(bizNo);
                                                                   extraOrderItem.setExtraNo(
                                                                           ANCILLARY_EXTRA_ITEM_PREFIX +
                                                                           UUIDGenerator.getUUID());
                                                                   extraOrderItem.setExtraOrderNo(extraOrderUUID);
                                                                   extraOrderItem.setStatus(
                                                                           OrderStatusEnum.INITIALIZED.getProductOrderCode());
                                                                   extraOrderItem.setPassengerNo(
                                                                           extraReq.getPassengerNo());
                                                                   extraOrderItem.setExtraType(extraReq.getExtraType());
                                                                   extraOrderItem.setExtraProductName(
                                                                           extraReq.getExtraProductName());
                                                                   extraOrderItem.setRuleDetailMap(
                                                                           JSON.toJSONString(
                                                                                   extraReq.getRuleDetailMap()));
                                                                   extraOrderItem.setCostPrice(
                                                                           BigDecimalUtil.customRound(
                                                                                   extraReq.getCostPrice(), 2));
                                                                   BigDecimal markUpPrice = BigDecimalUtil.customRound(
                                                                           extraReq.getMarkUpPrice(), 2);
                                                                   extraOrderItem.setMarkUpPrice(markUpPrice);
                                                                   extraOrderItem.setSalePrice(
                                                                           BigDecimalUtil.customRound(
                                                                                   extraReq.getSalePrice(), 2));
                                                                   extraOrderItem.setPromotionPrice(
                                                                           extraReq.getPromotionPrice());
                                                                   extraOrderItem.setCreateTime(LocalDateTime.now());
                                                                   extraOrderItem.setCreateUser("ADMIN");
                                                                   extraOrderItem.setLogicalDelete(0);
                                                                   return extraOrderItem;
                                                               })
                                                               .collect(Collectors.toList());

        // Items are batch-saved before the header row is inserted. The shared transaction keeps
        // them consistent if the header insert fails.
        extraOrderItemService.saveBatch(extraOrderItemList);
        //3.完善extra_order表剩余属性并保存
        extraOrder.setExtraOrderNo(extraOrderUUID);
        extraOrder.setOrderNo(orderNo);
        extraOrder.setBizNo(bizNo);
        extraOrder.setStatus(OrderStatusEnum.INITIALIZED.getProductOrderCode());
        extraOrder.setIsAfterSale(isAfterSale ? 1 : 0);
        extraOrder.setIsAncillaryBundle(isAncillaryBundle ? 1 : 0);

        String channel;
        // The channel comes from the two flags. After-sale and bundle give MMB_ANCILLARY_BUNDLE,
        // after-sale alone gives MMB, bundle alone gives IN_FUNNEL_ANCILLARY_BUNDLE, and neither
        // gives IN_FUNNEL. getExtraOrder later hides orders in either bundle channel.
        if (isAfterSale && isAncillaryBundle) {
            channel = OrderChannelEnum.MMB_ANCILLARY_BUNDLE.getValue();
        } else if (isAfterSale) {
            channel = OrderChannelEnum.MMB.getValue();
        } else if (isAncillaryBundle) {
            channel = OrderChannelEnum.IN_FUNNEL_ANCILLARY_BUNDLE.getValue();
        } else {
            channel = OrderChannelEnum.IN_FUNNEL.getValue();
        }

        extraOrder.setChannel(channel);
        extraOrder.setCurrency(extraOrderReq.getCurrency());

        // The header total is the sum of the already-rounded item sale prices, rounded again to
        // two places. For example, items of 12.50 and 7.25 give 19.75, and an empty extra list
        // gives zero.
        BigDecimal insuranceTotalPrice = extraOrderItemList.stream()
                                                           .map(ExtraOrderItem::getSalePrice)
                                                           .reduce(BigDecimal.ZERO, BigDecimal::add);
        extraOrder.setTotalSalePrice(BigDecimalUtil.customRound(insuranceTotalPrice, 2));
        extraOrder.setCreateTime(LocalDateTime.now());
        extraOrder.setCreateUser("ADMIN");
        extraOrder.setLogicalDelete(0);
        extraOrder.setRuleDetailMap(JSON.toJSONString(extraOrderReq.getExtraOrderRuleDetailMap()));

        extraOrder.setProductType(extraOrderReq.getExtraType());
        extraOrder.setProductProvider(extraOrderReq.getProductProvider());

        extraOrderMapper.insert(extraOrder);

        // 商家采购信息，仅售后时使用
        String extraProvider = null;
        // These hold the purchase figures of the last provider processed in the loop below. They
        // are filled only for after-sale requests and are passed to the payment order.
        BigDecimal extraProviderSettlePrice = BigDecimal.ZERO;
        String extraProviderSettleCurrency = null;

        // 4.完成商家订单与商家明细处理
        //根据提供商对ExtraList信息进行分类
        Map<String, List<ExtraReq>> extraProviderMap = extraOrderReq.getExtraList()
                                                                    .stream()
                                                                    .collect(Collectors.groupingBy(ExtraReq::getProvider, Collectors.toList()));

        // The merchant sequence starts at the same count used for the extra order number.
        // Providers come from a groupingBy map whose iteration order is not defined, so the
        // request order does not decide which provider receives which sequence number or which one
        // is processed last. An extra with a null provider makes groupingBy throw
        // NullPointerException.
        long merchantSeq = countAddOne;
        for (Map.Entry<String, List<ExtraReq>> entry : extraProviderMap.entrySet()) {
            // 遍历每个提供商
            String provider = entry.getKey();
            List<ExtraReq> extraReqList = entry.getValue();

            // Built from the extra order number plus the same count, raised by one for each
            // further provider, for example "A1EXT04" becomes "A1EXT04SP04", then "A1EXT04SP05".
            MerchantExtraOrder merchantExtraOrder = new MerchantExtraOrder();
            //merchantExtraOrder uuid
            String merchantExtraOrderNo = extraOrderUUID + ANCILLARY_MERCHANT_EXTRA_PREFIX + 0 + merchantSeq++;
            //merchant_extra_item
            List<MerchantExtraItem> merchantExtraItemList = extraReqList.stream().map(newExtra -> {
                // merchantOrderNoRelate links the item to its provider's merchant order.
                // merchantExtraOrderNo holds the extra order number, and reset and alter filter on
                // that column.
                MerchantExtraItem merchantExtraItemEntity = new MerchantExtraItem();
                merchantExtraItemEntity.setMerchantOrderNoRelate(merchantExtraOrderNo);
                merchantExtraItemEntity.setOrderNo(orderNo);
                merchantExtraItemEntity.setBizNo(bizNo);
                merchantExtraItemEntity.setMerchantExtraNo(
                        ANCILLARY_MERCHANT_EXTRA_ITEM_PREFIX + UUIDGenerator.getUUID());
                merchantExtraItemEntity.setMerchantExtraOrderNo(extraOrderUUID);
                merchantExtraItemEntity.setProvider(provider);
                merchantExtraItemEntity.setStatus(OrderStatusEnum.INITIALIZED.getSupplierOrderCode());
                merchantExtraItemEntity.setPassengerNo(newExtra.getPassengerNo());
                merchantExtraItemEntity.setExtraType(newExtra.getExtraType());
                merchantExtraItemEntity.setExtraProductName(newExtra.getExtraProductName());
                merchantExtraItemEntity.setRuleDetailMap(JSON.toJSONString(newExtra.getRuleDetailMap()));
                // For the TripAdd provider only, cost and markup are converted from the request
                // currency into EUR through payCurrencyConvert and rounded, and toPrice is set to
                // the EUR purchase price. Other providers do not get purchasePrice, markUpPrice or
                // toPrice set here.
                if (StrUtil.equals(provider, InsuranceProviderEnum.TripAdd.getType())) {
                    //  purchasePrice（成本） -> user requestCurrency(订单支付)转TripAdd采购货币(EUR）
                    BigDecimal purchasePriceEur = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, extraOrderReq.getCurrency(), newExtra.getCostPrice(), EUR_CURRENCY), 2);
                    merchantExtraItemEntity.setPurchasePrice(purchasePriceEur);
                    //tripAdd offerId
                    merchantExtraItemEntity.setProductOfferId(newExtra.getExtraRefId());
                    //  markUpPrice -> user requestCurrency(订单支付)转TripAdd采购货币(EUR）
                    BigDecimal markUpPrice = BigDecimalUtil.customRound(payCurrencyConvertUtil.payCurrencyConvert(orderNo, extraOrderReq.getCurrency(), newExtra.getMarkUpPrice(), EUR_CURRENCY), 2);
                    merchantExtraItemEntity.setMarkUpPrice(BigDecimalUtil.customRound(markUpPrice, 2));
                    //  toPrice -> 采购价
                    merchantExtraItemEntity.setToPrice(purchasePriceEur);
                }
                merchantExtraItemEntity.setCreateTime(LocalDateTime.now());
                merchantExtraItemEntity.setCreateUser("ADMIN");
                merchantExtraItemEntity.setLogicalDelete(0);
                return merchantExtraItemEntity;
            }).collect(Collectors.toList());

            // This provider's items are saved before its merchant order header is inserted.
            merchantExtraItemService.saveBatch(merchantExtraItemList);

            merchantExtraOrder.setMerchantExtraOrderNo(merchantExtraOrderNo);
            merchantExtraOrder.setOrderNo(orderNo);
            merchantExtraOrder.setBizNo(bizNo);
            merchantExtraOrder.setExtraOrderNo(extraOrderUUID);
            merchantExtraOrder.setExtraType(extraOrderReq.getExtraType());
            merchantExtraOrder.setProvider(provider);
            merchantExtraOrder.setStatus(OrderStatusEnum.INITIALIZED.getSupplierOrderCode());
            // The merchant order is marked as not self-operated.
            merchantExtraOrder.setIsSelf(0);
            merchantExtraOrder.setIsAfterSale(isAfterSale ? 1 : 0);
            merchantExtraOrder.setIsAncillaryBundle(isAncillaryBundle ? 1 : 0);

            // Currency and verify price are set only for the TripAdd provider. For other providers
            // the merchant order currency stays unset, and that unset value flows into the
            // after-sale settle currency below.
            if (StrUtil.equals(provider, InsuranceProviderEnum.TripAdd.getType())) {
                //merchant_extra_order purchase_price EUR -> TripAdd提供商的货币
                merchantExtraOrder.setCurrency(EUR_CURRENCY);
                merchantExtraOrder.setVerifyPrice(extraOrderReq.getVerifyPrice());
            }

            // The merchant purchase price is the sum of this provider's item toPrice values. For
            // example, two items at 8.40 EUR give 16.80.
            BigDecimal merchantExtraTotalPrice = merchantExtraItemList.stream()
                                                                      .map(MerchantExtraItem::getToPrice)
                                                                      .reduce(BigDecimal.ZERO, BigDecimal::add);
            merchantExtraOrder.setPurchasePrice(BigDecimalUtil.customRound(merchantExtraTotalPrice, 2));
            merchantExtraOrder.setExtraRefId(extraOrderReq.getReferenceId());
            merchantExtraOrder.setRuleDetailMap(JSON.toJSONString(extraOrderReq.getExtraOrderRuleDetailMap()));
            merchantExtraOrder.setCreateTime(LocalDateTime.now());
            merchantExtraOrder.setCreateUser("ADMIN");
            merchantExtraOrder.setLogicalDelete(0);
            merchantExtraOrderMapper.insert(merchantExtraOrder);

            // After-sale only. Each provider overwrites the previous one, so only the last
            // provider iterated is reported as supplier. Its settle amount is the same toPrice sum
            // as its purchase price, but without the final rounding.
            if (isAfterSale) {
                // 存在多个提供商时取最后一个
                extraProvider = provider;
                extraProviderSettlePrice = merchantExtraItemList.stream()
                                                                .map(MerchantExtraItem::getToPrice)
                                                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                extraProviderSettleCurrency = merchantExtraOrder.getCurrency();
            }

        }

        // 售后请求，在付款相关业务域内创建adPayment数据
        if (isAfterSale) {
            log.info("orderNo:{}, into create adPayment relate extra {} order", orderNo, extraType);
            AdPaymentCreateInfo addPaymentCreateInfo = new AdPaymentCreateInfo();
            addPaymentCreateInfo.setOrderNo(orderNo);
            // The product type is matched case-sensitively against "VLG" and "eSIM". Any other
            // extra type leaves the payment product type unset.
            if (StrUtil.equals("VLG", extraType)) {
                addPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.VLG.getValue());
            } else if (StrUtil.equals("eSIM", extraType)) {
                addPaymentCreateInfo.setProductType(AncillaryProductTypeEnum.E_SIM.getValue());
            }
            addPaymentCreateInfo.setProductOrderNo(extraOrderUUID);

            // The order amount is the extra order's total sale price in the request currency.
            // convertPayAmount then derives the amount and currency the customer actually pays,
            // and that amount is rounded to two places.
            BigDecimal protectionSalePrice = extraOrder.getTotalSalePrice();
            String orderCurrency = extraOrder.getCurrency();

            addPaymentCreateInfo.setOrderAmount(protectionSalePrice);
            addPaymentCreateInfo.setOrderCurrency(orderCurrency);

            // 转换成支付货币
            PriceCurrencyDTO priceCurrencyDTO = payPolicyUtil.convertPayAmount(orderNo, orderCurrency,
                                                                                protectionSalePrice);
            addPaymentCreateInfo.setPayAmount(BigDecimalUtil.customRound(priceCurrencyDTO.getAmount(), 2));
            addPaymentCreateInfo.setPayCurrency(priceCurrencyDTO.getCurrency());

            // 采购价赋值
            addPaymentCreateInfo.setSupplier(extraProvider);
            addPaymentCreateInfo.setSupplierSettleAmount(extraProviderSettlePrice);
            addPaymentCreateInfo.setSupplierSettleCurrency(extraProviderSettleCurrency);

            // The payment domain's return value becomes this method's result in place of the extra
            // order number.
            return adPaymentDomain.createAdPaymentOrder(addPaymentCreateInfo);
        }
        // Pre-sale requests return the generated extra order number, for example "A1EXT03".
        return extraOrderUUID;
    }


    /**
     * 重置额外的订单项目。
     *
     * @param extraOrderResetReq 附加订单重置请求实体
     *
     * @return 操作结果
     */
    @Transactional(rollbackFor = Exception.class)
    public String resetExtraOrder(ExtraOrderResetReq extraOrderResetReq) {
        // 声明本地变量
        String orderNo = extraOrderResetReq.getOrderNo();
        // productType, productProvider and isAncillaryBundle select the one active extra order to
        // soft-delete. isAncillaryBundle must be non-null because it is unboxed in the query.
        String productType = extraOrderResetReq.getProductType();
        String productProvider = extraOrderResetReq.getProductProvider();
        Boolean isAncillaryBundle = extraOrderResetReq.getIsAncillaryBundle();
        // 检查订单状态是否允许更新
        OrderGeneral one = orderGeneralService.lambdaQuery()
                                              .eq(OrderGeneral::getOrderNo, orderNo)
                                              .one();
        // Unlike createExtraOrder, this status check applies to every reset, since the reset
        // request carries no after-sale flag. A locked order throws ReservationException, and
        // nothing is changed.
        if (finalStatusList.contains(one.getOrderStatus())) {
            log.info("已经支付的订单不允许再次操作售前辅营 existExtraOrder:{}", orderNo);
            throw new ReservationException("could not change this order's product");
        }
        // 查询是否存在额外的订单项目
        ExtraOrder existExtraOrder = extraOrderMapper.selectOne(new LambdaQueryWrapper<ExtraOrder>()
                                                                                .eq(ExtraOrder::getOrderNo, orderNo)
                                                                                .eq(ExtraOrder::getProductType,
                                                                                    productType)
                                                                                .eq(ExtraOrder::getProductProvider,
                                                                                    productProvider)
                                                                                .eq(ExtraOrder::getIsAncillaryBundle,
                                                                                    isAncillaryBundle ? 1 : 0)
                                                                                .eq(ExtraOrder::getLogicalDelete, 0));
        // Logs the matched order as JSON, which is the text "null" when nothing matched.
        log.info("{} resetExtraOrder {}", productType, JSON.toJSONString(existExtraOrder));
        // 如果存在，则将订单项目逻辑删除
        if (ObjectUtils.isNotEmpty(existExtraOrder)) {
            String extraOrderNo = existExtraOrder.getExtraOrderNo();
            // One timestamp is shared by all four soft-deletes, so the related rows carry the same
            // updateTime. The replace step in createExtraOrder sets no update time at all.
            LocalDateTime now = LocalDateTime.now();
            //删除订单
            ExtraOrder extraOrder = new ExtraOrder();
            extraOrder.setLogicalDelete(1);
            extraOrder.setUpdateTime(now);
            extraOrderMapper.update(extraOrder, new LambdaUpdateWrapper<ExtraOrder>()
                    .eq(ExtraOrder::getOrderNo, orderNo)
                    .eq(ExtraOrder::getExtraOrderNo, extraOrderNo));
            //删除订单项目
            ExtraOrderItem extraOrderItem = new ExtraOrderItem();
            extraOrderItem.setLogicalDelete(1);
            extraOrderItem.setUpdateTime(now);
            extraOrderItemMapper.update(extraOrderItem, new LambdaUpdateWrapper<ExtraOrderItem>()
                    .eq(ExtraOrderItem::getOrderNo, orderNo)
                    .eq(ExtraOrderItem::getExtraOrderNo, extraOrderNo));
            //删除商家订单
            MerchantExtraOrder merchantExtraOrder = new MerchantExtraOrder();
            merchantExtraOrder.setLogicalDelete(1);
            merchantExtraOrder.setUpdateTime(now);
            merchantExtraOrderMapper.update(merchantExtraOrder, new LambdaUpdateWrapper<MerchantExtraOrder>()
                    .eq(MerchantExtraOrder::getOrderNo, orderNo)
                    .eq(MerchantExtraOrder::getExtraOrderNo, extraOrderNo));
            //删除商家订单项目
            MerchantExtraItem merchantExtraItem = new MerchantExtraItem();
            merchantExtraItem.setLogicalDelete(1);
            merchantExtraItem.setUpdateTime(now);
            // Merchant items are matched on merchantExtraOrderNo, which createExtraOrder fills
            // with the extra order number. This catches the items of every provider's merchant
            // order.
            merchantExtraItemMapper.update(merchantExtraItem,
                                           new LambdaUpdateWrapper<MerchantExtraItem>()
                                                   .eq(MerchantExtraItem::getOrderNo, orderNo)
                                                   .eq(MerchantExtraItem::getMerchantExtraOrderNo, extraOrderNo));
            log.info("{} extra order {} has been reset", extraOrderNo, productType);
            // The success message embeds the soft-deleted extra order number and the product type.
            return extraOrderNo + " extra order " + productType + " has been reset";
        }
        // A missing active order is not an error. The caller gets a message built from the order
        // number and the product type instead of an exception.
        return orderNo + " No purchase extra : " + productType;
    }


    /**
     * Sets one status across all four tables, matched only by extra order number. The product code
     * goes on the order and its items, and the supplier code goes on the merchant rows. The method
     * returns 200 whether or not any row matched.
     */
    @Transactional
    public int alterExtraOrder(String extraOrderNo, OrderStatusEnum orderStatusEnum, String providerNo,
                               String issuedTime, String policyNumber) {

        int productOrderStatus = orderStatusEnum.getProductOrderCode();
        int supplierOrderStatus = orderStatusEnum.getSupplierOrderCode();

        // issuedTime is parsed whenever it is non-null, even for statuses other than ISSUED. A
        // malformed string therefore throws before any update runs.
        LocalDateTime issuedLocalDateTime = null;
        if (issuedTime != null) {
            issuedLocalDateTime = LocalDateTime.parse(issuedTime, ISSUED_FORMATTER);
        }

        //更新ExtraOrder
        ExtraOrder extraOrder = new ExtraOrder();
        extraOrder.setStatus(productOrderStatus);
        // Only ISSUED writes the issue time onto the extra order. Statuses are compared by enum
        // name.
        if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) {
            extraOrder.setIssuedTime(issuedLocalDateTime);
        }

        extraOrderMapper.update(extraOrder, new LambdaUpdateWrapper<ExtraOrder>()
                .eq(ExtraOrder::getExtraOrderNo, extraOrderNo));
        //更新ExtraOrderItem
        ExtraOrderItem extraOrderItem = new ExtraOrderItem();
        extraOrderItem.setStatus(productOrderStatus);
        extraOrderItemMapper.update(extraOrderItem, new LambdaUpdateWrapper<ExtraOrderItem>()
                .eq(ExtraOrderItem::getExtraOrderNo, extraOrderNo));
        //更新MerchantExtraOrder
        MerchantExtraOrder merchantExtraOrder = new MerchantExtraOrder();
        merchantExtraOrder.setStatus(supplierOrderStatus);
        // On ISSUED the provider order number and issue time go onto every merchant order under
        // this extra order, so all providers receive the same values.
        if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) {
            merchantExtraOrder.setProviderOrderNo(providerNo);
            merchantExtraOrder.setIssuedTime(issuedLocalDateTime);
        }
        merchantExtraOrderMapper.update(merchantExtraOrder, new LambdaUpdateWrapper<MerchantExtraOrder>()
                .eq(MerchantExtraOrder::getExtraOrderNo, extraOrderNo));
        //更新MerchantExtraItem
        MerchantExtraItem merchantExtraItem = new MerchantExtraItem();
        merchantExtraItem.setStatus(supplierOrderStatus);
        // On ISSUED the policy number is written to every merchant item whose merchantExtraOrderNo
        // equals the extra order number, across all providers.
        if (StringUtils.equals(OrderStatusEnum.ISSUED.name(), orderStatusEnum.name())) {
            merchantExtraItem.setPolicyNumber(policyNumber);
        }
        merchantExtraItemMapper.update(merchantExtraItem, new LambdaUpdateWrapper<MerchantExtraItem>()
                .eq(MerchantExtraItem::getMerchantExtraOrderNo, extraOrderNo));

        // This is a fixed code and does not reflect how many rows were updated.
        return 200;
    }


    /**
     * Returns one response per active, non-bundle extra order of the flight order. Each response
     * carries that order's active items, grouped by extra order number.
     */
    public List<ExtraOrderRS> getExtraOrder(String orderNo) {

        List<ExtraOrderRS> extraRSOrderList = new ArrayList<>();

        // Only rows that are not soft-deleted are read. Orders in either bundle channel are then
        // dropped by the filter below.
        List<ExtraOrder> extraOrderList = extraOrderMapper.selectList(new LambdaQueryWrapper<ExtraOrder>()
                                                                              .eq(ExtraOrder::getOrderNo, orderNo)
                                                                              .eq(ExtraOrder::getLogicalDelete, 0));

        // 过滤掉辅营捆绑渠道的订单
        extraOrderList.stream().filter(extraOrder -> !StrUtil.equals(OrderChannelEnum.IN_FUNNEL_ANCILLARY_BUNDLE.getValue(), extraOrder.getChannel())
                                                     && !StrUtil.equals(OrderChannelEnum.MMB_ANCILLARY_BUNDLE.getValue(), extraOrder.getChannel()))
                      .forEach(extraOrder -> {
            ExtraOrderRS extraOrderRS = new ExtraOrderRS();
            extraOrderRS.setOrderNo(extraOrder.getOrderNo());
            // The stored flag is mapped with 0 as false and any other value as true.
            extraOrderRS.setIsAfterSale(extraOrder.getIsAfterSale() != 0);

            // fromProductOrderCode maps the stored product status code back to its enum, and the
            // response carries the enum name.
            extraOrderRS.setStatus(OrderStatusEnum.fromProductOrderCode(extraOrder.getStatus()).name());
            extraOrderRS.setExtraOrderNo(extraOrder.getExtraOrderNo());
            extraOrderRS.setCurrency(extraOrder.getCurrency());
            extraOrderRS.setTotalPromotionPrice(extraOrder.getTotalPromotionPrice());
            extraOrderRS.setTotalSalePrice(extraOrder.getTotalSalePrice());

            extraOrderRS.setProductProvider(extraOrder.getProductProvider());
            extraOrderRS.setProductType(extraOrder.getProductType());
            // The rule details stored as a JSON string by createExtraOrder are parsed back into a
            // Map.
            extraOrderRS.setExtraOrderRuleDetailMap(JSON.parseObject(extraOrder.getRuleDetailMap(), Map.class));
            extraRSOrderList.add(extraOrderRS);
        });

        List<ExtraRS> extraRSList = new ArrayList<>();
        // Items are read for the whole flight order, so bundle orders' items are included too.
        // They get grouped below but are never attached, because no response exists for their
        // extra order number.
        List<ExtraOrderItem> extraOrderItemList = extraOrderItemMapper.selectList(new LambdaQueryWrapper<ExtraOrderItem>()
                                                                                          .eq(ExtraOrderItem::getOrderNo, orderNo)
                                                                                          .eq(ExtraOrderItem::getLogicalDelete, 0));
        extraOrderItemList.forEach(extraOrderItem -> {
            ExtraRS extraRS = new ExtraRS();
            extraRS.setExtraNo(extraOrderItem.getExtraNo());
            extraRS.setPassengerNo(extraOrderItem.getPassengerNo());
            extraRS.setExtraType(extraOrderItem.getExtraType());
            extraRS.setExtraProductName(extraOrderItem.getExtraProductName());
            extraRS.setExtraOrderNo(extraOrderItem.getExtraOrderNo());
            extraRS.setStatus(OrderStatusEnum.fromProductOrderCode(extraOrderItem.getStatus()).name());
            extraRS.setRuleDetailMap((JSONObject.parseObject(extraOrderItem.getRuleDetailMap(), Map.class)));
            extraRS.setCostPrice(extraOrderItem.getCostPrice());
            extraRS.setSalePrice(extraOrderItem.getSalePrice());
            extraRS.setPromotionPrice(extraOrderItem.getPromotionPrice());
            // The item price is copied only when present; otherwise the response keeps its
            // default.
            if (extraOrderItem.getItemPrice() != null) {
                extraRS.setItemPrice(extraOrderItem.getItemPrice());
            }
            extraRSList.add(extraRS);
        });

        // Items are grouped by extra order number, the key each item received in createExtraOrder.
        Map<String, List<ExtraRS>> map = extraRSList
                .stream()
                .collect(Collectors.groupingBy(ExtraRS::getExtraOrderNo, Collectors.toList()));
        extraRSOrderList.stream().forEach(extraOrderResp -> {
            // An extra order with no active items finds no group, so its extra list is set to null
            // rather than an empty list.
            List<ExtraRS> extraListResp = map.get(extraOrderResp.getExtraOrderNo());
            extraOrderResp.setExtraList(extraListResp);
        });
        // Responses follow the order in which selectList returned the extra orders.
        return extraRSOrderList;

    }
}
