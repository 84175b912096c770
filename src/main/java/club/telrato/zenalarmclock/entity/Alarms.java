/*
 * Holds one alarm's settings as a name and plain ints, set through the constructor and changed
 * through setters; the id, vibrate and volume have getters only. Because it is Serializable, a
 * whole alarm can go into an Intent extra. AlarmReceiver reads the seven day fields Sunday to
 * Saturday as weekday indexes 0 to 6. It schedules a weekly ring for each day equal to 1 only
 * while repeat equals Utils.KEY_ENABLED. It lets an alarm ring only while enabled equals
 * Utils.KEY_ENABLED.
 */
package club.telrato.zenalarmclock.entity;

import java.io.Serializable;

/**
 * One alarm with its repeat days, as read from the joined alarm list. Serializable so that it can
 * travel in an Intent extra.
 */
public class Alarms implements Serializable {

    private String name;
    /**
     * Row id in the alarms table and the base of every request code AlarmReceiver schedules under:
     * 12 for a one-time ring, 12000 to 12006 for the weekdays. It has no setter.
     */
    private int alarm_id;
    private int enabled;
    /**
     * Hour on a 24-hour clock, set as Calendar.HOUR_OF_DAY when scheduling; the widget calls
     * values above 11 pm.
     */
    private int hour;
    private int minute;
    /**
     * Compared with Utils.KEY_ENABLED; while it differs, the day flags are ignored and the alarm
     * rings once at its next hour:minute.
     */
    private int repeat;
    private int vibrate;
    private int volume;
    private int track;
    /**
     * Day flags, 1 for a chosen day; a repeating alarm with none set still rings once.
     */
    private int sunday;
    private int monday;
    private int tuesday;
    private int wednesday;
    private int thursday;
    private int friday;
    private int saturday;

    /**
     * Stores each argument as given, with no range checks; the seven day flags come last, Sunday
     * first.
     */
    public Alarms(String name, int alarm_id, int enabled, int hour, int minute, int repeat, int vibrate,
                  int volume, int track, int sunday, int monday, int tuesday, int wednesday,
                  int thursday, int friday, int saturday) {
        this.name = name;
        this.alarm_id = alarm_id;
        this.enabled = enabled;
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
        this.vibrate = vibrate;
        this.volume = volume;
        this.track = track;
        this.sunday = sunday;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAlarm_id() {
        return alarm_id;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getVibrate() {
        return vibrate;
    }

    public int getVolume() {
        return volume;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public int getSunday() {
        return sunday;
    }

    public void setSunday(int sunday) {
        this.sunday = sunday;
    }

    public int getMonday() {
        return monday;
    }

    public void setMonday(int monday) {
        this.monday = monday;
    }

    public int getTuesday() {
        return tuesday;
    }

    public void setTuesday(int tuesday) {
        this.tuesday = tuesday;
    }

    public int getWednesday() {
        return wednesday;
    }

    public void setWednesday(int wednesday) {
        this.wednesday = wednesday;
    }

    public int getThursday() {
        return thursday;
    }

    public void setThursday(int thursday) {
        this.thursday = thursday;
    }

    public int getFriday() {
        return friday;
    }

    public void setFriday(int friday) {
        this.friday = friday;
    }

    public int getSaturday() {
        return saturday;
    }

    public void setSaturday(int saturday) {
        this.saturday = saturday;
    }
}
