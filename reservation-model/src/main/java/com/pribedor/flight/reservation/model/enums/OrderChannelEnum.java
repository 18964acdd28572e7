/*
 * Lists the sales channels an order can come from, with the display string each carries, and
 * resolves a string back to its constant.
 */
package com.pribedor.flight.reservation.model.enums;

import cn.hutool.core.util.StrUtil;

public enum OrderChannelEnum {
	/**
	 * Values contain spaces and hyphens, so callers must pass them exactly, e.g. "In
	 * Funnel-AncillaryBundle".
	 */
	IN_FUNNEL("In Funnel"),
	IN_FUNNEL_ANCILLARY_BUNDLE("In Funnel-AncillaryBundle"),
	MMB("MMB"),
	MMB_ANCILLARY_BUNDLE("MMB-AncillaryBundle"),
	EMAIL("Email"),
	AGENT("Agent");

	private final String value;

	OrderChannelEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	/**
	 * Null-safe, case-sensitive match; null or any unlisted string throws
	 * IllegalArgumentException.
	 */
	public static OrderChannelEnum fromValue(String value) {
		for (OrderChannelEnum t : OrderChannelEnum.values()) {
			if (StrUtil.equals(t.getValue(),value)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Invalid value: " + value);
	}
}
