/*
 * Holds only the list of AddressBean entries, in the order they arrive; with no setter, only
 * deserialization fills it.
 */
package co.zalretra.hamloo.model;

import java.util.ArrayList;

/**
 * The address book. The server replies with a bare array, which MultipartApiRequest wraps under
 * "content".
 */
public class AddressesResponseBean {

    private ArrayList<AddressBean> content;

    public ArrayList<AddressBean> getContent() {
        return content;
    }
}
