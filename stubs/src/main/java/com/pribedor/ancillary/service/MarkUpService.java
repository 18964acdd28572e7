package com.pribedor.ancillary.service;

import com.pribedor.ancillary.model.AncillaryResult;
import com.pribedor.ancillary.model.dto.MarkUpReqInfo;
import com.pribedor.ancillary.model.resp.MarkUpResp;

// Stand-in for the ancillary markup service (Dubbo).
public interface MarkUpService {

    AncillaryResult<MarkUpResp> search(MarkUpReqInfo markUpReqInfo);
}
