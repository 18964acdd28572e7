/*
 * Lists the ancillary product kinds with the string value each carries, and resolves a string back
 * to its constant.
 */
package com.pribedor.flight.reservation.model.enums;

import cn.hutool.core.util.StrUtil;

public enum AncillaryProductTypeEnum {
	CHECKIN("Checkin"),
	SEAT("Seat"),
	BAGGAGE("Baggage"),
	SMS("SMS"),
	BRB("BRB"),
	VLG("VLG"),
	CIM("CIM"),
	AH("AH"),

	/**
	 * Its value is mixed-case "eSIM", so only that exact spelling resolves here.
	 */
	E_SIM("eSIM");

	private final String value;

	AncillaryProductTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * StrUtil.equals is null-safe and case-sensitive; since no value is null, null input and
	 * unknown text both throw IllegalArgumentException.
	 */
	public static AncillaryProductTypeEnum fromValue(String value) {
		for (AncillaryProductTypeEnum t : AncillaryProductTypeEnum.values()) {
			if (StrUtil.equals(t.getValue(),value)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Invalid value: " + value);
	}
}
