/*
 * Holds one robot timer slot as five raw bytes. The full constructor sets them all at once, and
 * the setters set them one by one. The empty constructor leaves each at 0. Values are stored
 * exactly as given, with no range check on slot number, hour, minute or week mask.
 */
package com.obroto.iliferobot_784.entity;

/**
 * One timer slot of the robot: its number (1-10), on/off, week mask, hour and minute.
 */
public class ClockInfo {
    private byte number;
    private byte minute;
    private byte hour;
    private byte week;
    private byte isOpen;

    public ClockInfo() {
    }

    /**
     * Note the argument order: minute comes before hour.
     */
    public ClockInfo(byte number, byte minute, byte hour, byte week, byte isOpen) {
        this.number = number;
        this.minute = minute;
        this.hour = hour;
        this.week = week;
        this.isOpen = isOpen;
    }

    public byte getNumber() {
        return number;
    }

    public void setNumber(byte number) {
        this.number = number;
    }

    public byte getMinute() {
        return minute;
    }

    public void setMinute(byte minute) {
        this.minute = minute;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getWeek() {
        return week;
    }

    public void setWeek(byte week) {
        this.week = week;
    }

    public byte getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(byte isOpen) {
        this.isOpen = isOpen;
    }
}
