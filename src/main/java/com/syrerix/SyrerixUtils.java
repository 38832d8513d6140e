/*
 * Static helpers: hex dumps of byte and short arrays, big-endian conversion between PCM bytes and
 * 16-bit samples, random strings and numbers, IP and time formatting, rate labels, external
 * storage checks, and date-string conversion and checking. Each method builds its result from its
 * arguments alone or from the clock, a new Random or Android's Environment, so calls can come in
 * any order.
 */
package com.syrerix;

import android.os.Environment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyrerixUtils {
    /**
     * Throwing here makes the class impossible to instantiate even through reflection.
     */
    private SyrerixUtils() {
        throw new Error("Do not need instantiate!");
    }

    private final static char hexCode[] = "0123456789abcdef".toCharArray();

    /**
     * Emits two lowercase hex digits and a space per byte from startIndex inclusive to endIndex
     * exclusive; bytes 0x0A and (byte)0xFF give "0a ff ". Null, empty or an endIndex past the end
     * yields "".
     */
    public static String printHexBinary(byte[] data, int startIndex, int endIndex) {
        if (data == null || data.length == 0 || endIndex > data.length) {
            return "";
        }

        StringBuilder r = new StringBuilder(data.length * 2);
        for (int i = startIndex; i < endIndex; i++) {
            byte b = data[i];
            // Masking after the shift discards sign bits: (byte)0xFF shifted is -1, and & 0xF
            // turns it into index 15.
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
            r.append(" ");
        }
        return r.toString();
    }

    /**
     * Integer.toHexString sign-extends a negative short to int, so (short)-1 prints as 0xffffffff
     * while 0x1234 prints as 0x1234.
     */
    public static String printHexBinary(short[] data, int startIndex, int endIndex) {
        if (data == null || data.length == 0 || endIndex > data.length) {
            return "";
        }

        StringBuilder r = new StringBuilder(data.length);
        for (int i = startIndex; i < endIndex; i++) {
            r.append("0x");
            r.append(Integer.toHexString(data[i]));
            r.append(" ");
        }
        return r.toString();
    }

    /**
     * Reads bytes as big-endian pairs, so {0x12, 0x34} becomes 0x1234; an odd trailing byte is
     * ignored because the length is halved.
     */
    public static short[] toShortArray(byte[] data) {
        short[] pcm = new short[data.length >> 1];
        int i = 0;
        int j = 0;
        while (j < pcm.length) {
            // The high byte keeps its sign so it sets the short's sign; the low byte is masked so
            // sign extension cannot OR ones over the high byte.
            int a = data[i++] << 8;
            int b = data[i++] & 0x000000FF;
            pcm[j++] = (short) (a | b);
        }

        return pcm;
    }

    /**
     * shortByteLen counts shorts, not bytes: it writes that many shorts, high byte first, into
     * twice as many bytes, and data must hold at least that many.
     */
    public static byte[] toByteArray(short[] data, int shortByteLen) {
        byte[] pcm = new byte[shortByteLen << 1];
        int i = 0;
        int j = 0;
        while (j < shortByteLen) {
            pcm[i++] = (byte) (data[j] >> 8);
            pcm[i++] = (byte) (data[j] >> 0);
            j++;
        }

        return pcm;
    }

    /**
     * 随机获取指定长度的字母数字组合
     */
    public static String getStringRandom(int length) {
        String val = "";
        Random random = new Random();
        // Each position is a letter or a digit with equal odds, and a letter is upper or lower
        // case with equal odds.
        for (int i = 0; i < length; i++) {
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";
            if ("char".equalsIgnoreCase(charOrNum)) {
                int choice = random.nextInt(2) % 2 == 0 ? 65 : 97; // A-Z 或 a-z
                val += (char) (choice + random.nextInt(26));
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                val += String.valueOf(random.nextInt(10));
            }
        }
        return val;
    }

    /**
     * 判断集合是否为空
     */
    public static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 产生随机数，默认从0开始
     */
    public static int getNum(int endNum) {
        // Returns 0 to endNum - 1, or 0 when endNum is zero or negative.
        if (endNum > 0) {
            Random random = new Random();
            return random.nextInt(endNum);
        }
        return 0;
    }

    /**
     * 产生随机数，可以指定开始和结束
     */
    public static int getNum(int startNum, int endNum) {
        // Returns startNum up to endNum - 1, so getNum(5, 8) gives 5, 6 or 7; equal or reversed
        // bounds give 0.
        if (endNum > startNum) {
            Random random = new Random();
            return (random.nextInt(endNum - startNum) + startNum);
        }
        return 0;
    }

    /**
     * 将整型数字转为IP地址格式
     *
     * @param ip int型数字
     */
    public static String intToIp(int ip) {
        // Takes the lowest byte as the first octet: 0x0100A8C0 yields 192.168.0.1.
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    /**
     * 毫秒转化为 00:00
     */
    public static String generateTime(long time) {
        // 125000 ms is 125 s, giving "02:05"; 6000000 ms is 100 minutes, which exceeds two digits
        // and gives "100:00".
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;

        return minutes > 99 ? String.format("%d:%02d", minutes, seconds) :
                String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 根据大小转化为相应的显示
     */
    public static String getFormatSize(int size) {
        String newSize = "";
        // 500 gives "500Kb/s" and 2048 gives "2KB/s"; negative sizes or 1024^3 and above fall
        // through every branch and return "".
        if (size >= 0 && size < 1024) {
            newSize = size + "Kb/s";
        } else if (size >= 1024 && size < 1024 * 1024) {
            newSize = Long.toString(size / 1024) + "KB/s";
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            newSize = Long.toString(size / (1024 * 1024)) + "MB/s";
        }
        return newSize;
    }

    /**
     * 获取当前时间
     */

    public static String getCurFormatTime() {
        // 24-hour hour and minute of the current time in the default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");//设置日期格式
        return df.format(new Date(System.currentTimeMillis()));
    }

    /* 检查外部存储空间是否可用于读写
     *
     * @return True if external storage is writable, false if not
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted volume counts as writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 检查外部存储空间是否可用于只读
     *
     * @return True if external storage is readable, false if not
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts as readable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * 判断文件是否存在
     */
    public static boolean fileIsExists(String strFile) {
        // A null path makes the File constructor throw, which the catch turns into false.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /** 将一个表示日期的字符串从一种格式转换成另一种格式。
     *
     * @param date 表示日期的字符串。
     * @param formatFrom 指定的日期字符串的格式。
     * @param formatTo 你需要转换成目标日期字符串的格式。
     *
     * @return 目标日期字符串的格式化结果。
     */
    public static String formatDate(String date, String formatFrom, String formatTo) {
        // Both formats use the default locale; a string that cannot be parsed prints a stack trace
        // and returns "".
        SimpleDateFormat from = new SimpleDateFormat(formatFrom, Locale.getDefault());
        Date rawDate;
        try {
            rawDate = from.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        SimpleDateFormat to = new SimpleDateFormat(formatTo, Locale.getDefault());
        return to.format(rawDate);
    }

    /** 检查日期是否满足格式“yyyy-MM-dd”。
     *
     * @param date 表示日期的字符串。
     *
     * @return true日期满足格式“yyyy-MM-dd”，false则日期不满足。
     */
    public static boolean checkDateValid(String date) {
        // Checks only the digit shape, so "9999-99-99" passes and "2024-1-05" fails.
        Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
        Matcher matcher = pattern.matcher(date);
        return matcher.matches();
    }
}
