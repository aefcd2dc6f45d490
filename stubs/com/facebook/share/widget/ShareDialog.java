package com.facebook.share.widget;

/** Stand-in for the Facebook SDK (not the real SDK): PokerFacebook uses this type alone. */
public class ShareDialog {
}
