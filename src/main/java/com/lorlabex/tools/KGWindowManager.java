/*
 * Holds a single static flag that setConsumeBackPressed writes and isConsumeBackPressed reads; it
 * starts false, so the back key works normally until it is set.
 */
package com.lorlabex.tools;

/**
 * Tells UnityPlayerActivity whether the back key is to be swallowed, for example while an SDK
 * window is shown.
 */
public class KGWindowManager {
    private static boolean consumeBackPressed;

    public static boolean isConsumeBackPressed() {
        return consumeBackPressed;
    }

    public static void setConsumeBackPressed(boolean consume) {
        consumeBackPressed = consume;
    }
}
