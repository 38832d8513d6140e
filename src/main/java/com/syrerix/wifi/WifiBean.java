/*
 * Holds one scanned network's name, password, capabilities text, numeric state and level string,
 * and orders beans by level. compareLevel sorts by the parsed integer level from strongest to
 * weakest, and null or non-numeric levels count as Integer.MIN_VALUE so they come last; e.g.
 * "-40", "-70", "n/a" stay in that order.
 */
package com.syrerix.wifi;

/**
 * wifi信息，state取值见SyrerixConst.WIFI_STATE_*
 */
public class WifiBean implements Comparable<WifiBean> {
    private String wifiName;
    private String password;
    private String capabilities;
    private int state;
    private String level;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @Override
    public int compareTo(WifiBean o) {
        return compareLevel(level, o.level);
    }

    /**
     * 信号强的排前面，level不是数字的排最后
     */
    public static int compareLevel(String level, String other) {
        // The arguments are swapped to make the order descending: compareLevel("-40", "-70")
        // compares -70 with -40, returns a negative value, and so puts -40 first.
        return Integer.compare(parseLevel(other), parseLevel(level));
    }

    private static int parseLevel(String level) {
        try {
            return Integer.parseInt(level);
        } catch (NumberFormatException e) {
            // Two unparsable levels compare equal.
            return Integer.MIN_VALUE;
        }
    }
}
