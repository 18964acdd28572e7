package com.pribedor.airytrip.pojo.markUp;

import java.io.Serializable;

import lombok.Data;

// Stand-in for the airytrip discount markup policy attached to a price box (no member is read here).
@Data
public class DiscountMarkupPolicyInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
