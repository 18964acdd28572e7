package com.pribedor.ancillary.service;

import org.apache.dubbo.config.annotation.DubboService;

// Stand-in for the ancillary voucher service: exported so its reference resolves; no method is called.
@DubboService(version = "1.0.0")
public class VoucherActionServiceStub implements VoucherActionService {
}
