package com.pribedor.infra.service.api;

import com.pribedor.infra.InfraResult;
import com.pribedor.infra.client.ccap.Ccap;
import com.pribedor.infra.client.ccap.CcapSearchClient;
import com.pribedor.infra.req.CountryCityAirportCodeReq;
import com.pribedor.infra.resp.CountryCityAirportCodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

// Stand-in for the infra country/city/airport service: answers from CcapSearchClient's airport table; an unknown
// airport fails.
@DubboService(version = "1.0.0")
public class CcapServiceStub implements CcapService {

    private final CcapSearchClient client = new CcapSearchClient();

    @Override
    public InfraResult<List<CountryCityAirportCodeInfo>> getCodeDetail(CountryCityAirportCodeReq req) {
        Ccap ccap = req == null ? null : client.searchByAirport(req.getAirportCode(), req.getLang());
        if (ccap == null) {
            return InfraResult.failure("unknown airport " + (req == null ? null : req.getAirportCode()));
        }
        CountryCityAirportCodeInfo info = new CountryCityAirportCodeInfo();
        info.setCityName(ccap.getCityName());
        return InfraResult.success(new ArrayList<>(List.of(info)));
    }
}
