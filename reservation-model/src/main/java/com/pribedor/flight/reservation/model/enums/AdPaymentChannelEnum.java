/*
 * Single-constant enum that maps the payment channel to its string value and back.
 */
package com.pribedor.flight.reservation.model.enums;

public enum AdPaymentChannelEnum {
	MMB("MMB");

	private final String value;

	AdPaymentChannelEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	/**
	 * Matches case-sensitively; null or any other string throws IllegalArgumentException rather
	 * than returning null.
	 */
	public static AdPaymentChannelEnum fromValue(String value) {
		for (AdPaymentChannelEnum t : AdPaymentChannelEnum.values()) {
			if (t.getValue().equals(value)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Invalid value: " + value);
	}
}
