/*
 * Starts the backend replacement process once, when the JUnit run begins, so it is already running
 * before any test method executes.
 */
package com.talradex.worldmessage;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Brings the backend replacement up before the first test of a test JVM, so that its certificate
 * exists and its servers answer before any app's first request (surefire's listener).
 */
public class BackendListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        backend.BackendProcess.start();
    }
}
