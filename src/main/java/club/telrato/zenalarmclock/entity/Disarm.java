/*
 * Mutable holder that pairs an alarm id with snooze and disarm flags and an int method number, all
 * read and written through plain getters and setters.
 */
package club.telrato.zenalarmclock.entity;

public class Disarm {
    private int alarm_id;
    private boolean snooze;
    private boolean disarm;
    private int nominated_method;

    public Disarm() {
        this.alarm_id = 0;
        this.snooze = false;
        this.disarm = false;
        // A fresh instance has alarm id 0, both flags false and nominated method 1, so callers
        // that set only some fields keep these defaults.
        this.nominated_method = 1;
    }

    public int getAlarm_id() {
        return alarm_id;
    }

    public void setAlarm_id(int alarm_id) {
        this.alarm_id = alarm_id;
    }

    public boolean isSnooze() {
        return snooze;
    }

    public void setSnooze(boolean snooze) {
        this.snooze = snooze;
    }

    public boolean isDisarm() {
        return disarm;
    }

    public void setDisarm(boolean disarm) {
        this.disarm = disarm;
    }

    public int getNominated_method() {
        return nominated_method;
    }

    public void setNominated_method(int nominated_method) {
        this.nominated_method = nominated_method;
    }
}
