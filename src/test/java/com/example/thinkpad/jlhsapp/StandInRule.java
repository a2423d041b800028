package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralvitec.common.ConfigFile;
import com.ralvitec.common.MainService;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import standin.server.StandIn;

/**
 * The stand-in server, started once for the test JVM. As a rule it also ends the app's worker
 * threads after each test, as the end of the app's process would, so the next test starts afresh.
 */
public final class StandInRule extends ExternalResource {
    private static StandIn standIn;

    public static synchronized StandIn standIn() {
        if (standIn == null)
            standIn = StandIn.start();
        return standIn;
    }

    @Override
    protected void before() {
        standIn();
    }

    @Override
    protected void after() {
        MainService.atomicSetServiceRunning(0);
        long end = System.currentTimeMillis() + 10000;
        while (NetInterface.isThreadRunning != 0 && System.currentTimeMillis() < end)
            sleep();
        NetInterface.isStartThread = 0;
        Transaction.transactionList.clear();
        ConfigFile.userAccount = "";
        ConfigFile.userPwd = "";
    }

    /** The screen that activity a starts next, once it has started one. */
    static Intent next(Activity a) {
        waitFor("a screen opened by " + a.getClass().getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            sleep();
        }
        fail("timed out waiting for " + what);
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
