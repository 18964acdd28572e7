package com.pribedor.ancillary.service;

// Stand-in for the ancillary voucher service (Dubbo); its caller holds a reference but calls no method.
public interface VoucherActionService {
}
