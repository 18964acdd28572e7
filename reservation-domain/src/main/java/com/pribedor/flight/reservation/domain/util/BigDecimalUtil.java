package com.pribedor.flight.reservation.domain.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    /**
     * 自定义取整规则：第三位小数大于 0 时向上取整，否则向下截断。
     *
     * @param number       原始 `BigDecimal` 数值。
     * @param decimalPlaces 小数位数。
     * @return 处理后的 `BigDecimal`，若 `number` 为 `null` 则返回 `null`。
     */
    public static BigDecimal customRound(BigDecimal number, int decimalPlaces) {
        if (number == null) {
            return null;
        }

        // 提取第三位小数
        int thirdDecimalDigit = number.abs().movePointRight(3).intValue() % 10;

        // Only the third decimal of the absolute value decides. With 2 places, 12.341 and 12.349
        // become 12.35, while 12.3405 becomes 12.34. Negatives round away from zero.
        if (thirdDecimalDigit > 0) {
            number = number.setScale(decimalPlaces, RoundingMode.UP);
        } else {
            number = number.setScale(decimalPlaces, RoundingMode.DOWN);
        }

        return number;
    }

    /**
     * 从 JSON 对象中提取 `BigDecimal` 值。
     *
     * @param jsonObject 目标 JSON 对象。
     * @param key        字段名。
     * @return 提取的 `BigDecimal` 值，若字段不存在则返回 `null`。
     * @throws IllegalArgumentException 如果数据类型不符合预期。
     */
    public static BigDecimal getBigDecimalFromJson(JSONObject jsonObject, String key) {
        Object value = jsonObject.get(key);
        if (value != null) {
            // Other Number types go through their shortest decimal form, so Double 0.1
            // becomes 0.1. A non-numeric value throws.
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            } else if (value instanceof Number) {
                return new BigDecimal(value.toString());
            } else {
                throw new IllegalArgumentException("Unexpected data type for " + key);
            }
        }
        return null;
    }

}
