/*
 * Plain record of one alarm event as five public int fields, filled either one by one after the
 * empty constructor or all at once.
 */
package club.telrato.zenalarmclock.entity;

public class History {

    public int alarmID;
    public int date;
    public int time;
    public int snoozeTime;
    public int disarmTime;

    public History() {}

    public History(int alarmId, int date, int time, int snoozeTime, int disarmTime) {
        this.alarmID = alarmId;
        this.date = date;
        this.time = time;
        this.snoozeTime = snoozeTime;
        this.disarmTime = disarmTime;
    }
}
