package de.bravenix.noticus;

import java.util.Calendar;

/**
 * A reminder for the note whose save key is its id. The month is zero-based, as the DatePicker
 * gives it; the broadcast id is the alarm's request code and the notification's id.
 */
public class Reminder
{
    private String id = "";
    private int type = 0;
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int minute = 0;
    private boolean enabled = false;
    private int broadcastId = 0;

    /**
     * Local date and time of the reminder in milliseconds, at the start of its minute.
     */
    public long getTimestamp()
    {
        // The fields are not range-checked. The lenient Calendar rolls them over, so day 0 of
        // January 3000 becomes 31 December 2999.
        Calendar c = Calendar.getInstance();
        // Without clear() the current milliseconds would remain, and two reminders for the same
        // minute would get different timestamps.
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * Due: the reminder's minute has begun, so an alarm would fire at once.
     */
    public boolean isInPast()
    {
        // Uses <=, so a reminder set for 10:06 counts as due from 10:06:00.000 on.
        return getTimestamp() <= System.currentTimeMillis();
    }

    /**
     * The reminder's time lies before this very millisecond.
     */
    public boolean isExactlyInPast()
    {
        // Uses <, so it differs from isInPast only in the exact millisecond the minute starts.
        return getTimestamp() < System.currentTimeMillis();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        // A null id is stored as empty, so getId never returns null.
        this.id = (id != null ? id : "");
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getYear()
    {
        return year;
    }

    public void setYear(int year)
    {
        this.year = year;
    }

    public int getMonth()
    {
        return month;
    }

    public void setMonth(int month)
    {
        this.month = month;
    }

    public int getDay()
    {
        return day;
    }

    public void setDay(int day)
    {
        this.day = day;
    }

    public int getHour()
    {
        return hour;
    }

    public void setHour(int hour)
    {
        this.hour = hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public void setMinute(int minute)
    {
        this.minute = minute;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getBroadcastId()
    {
        return broadcastId;
    }

    public void setBroadcastId(int broadcastId)
    {
        this.broadcastId = broadcastId;
    }
}
