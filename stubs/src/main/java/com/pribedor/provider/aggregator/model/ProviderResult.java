package com.pribedor.provider.aggregator.model;

import com.pribedor.provider.aggregator.model.enums.ProviderResultEnum;
import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

// Stand-in for the provider aggregator's result: a result code, its message and the business object.
/**
 * A provider's answer: a ProviderResultEnum code, its message and the payload.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProviderResult<T> implements Serializable {
    private int businessResultCode;
    private String resultCodeMsg;
    private T businessObject;

    public boolean isSuccess() {
        return businessResultCode == ProviderResultEnum.SUCCESS.getCode();
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public static <T> ProviderResult<T> success(T data) {
        return new ProviderResult<>(ProviderResultEnum.SUCCESS.getCode(), ProviderResultEnum.SUCCESS.getMsg(), data);
    }

    public static <T> ProviderResult<T> failure(ProviderResultEnum resultEnum, String msg) {
        return new ProviderResult<>(resultEnum.getCode(), msg, null);
    }
}
