package com.pribedor.airytrip.enums;

// Stand-in for the airytrip block-sale events.
public enum BlockSaleEventEnum {
    ORDER
}
