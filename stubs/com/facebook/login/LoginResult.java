package com.facebook.login;

/**
 * Stand-in for the Facebook SDK (not the real SDK): PokerFacebook reads nothing of a login's
 * result, whose user is the current AccessToken and Profile.
 */
public class LoginResult {
}
