package com.pribedor.flight.reservation.domain.ancillary.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.pribedor.flight.reservation.dao.MerchantExtraItemMapper;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantExtraItemService;
import com.pribedor.flight.reservation.entity.MerchantExtraItem;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 商户附加产品子项表 服务实现类
 * </p>
 *
 */
@Service
public class MerchantExtraItemServiceImpl extends ServiceImpl<MerchantExtraItemMapper, MerchantExtraItem> implements IMerchantExtraItemService {

}
