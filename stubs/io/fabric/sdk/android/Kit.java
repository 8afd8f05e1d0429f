/*
 * Stand-in for the Fabric SDK's Kit (io.fabric.sdk.android), the base of the crash report kit.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
