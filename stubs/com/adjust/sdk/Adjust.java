/*
 * Stand-in for the Adjust ad attribution SDK's Adjust (com.adjust.sdk): does nothing.
 */
package com.adjust.sdk;

public class Adjust {

    /**
     * Starts no SDK session, unlike the real onCreate.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
    }
}
