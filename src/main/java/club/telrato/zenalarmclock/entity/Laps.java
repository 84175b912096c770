/*
 * Parcelable value object for one lap: an int id, a lap duration and a running total, both longs.
 * It can be written to a Parcel and rebuilt from one, and it compares and hashes by all three
 * fields.
 */
package club.telrato.zenalarmclock.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Laps implements Parcelable {

    private int lapId;
    private long lapTime;
    private long lapTotal;

    private Laps() {}

    public Laps(int lapId, long lapTime, long lapTotal) {
        this.lapId = lapId;
        this.lapTime = lapTime;
        this.lapTotal = lapTotal;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them (int, long, long).
     * Changing one order without the other would scramble the values.
     */
    protected Laps (Parcel in) {
        this.lapId = in.readInt();
        this.lapTime = in.readLong();
        this.lapTotal = in.readLong();
    }

    public long getLapTime() {
        return lapTime;
    }

    public void setLapTime(long lapTime) {
        this.lapTime = lapTime;
    }

    public long getLapTotal() {
        return lapTotal;
    }

    public void setLapTotal(long lapTotal) {
        this.lapTotal = lapTotal;
    }

    public int getLapId() {
        return lapId;
    }

    public void setLapId(int lapId) {
        this.lapId = lapId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(lapId);
        dest.writeLong(lapTime);
        dest.writeLong(lapTotal);
    }

    /**
     * Android looks up this static CREATOR field to rebuild Laps from a Parcel, and it delegates
     * to the Parcel constructor.
     */
    public static final Parcelable.Creator<Laps> CREATOR = new Parcelable.Creator<Laps>() {
        @Override
        public Laps createFromParcel(Parcel in) {
            return new Laps(in);
        }

        @Override
        public Laps[] newArray(int size) {
            return new Laps[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Laps laps = (Laps) o;

        return lapId == laps.lapId && lapTime == laps.lapTime && lapTotal == laps.lapTotal;
    }

    @Override
    public int hashCode() {
        int result = lapId;
        // Each long is folded into an int by XOR of its high and low 32 bits, the same scheme as
        // Long.hashCode, so laps that are equal hash equally, as equals requires.
        result = 31 * result + (int) (lapTime ^ (lapTime >>> 32));
        result = 31 * result + (int) (lapTotal ^ (lapTotal >>> 32));
        return result;
    }
}
