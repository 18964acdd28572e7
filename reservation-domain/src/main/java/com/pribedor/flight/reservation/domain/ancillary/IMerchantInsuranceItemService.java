package com.pribedor.flight.reservation.domain.ancillary;

import com.baomidou.mybatisplus.extension.service.IService;
import com.pribedor.flight.reservation.entity.MerchantInsuranceItem;

/**
 * 商户保险子项服务接口
 */
public interface IMerchantInsuranceItemService extends IService<MerchantInsuranceItem> {

}
