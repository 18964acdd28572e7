package com.pribedor.infra.service.api;

import com.pribedor.infra.InfraResult;
import com.pribedor.infra.dto.PolicyReqDTO;
import com.pribedor.infra.enums.PolicyTypeEnum;

// Stand-in for the infra policy service (Dubbo).
public interface PolicyChangeService<T> {

    InfraResult<T> handlerPolicy(PolicyTypeEnum policyType, PolicyReqDTO policyReqDTO);
}
