/*
 * Stand-in for the Adjust ad attribution SDK's LogLevel (com.adjust.sdk).
 */
package com.adjust.sdk;

public enum LogLevel {
    /**
     * The real enum has further levels, such as DEBUG and ERROR.
     */
    VERBOSE
}
