package com.pribedor.infra.service.api;

import com.pribedor.infra.InfraResult;
import com.pribedor.infra.rate.CurrencyConvertPrice;
import com.pribedor.infra.rate.CurrencyExchangeRate;

import java.math.BigDecimal;

// Stand-in for the infra currency converter (Dubbo).
public interface CurrencyConverter {

    InfraResult<CurrencyExchangeRate> getExchangeRate(String from, String to);

    InfraResult<CurrencyConvertPrice> convert(String from, String to, BigDecimal amount);
}
