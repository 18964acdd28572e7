/*
 * Maps identity document kinds to two-letter codes and resolves a code back to its constant.
 */
package com.pribedor.flight.reservation.model.enums;

public enum CardTypeEnum {
	/**
	 * This constant's name differs from its code: it is stored as "PP".
	 */
	Passport("PP"),
	GA("GA"),
	TW("TW"),
	TB("TB"),
	HX("HX"),
	HY("HY"),
	ID("ID"),
	OT("OT");

	private final String type;

	CardTypeEnum(String type) {
		this.type = type;
	}

	public String getValue() {
		return type;
	}

	/**
	 * Matches case-sensitively; null or unknown codes throw IllegalArgumentException.
	 */
	public static CardTypeEnum fromValue(String val){
		for (CardTypeEnum status : CardTypeEnum.values()) {
			if (status.getValue().equals(val)) {
				return status;
			}
		}
		throw new IllegalArgumentException("Invalid value: " + val);
	}
}
