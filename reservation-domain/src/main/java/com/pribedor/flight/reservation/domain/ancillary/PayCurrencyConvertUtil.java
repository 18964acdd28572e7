/*
 * Every conversion multiplies the amount by one rate that rate() chooses on each call, and both
 * public methods end up there. Each conversion between two different currencies reads the order's
 * OrderBizAir row again; nothing is cached between calls. The stored rates are looked up by
 * direction only.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.infra.service.api.CurrencyConverter;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts ancillary amounts between currencies with the rates of an order. A rate stored in the
 * order's exchange-rate JSON under "<from>-<to>" (e.g. "GBP-USD") is used first; otherwise the
 * current rate comes from the currency converter. Results are not rounded.
 */
@Component
public class PayCurrencyConvertUtil {

    /**
     * Gives the OrderBizAir row whose exchange-rate JSON is checked before the live rate.
     */
    @Autowired
    private IOrderBizAirService iOrderBizAirService;

    /**
     * Remote converter used only when the order holds no usable stored rate.
     */
    @DubboReference(check = false, version = "1.0.0")
    private CurrencyConverter currencyConverter;

    /**
     * With amount 100 and a stored GBP-USD exChangeRate of 1.25, GBP to USD gives 125. A null
     * amount throws a NullPointerException.
     */
    public BigDecimal payCurrencyConvert(String orderNo, String fromCurrency, BigDecimal amount, String toCurrency) {
        return amount.multiply(rate(orderNo, fromCurrency, toCurrency));
    }

    /**
     * The source is fixed to USD, so the stored key looked up is "USD-" followed by the order
     * currency.
     */
    public BigDecimal usdToOrderCurrencyConvert(String orderNo, String orderCurrency, BigDecimal usdAmount) {
        return payCurrencyConvert(orderNo, "USD", usdAmount, orderCurrency);
    }

    private BigDecimal rate(String orderNo, String fromCurrency, String toCurrency) {
        // Equal currencies, or two nulls (StringUtils.equals treats them as equal), return before
        // any database or remote lookup.
        if (StringUtils.equals(fromCurrency, toCurrency)) {
            return BigDecimal.ONE;
        }
        // getOne with false does not throw when several rows share the order number.
        OrderBizAir orderBizAir = iOrderBizAirService.getOne(new LambdaQueryWrapper<OrderBizAir>().eq(OrderBizAir::getOrderNo, orderNo), false);
        if (orderBizAir != null && StringUtils.isNotBlank(orderBizAir.getOrderExchangeRate())) {
            // The key depends on direction: a stored "USD-GBP" entry is not inverted to serve a
            // GBP-to-USD request.
            JSONObject stored = JSON.parseObject(orderBizAir.getOrderExchangeRate()).getJSONObject(fromCurrency + "-" + toCurrency);
            // An entry that has no exChangeRate value falls through to the live rate.
            if (stored != null && stored.getBigDecimal("exChangeRate") != null) {
                return stored.getBigDecimal("exChangeRate");
            }
        }
        // Reached when the row, its rate JSON or the matching entry is missing.
        return currencyConverter.getExchangeRate(fromCurrency, toCurrency).getBusinessObject().getExChangeRate();
    }
}
