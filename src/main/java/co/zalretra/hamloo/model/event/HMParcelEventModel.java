/*
 * Gson-mapped event payload: an integer event code plus order data read from the "data" key.
 */
package co.zalretra.hamloo.model.event;

import co.zalretra.hamloo.model.NotifOrderBean;

import com.google.gson.annotations.SerializedName;

public class HMParcelEventModel {

    @SerializedName("event_code")
    private int mEventCode;

    @SerializedName("data")
    private NotifOrderBean mNotifOrderBean;

}
