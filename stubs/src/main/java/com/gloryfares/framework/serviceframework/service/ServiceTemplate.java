package com.gloryfares.framework.serviceframework.service;

import com.gloryfares.framework.core.log.CommonLogger;

// Stand-in for the service framework's template: runs the check, then (if it passed) the action; a throw or a
// missing result becomes a logged failure with CallbackResult.FAILURE_CODE.
public class ServiceTemplate {

    private final CommonLogger logger;

    public ServiceTemplate(CommonLogger logger) {
        this.logger = logger;
    }

    @SuppressWarnings("unchecked")
    public <T> CallbackResult<T> executeWithoutTransaction(ServiceCallback callback, Object param) {
        try {
            CallbackResult<T> check = callback.executeCheck();
            if (check == null || !check.isSuccess()) {
                logger.warn("service check failed, code={}, param={}", check == null ? null : check.getResultCode(), param);
                return check == null ? CallbackResult.failure(CallbackResult.FAILURE_CODE) : check;
            }
            CallbackResult<T> result = callback.executeAction();
            if (result == null) {
                logger.error("service action gave no result, param={}", param);
                return CallbackResult.failure(CallbackResult.FAILURE_CODE);
            }
            if (!result.isSuccess() && result.getThrowable() != null) {
                logger.warn("service action failed, code={}, param={}", result.getResultCode(), param, result.getThrowable());
            }
            return result;
        } catch (Exception e) {
            logger.error("service execute error, param={}", param, e);
            return CallbackResult.failure(CallbackResult.FAILURE_CODE, e);
        }
    }
}
