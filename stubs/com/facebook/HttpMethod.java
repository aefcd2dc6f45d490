package com.facebook;

/** Stand-in for the Facebook SDK (not the real SDK): only what PokerFacebook calls. */
public enum HttpMethod {
    GET,
    POST
}
