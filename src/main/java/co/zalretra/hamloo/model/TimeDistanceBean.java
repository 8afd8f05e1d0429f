/*
 * Holds two strings set once by the constructor; only the time has a getter, so the distance is
 * stored but never read through this class.
 */
package co.zalretra.hamloo.model;

/**
 * Travel time and distance as the Distance Matrix service words them, e.g. "12 mins" and
 * "4.5 km".
 */
public class TimeDistanceBean {

    private String time, distance;

    public TimeDistanceBean(String time, String distance) {
        this.time = time;
        this.distance = distance;
    }

    public String getTime() {
        return time;
    }
}
