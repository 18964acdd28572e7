/*
 * Builds order numbers from the brand string, a yyMMdd date, one random capital letter and four
 * random digits.
 */
package com.pribedor.flight.reservation.domain.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderNumberUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generateOrderNumber(String brand) {
        Date currentDate = new Date(); // 获取当前日期
        // A new instance is created per call because SimpleDateFormat is not thread-safe. It
        // formats in the JVM default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
        String datePart = dateFormat.format(currentDate); // 格式化为 yyMMdd

        char randomLetter = generateRandomLetter(); // 随机字母
        String randomDigits = generateRandomDigits(); // 随机数字

        // The length is the brand's length plus 11; for example, brand IW gives IW, then six date
        // digits, then K, then 4821.
        String orderNumber = brand + datePart + randomLetter + randomDigits; // 组合订单号
        return orderNumber;
    }

    private static char generateRandomLetter() {
        return (char) (RANDOM.nextInt(26) + 65); // 随机生成 A-Z 之间的字母
    }

    private static String generateRandomDigits() {
        // nextInt(9000) gives 0 to 8999, so adding 1000 always yields four digits with no padding
        // needed.
        int randomInt = RANDOM.nextInt(9000) + 1000; // 确保结果在 1000-9999 之间
        return String.valueOf(randomInt);
    }
}
