package com.facebook;

/** Stand-in for the Facebook SDK (not the real SDK): only what PokerFacebook calls. */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
