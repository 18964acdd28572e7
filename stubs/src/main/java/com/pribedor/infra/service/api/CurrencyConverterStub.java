package com.pribedor.infra.service.api;

import com.pribedor.infra.InfraResult;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.rate.CurrencyConvertPrice;
import com.pribedor.infra.rate.CurrencyExchangeRate;

import java.math.BigDecimal;

import org.apache.dubbo.config.annotation.DubboService;

// Stand-in for the infra currency converter: rates and conversions from ExchangeRateClient's table; unknown currency fails.
@DubboService(version = "1.0.0")
public class CurrencyConverterStub implements CurrencyConverter {

    private final ExchangeRateClient rates = new ExchangeRateClient();

    @Override
    public InfraResult<CurrencyExchangeRate> getExchangeRate(String from, String to) {
        CurrencyExchangeRate rate = rates.getExchangeRate(from, to);
        return rate == null ? InfraResult.failure("no rate " + from + "-" + to) : InfraResult.success(rate);
    }

    @Override
    public InfraResult<CurrencyConvertPrice> convert(String from, String to, BigDecimal amount) {
        CurrencyExchangeRate rate = rates.getExchangeRate(from, to);
        if (rate == null || amount == null) {
            return InfraResult.failure("cannot convert " + amount + " " + from + " to " + to);
        }
        CurrencyConvertPrice price = new CurrencyConvertPrice();
        price.setToAmount(amount.multiply(rate.getExChangeRate()));
        return InfraResult.success(price);
    }
}
