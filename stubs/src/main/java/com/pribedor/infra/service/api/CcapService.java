package com.pribedor.infra.service.api;

import com.pribedor.infra.InfraResult;
import com.pribedor.infra.req.CountryCityAirportCodeReq;
import com.pribedor.infra.resp.CountryCityAirportCodeInfo;

import java.util.List;

// Stand-in for the infra country/city/airport service (Dubbo).
public interface CcapService {

    InfraResult<List<CountryCityAirportCodeInfo>> getCodeDetail(CountryCityAirportCodeReq req);
}
