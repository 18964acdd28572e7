package com.pribedor.infra.client.exchangerate;

import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.rate.ExChangeRateSource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

// Stand-in for the infra exchange-rate client: computes rates from a small table of units per US dollar
// (USD_RATES, public so a test can add or change a currency). Unknown currency: null.
@Component
public class ExchangeRateClient {

    public static final Map<String, BigDecimal> USD_RATES = new ConcurrentHashMap<>(Map.ofEntries(
            Map.entry("USD", new BigDecimal("1")),
            Map.entry("EUR", new BigDecimal("0.92")),
            Map.entry("GBP", new BigDecimal("0.79")),
            Map.entry("CNY", new BigDecimal("7.20")),
            Map.entry("HKD", new BigDecimal("7.80")),
            Map.entry("TWD", new BigDecimal("32.00")),
            Map.entry("JPY", new BigDecimal("150.00")),
            Map.entry("KRW", new BigDecimal("1350.00")),
            Map.entry("SGD", new BigDecimal("1.35")),
            Map.entry("MYR", new BigDecimal("4.70")),
            Map.entry("AUD", new BigDecimal("1.52")),
            Map.entry("CAD", new BigDecimal("1.36")),
            Map.entry("CHF", new BigDecimal("0.88")),
            Map.entry("NOK", new BigDecimal("10.60")),
            Map.entry("SEK", new BigDecimal("10.50"))));

    public CurrencyExchangeRate getExchangeRate(String from, String to) {
        BigDecimal fromPerUsd = from == null ? null : USD_RATES.get(from.toUpperCase());
        BigDecimal toPerUsd = to == null ? null : USD_RATES.get(to.toUpperCase());
        if (fromPerUsd == null || toPerUsd == null) {
            return null;
        }
        CurrencyExchangeRate rate = new CurrencyExchangeRate();
        rate.setExChangeRate(toPerUsd.divide(fromPerUsd, 8, RoundingMode.HALF_UP));
        rate.setExChangeRateSource(ExChangeRateSource.MANUAL);
        return rate;
    }
}
