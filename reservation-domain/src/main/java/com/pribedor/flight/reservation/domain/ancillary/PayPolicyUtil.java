/*
 * Reads the order's OrderGeneral row to choose the target currency, then hands the conversion to
 * PayCurrencyConvertUtil. A rate stored on the order for the key made of the order currency, a
 * hyphen and the pay currency therefore wins over the live rate.
 */
package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.resp.PriceCurrencyDTO;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts an after-sale amount into the pay currency the currency policy chose for the order
 * (OrderGeneral.payCurrency). An order without a pay currency is charged in the order currency.
 */
@Component
public class PayPolicyUtil {

    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    @Autowired
    private PayCurrencyConvertUtil payCurrencyConvertUtil;

    public PriceCurrencyDTO convertPayAmount(String orderNo, String orderCurrency, BigDecimal amount) {
        OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo), false);
        // A missing row or a blank pay currency makes the source and target equal, so 50 EUR comes
        // back as 50 EUR and no rate is looked up.
        String payCurrency = orderGeneral != null && StringUtils.isNotBlank(orderGeneral.getPayCurrency()) ? orderGeneral.getPayCurrency() : orderCurrency;
        PriceCurrencyDTO priceCurrencyDTO = new PriceCurrencyDTO();
        priceCurrencyDTO.setAmount(payCurrencyConvertUtil.payCurrencyConvert(orderNo, orderCurrency, amount, payCurrency));
        // The currency reported is the one actually converted to, so it matches the amount even
        // when the fallback applied.
        priceCurrencyDTO.setCurrency(payCurrency);
        return priceCurrencyDTO;
    }
}
