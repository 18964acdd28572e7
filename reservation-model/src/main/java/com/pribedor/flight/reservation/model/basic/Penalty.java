/*
 * Holds one change or refund penalty as a data model. It records a passenger type, a category,
 * integer type codes, a status, and a BigDecimal fee with its currency. It also records a no-show
 * status, fee and duration.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.math.BigDecimal;

/**
 * Lombok generates the accessors, and chain = true makes each setter return this. Equality also
 * compares the fields of BaseModel.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Penalty extends BaseModel {

    /**
     * 旅客类型
     */
    private String passengerType;

    /**
     * 惩罚类别
     */
    private String penaltyCategory;

    /**
     * 改签/退票 类型
     */
    private Integer penaltyType;

    /**
     * 规则类型
     */
    private Integer ruleType;

    /**
     * 改签/退票 状态
     */
    private String penaltyStatus;

    /**
     * 改签/退票 费用
     */
    private BigDecimal penaltyFee;

    /**
     * noShow状态
     */
    private String noshowStatus;

    /**
     * noShow费用
     */
    private BigDecimal noshowFee;

    /**
     * noShow时长
     */
    private Integer noshowTime;

    /**
     * 惩罚描述
     */
    private String desc;

    /**
     * 货币
     */
    private String currency;
}
