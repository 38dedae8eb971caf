/*
 * Asserts nothing: it passes once start returns, and its only output is the single Loaded line
 * with the WebView's URL.
 */
package com.mk.zwjh;

import org.junit.Test;

/**
 * The start command (README), not a test: Android is the host, and Robolectric is Android here. It starts
 * MainActivity as Android would (create, start, resume), answers its permission request as a user who allows
 * it, lets the main looper run and prints the URL the WebView loaded.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        start(true);
        System.out.println("Loaded: " + MainActivity.webView.getUrl());
    }
}
