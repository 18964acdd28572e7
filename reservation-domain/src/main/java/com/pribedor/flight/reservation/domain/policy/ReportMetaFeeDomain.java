/*
 * Chooses a fee policy for a flight order and stores it on the order. record loads every
 * MetaFeeInfo policy, keeps those whose market matches the order's cid, and takes the first one
 * whose settlement data is complete; for non-CPC types a CPA price band must also contain the
 * order price. Conversions come from getRate, which reads a per-order rate map parsed from the
 * order's stored JSON and fills any gap from ExchangeRateClient. The chosen policy and the
 * enlarged rate map are written back onto the OrderBizAir row, and any failure goes to the log and
 * a DingDing robot.
 */
package com.pribedor.flight.reservation.domain.policy;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.gloryfares.framework.core.log.CommonLogger;
import com.gloryfares.framework.core.log.CommonLoggerFactory;
import com.gloryfares.framework.core.log.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.pribedor.airytrip.enums.SettlementType;
import com.pribedor.airytrip.pojo.metaManagement.CPAInfo;
import com.pribedor.airytrip.pojo.metaManagement.MetaFeeInfo;
import com.pribedor.airytrip.pojo.metaManagement.MetaFeeSelectPolicy;
import com.pribedor.airytrip.util.GsonUtils;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.notification.model.enums.RobotType;
import com.pribedor.notification.service.DingDingService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ReportMetaFeeDomain {
    protected final CommonLogger commonLogger = CommonLoggerFactory.getLogger(getClass());

    @Autowired
    private ReportMetaFeeRepository reportMetaFeeRepository;

    @Autowired
    private ExchangeRateClient exchangeRateClient;

    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    /**
     * With check set to false, Dubbo does not require a provider to be available when this bean
     * starts.
     */
    @DubboReference(version = "1.0.0",check = false)
    private DingDingService dingDingService;

    /**
     * Returns nothing and lets no exception escape; the row is updated only when one policy is
     * chosen, so with no match the order is left untouched.
     */
    public void record(OrderGeneral orderGeneral, OrderBizAir orderBizAir) {
        try {
            List<MetaFeeInfo> list = reportMetaFeeRepository.getMetaFeePolicy();
            // The policy list is fetched before this guard, so the repository is called even when
            // the order is invalid.
            if (orderGeneral == null || orderBizAir == null || StringUtils.isEmpty(orderGeneral.getCid()) || CollectionUtils.isEmpty(list)){
                return;
            }
            // Rates are keyed "FROM-TO", matching the keys getRate reads and writes.
            Map<String, CurrencyExchangeRate> rateMap = GsonUtils.fromJson(orderBizAir.getOrderExchangeRate(), new TypeToken<Map<String, CurrencyExchangeRate>>() {
            }.getType());
            MetaFeeSelectPolicy metaFeeSelectPolicy=null;
            // Market is compared to cid without regard to case, so "us" matches "US"; policies
            // with an empty market never match.
            list = list.stream().filter(r -> {
                if (StringUtils.isEmpty(r.getMarket()) || !r.getMarket().equalsIgnoreCase(orderGeneral.getCid())) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList());
            // List order decides the winner: the loop stops at the first policy that qualifies.
            for (MetaFeeInfo feeInfo : list) {
                boolean cpc = false;
                CPAInfo info = null;
                // Both currencies and the settlement type are needed by every later step, so a
                // policy missing any of them is skipped.
                if (StringUtils.isEmpty(feeInfo.getCpcCurrency()) ||
                        StringUtils.isEmpty(feeInfo.getSettleCurrency()) ||
                        feeInfo.getSettleType() == null) {
                    continue;
                }
                // A CPC policy needs only cpcValue and no price band, so info stays null for it.
                if (feeInfo.getSettleType() == SettlementType.CPC) {
                    if (feeInfo.getCpcValue() == null) {
                        continue;
                    }
                    cpc = true;
                } else {
                    // Any non-CPC type needs CPA entries; eCPC also needs cpcValue.
                    if (CollectionUtils.isEmpty(feeInfo.getCpaInfoList())
                            || (feeInfo.getSettleType() == SettlementType.eCPC && feeInfo.getCpcValue() == null)) {
                        continue;
                    }
                    // pick the first CPA entry whose price range contains the converted order price
                    info = feeInfo.getCpaInfoList().stream().filter(r -> {
                        if (r.getPriceRange() == null ||
                                StringUtils.isEmpty(r.getPriceRange().getPriceRangeCurrency()) ||
                                !feeInfo.getCpcCurrency().equals(r.getPriceRange().getPriceRangeCurrency())) {
                            return false;
                        }
                        // A missing rate throws rather than skipping the entry; the outer catch
                        // then reports it and no policy is saved.
                        CurrencyExchangeRate rate = getRate(rateMap, orderGeneral.getOrderCurrency().toUpperCase(), r.getPriceRange().getPriceRangeCurrency().toUpperCase());
                        if (rate == null) {
                            String msg = String.format("pull rate is null! orderNumber:%s,from:%s,to:%s", orderGeneral.getOrderNo(), orderGeneral.getOrderCurrency(), r.getPriceRange().getPriceRangeCurrency());
                            LogUtil.warn(commonLogger, msg);
                            throw new RuntimeException(msg);
                        }
                        // The order price is converted into the band currency, e.g. 50 at rate 2
                        // gives 100.
                        BigDecimal totalPrice = orderGeneral.getOrderPrice().multiply(rate.getExChangeRate());
                        // The start bound is inclusive: with start 100 a price of exactly 100
                        // still passes.
                        if (r.getPriceRange().getPriceRangeStart() != null && r.getPriceRange().getPriceRangeStart().compareTo(totalPrice) > 0) {
                            return false;
                        }
                        // The end bound is exclusive: compareTo below 1 means end is at or below
                        // the price, so with end 200 a price of 200 fails.
                        if (r.getPriceRange().getPriceRangeEnd() != null && r.getPriceRange().getPriceRangeEnd().compareTo(totalPrice) < 1) {
                            return false;
                        }
                        return true;
                    }).findFirst().orElse(null);
                }
                // A non-CPC policy with no matching band is skipped.
                if (!cpc && info == null) {
                    continue;
                }
                // These results are discarded; the calls only put the three rates into rateMap so
                // they are saved with the order below.
                getRate(rateMap, orderGeneral.getOrderCurrency().toUpperCase(), feeInfo.getSettleCurrency().toUpperCase());
                getRate(rateMap, feeInfo.getCpcCurrency().toUpperCase(), orderGeneral.getOrderCurrency().toUpperCase());
                getRate(rateMap, orderGeneral.getOrderCurrency().toUpperCase(), feeInfo.getCpcCurrency().toUpperCase());
                // Existing special rules are kept and only the "metaFeePolicy" key is added or
                // replaced.
                Map<String, String> policyCache = GsonUtils.fromJson(orderBizAir.getPriceSpecialRules(), new TypeToken<Map<String, String>>() {
                }.getType());
                if (policyCache == null) {
                    policyCache = new HashMap<>();
                }
                metaFeeSelectPolicy=new MetaFeeSelectPolicy();
                metaFeeSelectPolicy.setMetaFeeInfo(feeInfo);
                metaFeeSelectPolicy.setCpaInfo(info);
                policyCache.put("metaFeePolicy", GsonUtils.toJson(metaFeeSelectPolicy));
                orderBizAir.setPriceSpecialRules(GsonUtils.toJson(policyCache));
                orderBizAir.setOrderExchangeRate(GsonUtils.toJson(rateMap));
                // Only the first qualifying policy is applied.
                break;
            }
            // Rows are matched by order_no.
            if(metaFeeSelectPolicy!=null){
                iOrderBizAirService.update(orderBizAir,new QueryWrapper<OrderBizAir>().eq("order_no",orderBizAir.getOrderNo()));
            }
        } catch (Exception e) {
            // The message is sent to the POLICY robot as well as logged.
            String s = String.format("ReportMetaFeeDomain record error:%s,request orderNumber:%s", e.getMessage(), orderBizAir.getOrderNo());
            LogUtil.error(e, commonLogger, s);
            dingDingService.sendMessage(RobotType.POLICY, s);
        }
    }

    /**
     * Returns null when the rate is neither in rateMap nor available from the client.
     */
    public CurrencyExchangeRate getRate(Map<String, CurrencyExchangeRate> rateMap, String from, String to) {
        // Keys are case-sensitive, so callers pass upper-case codes to keep one entry per pair.
        CurrencyExchangeRate rate = rateMap.get(String.format("%s-%s", from, to));
        if (rate != null) {
            return rate;
        }
        // Only non-null results are cached in rateMap, so a missing rate is asked for again on the
        // next call.
        rate = exchangeRateClient.getExchangeRate(from, to);
        if (rate != null) {
            rateMap.put(String.format("%s-%s", from, to), rate);
        }
        return rate;
    }
}
