package com.pribedor.provider.aggregator.model.enums;

// Stand-in for the provider aggregator's seat types.
/**
 * Constant names are title case: callers pick them with valueOf of a capitalized seat type.
 */
public enum SeatTypeEnum {
    Window,
    Aisle,
    Middle,
    Union
}
