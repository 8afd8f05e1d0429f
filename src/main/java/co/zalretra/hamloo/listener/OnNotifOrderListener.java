/*
 * Callback that receives one NotifOrderBean.
 */
package co.zalretra.hamloo.listener;

import co.zalretra.hamloo.model.NotifOrderBean;

public interface OnNotifOrderListener {
    void onNotifOrder(NotifOrderBean notifOrder);
}
