/*
 * Builds and stores ad payment orders for an existing booking, and reports whether the newest such
 * order for a product is still payable. Creation reads the booking's general, contact and
 * passenger rows and draws an unused ad order number. It then picks a configured payment base URI
 * by brand and cid, sets an expiry by product type and saves one OrderAd with status 0. The expiry
 * check reads those rows back, newest first. AdPaymentDomain holds a per-booking, per-product lock
 * around creation.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.pribedor.flight.reservation.dao.OrderContactMapper;
import com.pribedor.flight.reservation.dao.OrderGeneralMapper;
import com.pribedor.flight.reservation.dao.OrderPassengerMapper;
import com.pribedor.flight.reservation.domain.adpayment.IOrderAdService;
import com.pribedor.flight.reservation.entity.OrderAd;
import com.pribedor.flight.reservation.entity.OrderContact;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.model.enums.AdPaymentChannelEnum;
import com.pribedor.flight.reservation.model.enums.AncillaryProductTypeEnum;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentCreateInfo;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredDTO;
import com.pribedor.flight.reservation.model.req.adpayment.AdPaymentExpiredStatusDTO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AdPaymentDomainRepository {

    private final static Logger log = LoggerFactory.getLogger(AdPaymentDomainRepository.class);
    @Autowired
    private IOrderAdService orderAdService;
    @Autowired
    private OrderContactMapper orderContactMapper;
    @Autowired
    private OrderPassengerMapper orderPassengerMapper;
    @Autowired
    private OrderGeneralMapper orderGeneralMapper;

    /**
     * Base payment URIs from configuration. No separator is added before the query fragment and ad
     * order number, so the configured value must supply whatever comes before them.
     */
    @Value("${adPayment.nonExistOrder.skytours.payUri}")
    private String nonExistOrderSkytoursPayUri;
    @Value("${adPayment.nonExistOrder.iwoflyCom.payUri}")
    private String nonExistOrderIwoflyComPayUri;
    @Value("${adPayment.nonExistOrder.iwoflyCn.payUri}")
    private String nonExistOrderIwoflyCnPayUri;

    private static final String AD_PAYMENT_ORDER_SUFFIX = "adpayment=";
    private static final String OPERATOR = "System";
    /**
     * One shared SecureRandom supplies both the letter and the digits of every generated ad order
     * number.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * rollbackFor widens rollback to checked exceptions. The only write is the final save.
     */
    @Transactional(rollbackFor = Exception.class)
    public String existOrderNoCreateAdPayment(AdPaymentCreateInfo createInfo) {


        String orderNo = createInfo.getOrderNo();
        String productType = createInfo.getProductType();


        LambdaQueryWrapper<OrderGeneral> ordGeneralQuery = new LambdaQueryWrapper<>();
        ordGeneralQuery.eq(OrderGeneral::getOrderNo, orderNo);
        // selectOne returns null for an unknown booking, and the later reads of cid, brand, meta
        // and market need a row here.
        OrderGeneral orderGeneral = orderGeneralMapper.selectOne(ordGeneralQuery);



        LambdaQueryWrapper<OrderContact> ordContactQuery = new LambdaQueryWrapper<>();
        ordContactQuery.eq(OrderContact::getOrderNo, orderNo);
        OrderContact orderContact = orderContactMapper.selectOne(ordContactQuery);


        LambdaQueryWrapper<OrderPassenger> ordPassengerQuery = new LambdaQueryWrapper<>();
        ordPassengerQuery.eq(OrderPassenger::getOrderNo, orderNo);
        List<OrderPassenger> orderPassengerList = orderPassengerMapper.selectList(ordPassengerQuery);
        // The first passenger returned supplies the name and nationality. The booking must have at
        // least one passenger, because get(0) throws on an empty list.
        OrderPassenger orderPassenger = orderPassengerList.get(0);

        String adOrderNo = generateAdPaymentOrderNo();
        // Redraws until no stored OrderAd carries the number. There are 26 letters times 10,000
        // numbers, so 260,000 values per day, which keeps repeats rare at low volume.
        while (orderAdService.count(new LambdaQueryWrapper<OrderAd>().eq(OrderAd::getAdOrderNo, adOrderNo)) > 0) {
            adOrderNo = generateAdPaymentOrderNo();
        }

        String cid = orderGeneral.getCid();
        String brand = orderGeneral.getBrand();

        //支付地址
        String paymentUrl;
        // Brand is checked first: that brand literal picks its URI whatever the cid. Otherwise one
        // cid literal picks nonExistOrderIwoflyCnPayUri, and every other cid, null included, picks
        // nonExistOrderIwoflyComPayUri. Both equals helpers accept null.
        if (StringUtils.equals("Skytours", brand)) {
            paymentUrl = nonExistOrderSkytoursPayUri + AD_PAYMENT_ORDER_SUFFIX + adOrderNo;
        } else {
            if (StrUtil.equals("Iwofly_Iwofly_CN", cid)) {
                paymentUrl = nonExistOrderIwoflyCnPayUri + AD_PAYMENT_ORDER_SUFFIX + adOrderNo;
            } else {
                paymentUrl = nonExistOrderIwoflyComPayUri + AD_PAYMENT_ORDER_SUFFIX + adOrderNo;
            }
        }

        OrderAd orderAdPayment = new OrderAd();

        orderAdPayment.setAdOrderNo(adOrderNo);
        orderAdPayment.setCid(cid);
        orderAdPayment.setBrand(brand);
        orderAdPayment.setMeta(orderGeneral.getMeta());
        orderAdPayment.setMarket(orderGeneral.getMarket());
        orderAdPayment.setOrderNo(createInfo.getOrderNo());

        // productNo and product are stored as one-element JSON arrays, so a product order number P
        // is saved as the text ["P"].
        JSONArray productNoJsonArray = new JSONArray();
        productNoJsonArray.add(createInfo.getProductOrderNo());
        orderAdPayment.setProductNo(productNoJsonArray.toJSONString());
        JSONArray productJsonArray = new JSONArray();
        productJsonArray.add(productType);
        orderAdPayment.setProduct(productJsonArray.toJSONString());
        orderAdPayment.setPrice(createInfo.getPayAmount());
        orderAdPayment.setCurrency(createInfo.getPayCurrency());
        orderAdPayment.setFirstName(orderPassenger.getFirstName());
        orderAdPayment.setLastName(orderPassenger.getLastName());
        orderAdPayment.setEmail(orderContact.getEmail());
        orderAdPayment.setAreaCode(orderContact.getAreaCode());
        orderAdPayment.setNationality(orderPassenger.getCountryCode());

        orderAdPayment.setPhone(orderContact.getMobile());
        orderAdPayment.setPaymentUrl(paymentUrl);


        // Starts at 0, so a product type outside the listed values gets an expiration equal to its
        // creation time, and existAdPaymentNoExpired reports it as expired at once. Check-in and
        // seat get 24 hours; the other seven listed types get 1 hour.
        long hoursAfterExpiration = 0;
        if (StrUtil.equals(AncillaryProductTypeEnum.CHECKIN.getValue(), productType)) {
            hoursAfterExpiration = 24;
        } else if (StrUtil.equals(AncillaryProductTypeEnum.SEAT.getValue(), productType)) {
            hoursAfterExpiration = 24;
        } else if (StrUtil.equals(AncillaryProductTypeEnum.BAGGAGE.getValue(), productType)) {
            hoursAfterExpiration = 1;
        } else if (StrUtil.equals(AncillaryProductTypeEnum.BRB.getValue(), productType)) {
            hoursAfterExpiration = 1;
        } else if (StrUtil.equals(AncillaryProductTypeEnum.SMS.getValue(), productType)) {
            hoursAfterExpiration = 1;
        } else if (StrUtil.equals(AncillaryProductTypeEnum.VLG.getValue(), productType)) {
            hoursAfterExpiration = 1;
        } else if (StrUtil.equals(AncillaryProductTypeEnum.CIM.getValue(), productType)) {
            hoursAfterExpiration = 1;
        } else if (StrUtil.equals(AncillaryProductTypeEnum.AH.getValue(), productType)) {
            hoursAfterExpiration = 1;
        } else if (StrUtil.equals(AncillaryProductTypeEnum.E_SIM.getValue(), productType)) {
            hoursAfterExpiration = 1;
        }

        // 在当前时间的基础上向后推hoursAfterExpiration个小时得到的超时时间。
        orderAdPayment.setExpirationTime(LocalDateTime.now().plusHours(hoursAfterExpiration));

        // Status 0 marks the order as unpaid; listPaySuccessWithGenerate returns only rows with
        // status 1.
        orderAdPayment.setPaymentStatus(0);
        orderAdPayment.setUserOrder(createInfo.getOrderNo());
        orderAdPayment.setProductType(productType);
        orderAdPayment.setRelateOrderPrice(createInfo.getOrderAmount());
        orderAdPayment.setRelateOrderCurrency(createInfo.getOrderCurrency());
        orderAdPayment.setSupplier(createInfo.getSupplier());
        orderAdPayment.setSupplierCurrency(createInfo.getSupplierSettleCurrency());
        orderAdPayment.setSupplierPrice(createInfo.getSupplierSettleAmount());
        // createTime drives the newest-first ordering that existAdPaymentNoExpired relies on.
        orderAdPayment.setCreateTime(LocalDateTime.now());
        orderAdPayment.setUpdateTime(LocalDateTime.now());
        orderAdPayment.setCreateUser(OPERATOR);
        orderAdPayment.setChannel(AdPaymentChannelEnum.MMB.getValue());


        orderAdService.save(orderAdPayment);
        // Returns the payment URL rather than the ad order number, and the caller passes it on
        // unchanged.
        return paymentUrl;
    }

    /**
     * Looks only at the newest ad order for this booking and product type; older rows are ignored
     * even if they are still open. With no rows, the result has existNoExpired false and no
     * payment URL.
     */
    public AdPaymentExpiredStatusDTO existAdPaymentNoExpired(AdPaymentExpiredDTO adPaymentExpiredDTO) {
        AdPaymentExpiredStatusDTO expiredStatusDTO = new AdPaymentExpiredStatusDTO();
        String orderNo = adPaymentExpiredDTO.getOrderNo();
        String productType = adPaymentExpiredDTO.getProductType();
        boolean existExpired=false;
        LambdaQueryWrapper<OrderAd> ordAdQuery = new LambdaQueryWrapper<>();
        ordAdQuery.eq(OrderAd::getOrderNo, orderNo)
                .eq(OrderAd::getProductType, productType)
                .orderByDesc(OrderAd::getCreateTime);
        List<OrderAd> adPaymentList = orderAdService.list(ordAdQuery);

        if(CollectionUtil.isNotEmpty(adPaymentList)) {
            OrderAd orderAd = adPaymentList.get(0);
            LocalDateTime expirationTime = orderAd.getExpirationTime();
            LocalDateTime now = LocalDateTime.now();
            // True only while now is strictly before the expiration. The URL below is set even
            // when the order has already expired.
            existExpired = now.isBefore(expirationTime);
            expiredStatusDTO.setPaymentUrl(orderAd.getPaymentUrl());
        }
        expiredStatusDTO.setExistNoExpired(existExpired);

        return expiredStatusDTO;
    }


    /**
     * 生成随机大写字母
     */
    private static char generateRandomUpperCaseLetter() {
        int randomNumber = RANDOM.nextInt(26); // 生成0到25之间的随机数
        return (char) ('A' + randomNumber); // 将随机数转换为大写字母
    }

    /**
     * Builds "ADP", the current local date as yyyyMMdd, one letter and an unpadded number from 0
     * to 9999. For example, letter K with number 42 ends in K42, not K0042, so lengths differ by
     * up to three characters.
     */
    private static String generateAdPaymentOrderNo() {

        return "ADP" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
                +
                // 生成随机大写字母
                generateRandomUpperCaseLetter()
                +
                // 生成0到9999之间的随机数
                RANDOM.nextInt(10000);
    }

}
