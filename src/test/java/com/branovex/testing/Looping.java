/*
 * Test helper that runs Robolectric's main looper while real threads work. Every wait goes through
 * run, which idles once and then loops. Each round checks the condition and fails after TIMEOUT_MS
 * of wall time. It then moves the looper clock by the step, or only idles when the step is 0, and
 * sleeps 2 ms so that background threads get real time. Callers choose the step: 10 ms, 100 ms for
 * faster playback, or 0 to keep playback time still.
 */
package com.branovex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Runs the main looper while background work (the player's threads, the server, the SDK's
 * start-up) goes on. The looper's clock moves with each step, so playback time passes.
 */
public final class Looping {

    /** How long a wait may last before the test fails; long, for a slow machine. */
    public static final long TIMEOUT_MS = 30_000;

    private Looping() {
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving 10 ms a step, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        run(() -> "the condition", condition, 10);
    }

    /** Like {@link #runUntil(BooleanSupplier)}; a timeout names what was awaited. */
    public static void runUntil(String what, BooleanSupplier condition) {
        run(() -> what, condition, 10);
    }

    /** Like {@link #runUntil(BooleanSupplier)}; a timeout tells what the description says then. */
    public static void runUntil(Supplier<String> what, BooleanSupplier condition) {
        run(what, condition, 10);
    }

    /** Like runUntil, the clock moving 100 ms a step, so that playback goes on faster. */
    public static void playUntil(String what, BooleanSupplier condition) {
        run(() -> what, condition, 100);
    }

    /**
     * Runs what is due on the main looper, its clock standing still, until the condition holds:
     * for what the player does at once, so that no playback time passes meanwhile.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        run(() -> what, condition, 0);
    }

    /** Lets the given playback time pass, 10 ms a step. */
    public static void play(long ms) {
        // Each step moves the looper 10 ms and sleeps 1 ms of real time, and time is rounded up to
        // whole steps: play(25) runs steps at 0, 10 and 20, so 30 ms pass.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(1);
        }
    }

    private static void run(Supplier<String> what, BooleanSupplier condition, long stepMs) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // Idling once first lets work that is already due run, so a condition that then holds
        // returns without moving the clock.
        idle();
        while (!condition.getAsBoolean()) {
            // The deadline is wall-clock time, not looper time, so a 100 ms step does not shorten
            // it; what.get() runs only on timeout, so a description reflects the state at that
            // moment.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what.get());
            }
            if (stepMs > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            } else {
                idle();
            }
            // The short real sleep gives the player's and the server's threads time to run between
            // steps.
            sleep(2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before failing, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
