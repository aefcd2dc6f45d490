package com.facebook;

/** Stand-in for the Facebook SDK (not the real SDK): only what PokerFacebook calls. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
