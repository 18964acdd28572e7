/*
 * Result codes for reservation operations, each with a numeric code and a message; code 0 alone
 * means success. The constructor registers every constant in JavaEnumUtils under the class name
 * plus the code so that valueOf(int) can resolve codes. isSuccess and isFailure classify a result
 * by comparing its code with that of SUCCESS.
 */
package com.pribedor.flight.reservation.model.enums;

import com.gloryfares.framework.core.util.JavaEnumUtils;

public enum ReservationResultEnum {
    SUCCESS(0,"Successed") ,
    //未知异常
    FAILURE(10001, "Failed"),
    TICKETING_FAILED(10002, "Issue tickets failed"),
    ORDER_ALREADY_PAID(10003, "Order already paid"),
    ORDER_NOT_FOUND(10004, "Order not found"),
    TICKET_NOT_FOUND(10005, "Ticket not found"),
    ORDER_CANCEL_FAILED(10006, "Order cancel failed"),
    ORDER_FAILED(10007, "Order failed By Supplier"),
    PROVIDER_NOT_SUPPORT(10008, "不支持该供应商"),
    SEARCH_GENERAL_ORDER_FAILED(10009, "查询GeneralOrder失败"),
    VERIFY_FAILED(10010, "验价失败"),
    GET_ORDER_DETAIL_FAILED(10011, "获取订单详情失败"),
    MATCH_CURRENCY_POLICY_FAILED(10012, "匹配币种政策失败"),
    GET_OFFER_FAILED(10013, "此搜索traceId未找到数据"),
    GET_SOLUTION_FAILED(10014, "此solutionId未匹配到具体数据"),
    RESERVATION_ORDER_FAILED(10015, "订单生成失败"),
    B_C_ORDER_PRICE_DIFFERENCE_LARGE(10016, "System error"),
    EXCHANGE_RATE_NOT_FOUND(10017, "Exchange Rate not found"),
    OFFER_NOT_FOUND(10018, "此offerId未匹配到具体数据"),
    REPEATED_SUBMIT(10019, "重复提交"),
    DUBBO_TIME_OUT(10020, "Invoke remote method timeout"),
    AGGREGATOR_PROVIDER_FAILED(10021, "B端生单返回504超时"),
    ORDER_ALREADY_CANCELED_CLOSED(10022, "This Order already canceled or closed!"),
    ORDER_ALREADY_PAYMENT_SUCCESS(10023, "This Order already payment success!"),
    RESERVATION_SUBMIT_FAILED(10024, "Invoke Reservation submit method failed!"),
    OFFER_RESULT_FAILED(10025, "调用OfferResult方法失败"),
    /**
     * Codes are not contiguous: after 10025 they jump to 10051, then 10060, then the 12xxx range.
     */
    GORDIAN_CALLBACK_FAIL(10051, "Gordian回调处理失败"),
    ISSUED_BIND(10052, "出票拦截"),
    NOT_ALLOW_AFTER_SALE(10060,"该订单状态不允许申请售后"),
    COMPARE_PRICE_FAIL(10061, "比价失败"),
    CACHE_NOT_EXIST(10062, "缓存中未找到核价价格"),
    ORDER_HAD_PAID_NOT_ALLOW_CHANGE(12101,"订单已经支付不允许更改售前产品"),
    ORDER_CANCEL_TIME_LIMIT(12102,"no time to pay!!!"),
    ORDER_CALCULATE_EXPECT_PROFIT(12202,"计算预期利润失败"),

    ;
    /**
     * The registry key is the fully qualified class name followed by the code, for example
     * ...ReservationResultEnum10004 for ORDER_NOT_FOUND; every code here is distinct, so no key is
     * written twice.
     */
    ReservationResultEnum(int code, String msg){
        this.code = code;
        this.msg = msg;
        JavaEnumUtils.put(this.getClass().getName() + code, this);
    }

    /**
     * Unknown codes fall back to FAILURE rather than to an unknown constant, so
     * valueOf(99999).isFailure() is true.
     */
    public static ReservationResultEnum valueOf(int code) {
        Object obj = JavaEnumUtils.get(ReservationResultEnum.class.getName() + code);
        return null != obj ? (ReservationResultEnum) obj : FAILURE;
    }


    private int code;

    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Returns a boxed Boolean; only SUCCESS has code 0, so isSuccess is true for it alone and
     * isFailure is its exact negation.
     */
    public Boolean isSuccess(){
        return getCode() == ReservationResultEnum.SUCCESS.getCode();
    }

    public Boolean isFailure(){
        return getCode() != ReservationResultEnum.SUCCESS.getCode();
    }

}
