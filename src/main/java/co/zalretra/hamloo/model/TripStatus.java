/*
 * Declares four trip stages; declaration order fixes each ordinal, from NONE at 0 to ABOUT_TO_PAY
 * at 3.
 */
package co.zalretra.hamloo.model;

public enum TripStatus {
    NONE,
    GOING_TO_PACKAGE,
    GOING_TO_DESTINATION,
    ABOUT_TO_PAY,
}
