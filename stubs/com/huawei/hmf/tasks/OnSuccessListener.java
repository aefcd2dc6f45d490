package com.huawei.hmf.tasks;

/** Stand-in for the HMS Core task API (not the real SDK). */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
