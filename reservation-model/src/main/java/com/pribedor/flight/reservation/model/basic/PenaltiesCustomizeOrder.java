package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.math.BigDecimal;

/**
 * 行程乘机人订单定制罚金对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class PenaltiesCustomizeOrder extends BaseModel {

    /**
     * 定制类型
     */
    private String penaltiesCustomizeType;

    /**
     * 乘客类型
     */
    private String passengerType;

    /**
     * 罚金分类
     */
    private String penaltyCategory;

    /**
     * 罚金类型
     */
    private Integer penaltyType;

    /**
     * 规则类型
     */
    private Integer ruleType;

    /**
     * 罚金状态
     */
    private String penaltyStatus;

    /**
     * 罚金金额
     */
    private BigDecimal penaltyFee;

}
