package com.pribedor.infra.service.api;

import com.pribedor.infra.InfraResult;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.dto.PolicyReqDTO;
import com.pribedor.infra.enums.PolicyTypeEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.annotation.DubboService;

// Stand-in for the infra currency policy: the payment currency of a cid ("brand_meta_market") is the one set for its
// market in MARKET_CURRENCY (public, a test may change it), else the search currency itself if the converter knows it.
@DubboService(version = "1.0.0")
public class PolicyChangeServiceStub implements PolicyChangeService<String> {

    public static final Map<String, String> MARKET_CURRENCY = new ConcurrentHashMap<>(Map.of(
            "US", "USD", "GB", "GBP", "DE", "EUR", "FR", "EUR", "CN", "CNY", "HK", "HKD", "TW", "TWD", "JP", "JPY"));

    @Override
    public InfraResult<String> handlerPolicy(PolicyTypeEnum policyType, PolicyReqDTO policyReqDTO) {
        if (policyType != PolicyTypeEnum.CURRENCY_POLICY || policyReqDTO == null || policyReqDTO.getCurrencyPolicyReq() == null) {
            return InfraResult.failure("unsupported policy request");
        }
        PolicyReqDTO.CurrencyPolicyReq req = policyReqDTO.getCurrencyPolicyReq();
        String cid = req.getCid();
        String market = cid == null ? null : cid.substring(cid.lastIndexOf('_') + 1).toUpperCase();
        String currency = market == null ? null : MARKET_CURRENCY.get(market);
        if (currency == null && req.getSearchCurrency() != null
                && ExchangeRateClient.USD_RATES.containsKey(req.getSearchCurrency().toUpperCase())) {
            currency = req.getSearchCurrency().toUpperCase();
        }
        return currency == null ? InfraResult.failure("no currency policy for " + cid) : InfraResult.success(currency);
    }
}
