package club.telrato.zenalarmclock.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One time zone row: its shown name and time, whether it is checked (1) or not (0), its zone id
 * and the id of its saved clock (0 when none).
 */
public class TimeZoneData implements Parcelable {

    private String name;
    private String time;
    private int isChecked;
    private String timeZone;
    private int clockID;

    public TimeZoneData(String name, String time, int isChecked, String timeZone, int clockID) {
        this.name = name;
        this.time = time;
        this.isChecked = isChecked;
        this.timeZone = timeZone;
        this.clockID = clockID;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected TimeZoneData(Parcel in) {
        this.name = in.readString();
        this.time = in.readString();
        this.isChecked = in.readInt();
        this.timeZone = in.readString();
        this.clockID = in.readInt();
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setClockID(int clockID) {
        this.clockID = clockID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(time);
        dest.writeInt(isChecked);
        dest.writeString(timeZone);
        dest.writeInt(clockID);
    }

    public static final Parcelable.Creator<TimeZoneData> CREATOR = new Parcelable.Creator<TimeZoneData>() {
        @Override
        public TimeZoneData createFromParcel(Parcel in) {
            return new TimeZoneData(in);
        }

        @Override
        public TimeZoneData[] newArray(int size) {
            return new TimeZoneData[size];
        }
    };

    /**
     * Zones that show the same name and the same time, such as two ids of one city, are one
     * entry in the list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeZoneData that = (TimeZoneData) o;

        return name.equals(that.name) && time.equals(that.time);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + time.hashCode();
    }
}
