/*
 * Builds an in-memory catalog of SD card recordings from text fields. parseDate appends one date
 * entry, and parseTime then adds hours to an entry chosen by position, decoding a minute bitmask.
 * The getters turn one date entry into strings made of the date followed by a two-digit hour and a
 * two-digit minute. Calls must come in that order, because parseTime finds entries by the index
 * that parseDate's appends produced.
 */
package com.syrerix.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.syrerix.SyrerixLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SyrerixSdCardConfigBean implements Serializable {
    private static final String TAG = "SyreRix";

    private class DateCatalog implements Serializable {
        @JSONField(name = "date")
        private Integer date;
        @JSONField(name = "hours")
        private List<HourCatalog> hours;
    }

    private class HourCatalog implements Serializable {
        @JSONField(name = "hour")
        private Integer hour;
        @JSONField(name = "mins")
        private List<Integer> mins;
    }

    /**
     * Entries keep the order in which parseDate added them, and every index argument refers to
     * that order.
     */
    private final List<DateCatalog> dateList = new ArrayList<>();
    /**
     * Reused buffer: each getDateTimeStringList call clears and refills it and returns this same
     * list, so a list returned earlier changes on the next call.
     */
    private final List<String> dateStrList = new ArrayList<>();

    public void parseDate(String date, String hourCount) {
        DateCatalog dateCatalog = new DateCatalog();
        dateCatalog.date = Integer.valueOf(date);
        // hourCount only sets the initial capacity; the hour list starts empty and is filled by
        // parseTime. Non-numeric date or hourCount text throws NumberFormatException.
        dateCatalog.hours = new ArrayList<>(Integer.parseInt(hourCount));
        dateList.add(dateCatalog);
    }

    public void parseTime(int index, String hour, String mins) {
        DateCatalog dateCatalog = dateList.get(index);
        if (dateCatalog == null) {
            SyrerixLog.e(TAG, "DateCataLog null");
            return;
        }

        List<HourCatalog> hourCatalogs = dateCatalog.hours;
        if (hourCatalogs == null) {
            SyrerixLog.e(TAG, "List<HourCatalog> null");
            return;
        }

        HourCatalog hourCatalog = new HourCatalog();
        hourCatalog.hour = Integer.valueOf(hour);
        // mins is parsed as a decimal long whose set bits mark the minutes present in this hour.
        hourCatalog.mins = convertToMins(Long.valueOf(mins));
        hourCatalogs.add(hourCatalog);
    }

    public int getDate(int index) {
        // Returns 0 when nothing has been parsed; otherwise index must lie within the list.
        if (dateList.size() == 0) return 0;
        return dateList.get(index).date;
    }

    public List<String> getDateTimeStringList(int index) {
        if (dateList.size() == 0) return null;
        dateStrList.clear();
        DateCatalog dateCatalog = dateList.get(index);
        String dateStr = dateCatalog.date.toString();

        for (int i = 0; i < dateCatalog.hours.size(); i++) {
            HourCatalog hourCatalog = dateCatalog.hours.get(i);
            String hourStr = String.format(Locale.US, "%02d", hourCatalog.hour);
            List<Integer> minList = hourCatalog.mins;
            //generate date_time string
            for (int j = 0; j < minList.size(); j++) {
                // For example, date 7, hour 9 and minutes [0, 2] give "70900" and "70902".
                String dateTimeStr = dateStr + hourStr +
                        String.format(Locale.US, "%02d", minList.get(j));
                dateStrList.add(dateTimeStr);
            }
        }
        return dateStrList;
    }

    /**
     * Linear search on the date's decimal text: the first match wins, and null means no such date.
     */
    public List<String> getDateTimeStringList(String dateStr) {
        for (int i = 0; i < dateList.size(); i++) {
            DateCatalog dateCatalog = dateList.get(i);
            if (dateCatalog.date.toString().equals(dateStr)) {
                return getDateTimeStringList(i);
            }
        }
        return null;
    }

    /**
     * Bit i set means minute i is present; for example, mins 5 (binary 101) yields [0, 2]. All 64
     * bits are tested, so any set bit above 59 is kept as well.
     */
    private List<Integer> convertToMins(Long minsTimeStamp) {
        List<Integer> minList = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            int val = (int) ((minsTimeStamp & (0x01L << i)) >> i);
            if (1 == val) minList.add(i);
        }
        return minList;
    }
}
