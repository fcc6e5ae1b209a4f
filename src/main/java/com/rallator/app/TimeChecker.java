/*
 * Decides whether the device clock counts as Beijing time by checking the default time zone and
 * comparing the system clock with the Date headers of public web servers. check() does this on a
 * new background thread, fills a Result and posts it to the main looper, so the callback runs on
 * the main thread. Sources are tried in order, HEAD before GET, and the first parseable Date
 * header wins.
 */
package com.rallator.app;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 北京时间检查:
 *  1) 时区原始偏移 +8 且无 DST
 *  2) 与公共时间源 Date 头偏差 ≤ 3 分钟
 */
public class TimeChecker {

    /**
     * Largest allowed server-minus-system gap in either direction, which is 180,000 ms.
     */
    private static final long THRESHOLD_MS = TimeUnit.MINUTES.toMillis(3);

    // 国内可用、稳定的公共时间源
    private static final String[] TIME_SOURCES = {
            "https://www.baidu.com",
            "https://www.taobao.com",
            "https://www.aliyun.com",
            "http://www.baidu.com",
    };

    public static class Result {
        public boolean timezoneIsBeijing;
        public boolean hasServerTime;
        public long offsetMillis;     // server - system
        /**
         * A wrong zone always fails, and a matching zone with no server time passes. Otherwise an
         * offset of exactly 3 minutes still passes.
         */
        public boolean isOk() {
            if (!timezoneIsBeijing) return false;
            if (!hasServerTime) return true; // 拿不到服务器时间时只看时区
            return Math.abs(offsetMillis) <= THRESHOLD_MS;
        }
        public String describe() {
            if (!timezoneIsBeijing) return "时区错误";
            if (!hasServerTime) return "未知";
            // Minutes are rounded half up from the absolute offset. For example, 150,000 ms gives
            // 2.5, which rounds to 3, and 3,720,000 ms gives 62, shown as 1 hour 2 minutes.
            long min = Math.round(Math.abs(offsetMillis) / 60000.0);
            if (min < 1) return "不到 1 分钟";
            if (min >= 60) return (min / 60) + " 小时 " + (min % 60) + " 分钟";
            return min + " 分钟";
        }
    }

    public interface Callback { void onResult(Result r); }

    private final Handler main = new Handler(Looper.getMainLooper());

    public void check(Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                final Result r = new Result();
                r.timezoneIsBeijing = isBeijingTimezone();
                long serverMs = fetchServerTime();
                if (serverMs > 0) {
                    r.hasServerTime = true;
                    // Positive when the system clock is behind the server.
                    r.offsetMillis = serverMs - System.currentTimeMillis();
                }
                main.post(new Runnable() {
                    @Override public void run() { cb.onResult(r); }
                });
            }
        }, "time-check").start();
    }

    public static boolean isBeijingTimezone() {
        TimeZone tz = TimeZone.getDefault();
        // The raw offset must be 28,800,000 ms and the zone must have no daylight saving.
        boolean gmt8 = tz.getRawOffset() == 8 * 60 * 60 * 1000;
        boolean noDst = tz.getDSTSavings() == 0;
        return gmt8 && noDst;
    }

    /**
     * Returns epoch milliseconds from the first source that yields a positive parsed Date, or -1
     * when every source fails. Any exception moves on to the next source.
     */
    private long fetchServerTime() {
        for (String url : TIME_SOURCES) {
            URLConnection conn = null;
            try {
                conn = openConnection(url, "HEAD");
                long t = parseHeaderDate(conn);
                if (t > 0) return t;
                // 部分服务器对 HEAD 不返回 Date, 退到 GET
                if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
                conn = openConnection(url, "GET");
                t = parseHeaderDate(conn);
                if (t > 0) return t;
            } catch (Exception ignore) {
                // 换下一个源
            } finally {
                if (conn != null) {
                    // Releases the last connection opened for this source, and any failure while
                    // closing is ignored.
                    try { conn.getInputStream().close(); } catch (Exception ignore) {}
                }
            }
        }
        return -1;
    }

    private long parseHeaderDate(URLConnection conn) {
        try {
            String date = conn.getHeaderField("Date");
            if (date == null || date.isEmpty()) return -1;
            // Each call builds its own formatter, using the US locale so English day and month
            // names parse and GMT as the default zone. Any parse failure returns -1.
            SimpleDateFormat fmt = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = fmt.parse(date);
            return (d == null) ? -1 : d.getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private URLConnection openConnection(String url, String method) throws Exception {
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(6000);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
        if (c instanceof HttpURLConnection) {
            ((HttpURLConnection) c).setRequestMethod(method);
        }
        // Connecting here, with 6-second connect and read timeouts, lets headers be read right
        // after return.
        c.connect();
        return c;
    }
}
