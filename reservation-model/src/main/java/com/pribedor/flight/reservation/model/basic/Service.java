/*
 * Plain data holder for one service record: its two identifiers, a package-type category,
 * free-text specifications, a string-to-string rule map, a status string, and cost, sale and
 * promotion prices as BigDecimal.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import com.pribedor.airytrip.enums.ServicePackageTypeEnum;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over these fields only; by default
 * they leave out the state inherited from BaseModel.
 */
@Data
public class Service extends BaseModel {

	/**
	 * serviceNo
	 */
	private String serviceNo;

	/**
	 * serviceOrderNo
	 */
	private String serviceOrderNo;

	/**
	 * service category
	 */
	private ServicePackageTypeEnum serviceCategory;

	/**
	 * service Specifications
	 */
	private String serviceSpecifications;

	/**
	 * rule detail map
	 */
	private Map<String, String> ruleDetailMap;

	/**
	 * service status
	 */
	private String status;

	/**
	 * costPrice
	 */
	private BigDecimal costPrice;

	/**
	 * salePrice
	 */
	private BigDecimal salePrice;

	/**
	 * promotion price
	 */
	private BigDecimal promotionPrice;


}
