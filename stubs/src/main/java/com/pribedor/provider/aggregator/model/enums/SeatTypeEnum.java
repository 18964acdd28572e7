package com.pribedor.provider.aggregator.model.enums;

/**
 * Constant names are title case: callers pick them with valueOf of a capitalized seat type.
 */
public enum SeatTypeEnum {
    Window,
    Aisle,
    Middle,
    Union
}
