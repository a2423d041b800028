package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.server.StandIn;

/** The stand-in server, started once for the test JVM, and a wait that keeps the main looper running. */
public final class StandInRule {
    private static StandIn standIn;

    public static synchronized StandIn standIn() {
        if (standIn == null)
            standIn = StandIn.start();
        return standIn;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
