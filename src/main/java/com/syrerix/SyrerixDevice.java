/*
 * Mutable holder for one device's connection details. The identifier and token are given at
 * construction. Public and NAT addresses, two forward identifiers, a probe flag, a speed grade and
 * date, hour and minute integers are filled in later through setters. No method validates or
 * derives anything; each getter returns exactly what its matching setter last stored, or the Java
 * default if that setter never ran.
 */
package com.syrerix;

public class SyrerixDevice {
    private String devId;
    private String devToken;
    private String devPubIp;
    private int devPubPort;
    private String devNatIp;
    private int devNatPort;
    private String forwardId;
    private String sdCardForwardId;
    /**
     * Starts false and changes only through setProbed.
     */
    private boolean isProbed;
    private int speedGrade;
    private int date;
    private int hour;
    private int minute;

    /**
     * Every other field keeps its Java default (null for strings, 0 for ints) until its setter
     * runs, so callers must not assume addresses or ports are set.
     */
    public SyrerixDevice(String devId, String devToken) {
        this.devId = devId;
        this.devToken = devToken;
    }

    @Override
    public String toString() {
        // Covers the id, token, both addresses and both forward identifiers, but not isProbed,
        // speedGrade, date, hour or minute; unset strings appear as the text null.
        return "Device{" +
                "devId='" + devId + '\'' +
                ", devToken='" + devToken + '\'' +
                ", devPubIp='" + devPubIp + '\'' +
                ", devPubPort=" + devPubPort +
                ", devNatIp='" + devNatIp + '\'' +
                ", devNatPort=" + devNatPort +
                ", forwardId='" + forwardId + '\'' +
                ", sdCardForwardId='" + sdCardForwardId + '\'' +
                '}';
    }

    public boolean isProbed() {
        return isProbed;
    }

    public void setProbed(boolean probed) {
        isProbed = probed;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDevToken() {
        return devToken;
    }

    public void setDevToken(String devToken) {
        this.devToken = devToken;
    }

    public String getDevPubIp() {
        return devPubIp;
    }

    public void setDevPubIp(String devPubIp) {
        this.devPubIp = devPubIp;
    }

    public int getDevPubPort() {
        return devPubPort;
    }

    public void setDevPubPort(int devPubPort) {
        this.devPubPort = devPubPort;
    }

    public String getDevNatIp() {
        return devNatIp;
    }

    public void setDevNatIp(String devNatIp) {
        this.devNatIp = devNatIp;
    }

    public int getDevNatPort() {
        return devNatPort;
    }

    public void setDevNatPort(int devNatPort) {
        this.devNatPort = devNatPort;
    }

    public String getForwardId() {
        return forwardId;
    }

    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }

    public String getSdCardForwardId() {
        return sdCardForwardId;
    }

    public void setSdCardForwardId(String sdCardForwardId) {
        this.sdCardForwardId = sdCardForwardId;
    }

    public int getSpeedGrade() {
        return speedGrade;
    }

    public void setSpeedGrade(int speedGrade) {
        this.speedGrade = speedGrade;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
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
}
