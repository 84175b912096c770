package club.telrato.zenalarmclock.entity;

/**
 * A time zone id with the name shown for it, used to sort the zones by that name.
 */
public class ZoneData {

    private final String displayName;
    private final String timeZone;

    public ZoneData(String displayName, String timeZone) {
        this.displayName = displayName;
        this.timeZone = timeZone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
