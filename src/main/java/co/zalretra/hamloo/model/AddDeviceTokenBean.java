/*
 * Holds one string read from the reply's device_id key; with no setter, only deserialization fills
 * it.
 */
package co.zalretra.hamloo.model;

/**
 * Reply of registering or updating the push device; device_id is what later calls put in the
 * devices/ path.
 */
public class AddDeviceTokenBean {

    private String device_id;

    public String getDevice_id() {
        return device_id;
    }
}
