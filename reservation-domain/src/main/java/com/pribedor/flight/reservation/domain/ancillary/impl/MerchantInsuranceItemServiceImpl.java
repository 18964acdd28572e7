package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.MerchantInsuranceItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantInsuranceItemService;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 商户保险子项表 服务实现类
 * </p>
 *
 */
@Service
public class MerchantInsuranceItemServiceImpl extends ServiceImpl<MerchantInsuranceItemMapper, MerchantInsuranceItem> implements IMerchantInsuranceItemService {

}
