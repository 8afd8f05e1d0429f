/*
 * Stand-in for the Fabric SDK's Fabric (io.fabric.sdk.android), which starts the crash report
 * kit: does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
