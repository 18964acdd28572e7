/*
 * Declares a MapStruct mapper that deep-copies a string-keyed map of currency exchange rates;
 * DeepClone makes it build new target objects instead of sharing references, and INSTANCE holds
 * the implementation.
 */
package com.pribedor.flight.reservation.domain.util.mapstruct;

import com.pribedor.infra.rate.CurrencyExchangeRate;

import java.util.Map;

import org.mapstruct.Mapper;
import org.mapstruct.control.DeepClone;
import org.mapstruct.factory.Mappers;

/**
 * 深拷贝汇率映射
 */
@Mapper(mappingControl = DeepClone.class)
public interface CloningMapper {
    CloningMapper INSTANCE = Mappers.getMapper(CloningMapper.class);
    Map<String, CurrencyExchangeRate> clone(Map<String,CurrencyExchangeRate> currencyExchangeRate);
}
