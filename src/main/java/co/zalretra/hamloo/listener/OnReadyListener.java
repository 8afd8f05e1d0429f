/*
 * No-argument callback; BaseFragment and FactorFragment register one as the host's back handler.
 */
package co.zalretra.hamloo.listener;

public interface OnReadyListener {
    void onReady();
}
