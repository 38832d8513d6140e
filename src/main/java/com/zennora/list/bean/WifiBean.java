/*
 * Holds one row of a Wi-Fi list: name, capabilities, a display state string and a level string.
 * Its ordering reuses com.syrerix.wifi.WifiBean.compareLevel, so both bean types sort strongest
 * first with non-numeric levels last.
 */
package com.zennora.list.bean;

/**
 * wifi列表项，state为"未连接"/"正在连接"/"已连接"
 */
public class WifiBean implements Comparable<WifiBean> {
    private String wifiName;
    private String capabilities;
    private String state;
    private String level;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * 信号强的排前面
     */
    @Override
    public int compareTo(WifiBean o) {
        // Levels "-60", "x", "-45" sort as "-45", "-60", "x".
        return com.syrerix.wifi.WifiBean.compareLevel(level, o.level);
    }
}
