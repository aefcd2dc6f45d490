/*
 * Receives an asynchronous call's typed result, or its failure exception.
 */
package com.melsaro.hms.common;

public interface ApiCallback<T> {
    void onSuccess(T result);
    void onFail(Exception e);
}
