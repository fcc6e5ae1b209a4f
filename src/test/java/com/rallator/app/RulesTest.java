/*
 * Checks MarketApp's file-name and subtitle building and TimeChecker's zone and offset rules with
 * plain JUnit, without the Android runtime. One test changes the default time zone, which is
 * restored after each test.
 */
package com.rallator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** MarketApp 的文件名/副标题与 TimeChecker 的判定规则。 */
public class RulesTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void fileNameReplacesIllegalCharsAndAddsVersion() {
        // The name is trimmed and "/" and ":" become "_", then "_v", the trimmed version and
        // ".apk" are appended. A null name with a blank version gives "app.apk".
        assertEquals("驿_小_店_v5.4.2.apk", MarketApp.of("s", " 驿/小:店 ", "", " 5.4.2 ", "u", "").fileName());
        assertEquals("app.apk", MarketApp.of("s", null, "", " ", "u", "").fileName());
    }

    @Test
    public void subtitleJoinsVersionAndContentAndSkipsBlanks() {
        // The version gets a "v" prefix and joins the trimmed content with "  ·  ". A blank or
        // null part is dropped along with the separator.
        assertEquals("v1.2  ·  说明", MarketApp.of("s", "n", "", "1.2", "u", " 说明 ").subtitle());
        assertEquals("说明", MarketApp.of("s", "n", "", " ", "u", "说明").subtitle());
        assertEquals("v1.2", MarketApp.of("s", "n", "", "1.2", "u", null).subtitle());
    }

    @Test
    public void beijingZoneNeedsPlusEightWithoutDaylightSaving() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        assertTrue(TimeChecker.isBeijingTimezone());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertFalse(TimeChecker.isBeijingTimezone());
        // A fixed +8 zone with daylight saving still fails, so the rule needs both the offset and
        // no daylight saving.
        TimeZone.setDefault(new SimpleTimeZone(8 * 3600000, "夏令时+8",
                Calendar.APRIL, 1, 0, 0, Calendar.OCTOBER, 1, 0, 0));
        assertFalse(TimeChecker.isBeijingTimezone());
    }

    private static TimeChecker.Result result(boolean beijing, boolean serverTime, long offset) {
        TimeChecker.Result r = new TimeChecker.Result();
        r.timezoneIsBeijing = beijing;
        r.hasServerTime = serverTime;
        r.offsetMillis = offset;
        return r;
    }

    @Test
    public void resultAllowsThreeMinutesAndDescribesOffset() {
        // A wrong zone fails whatever the offset. Missing server time passes and is described as
        // unknown.
        assertFalse(result(false, true, 0).isOk());
        assertEquals("时区错误", result(false, true, 0).describe());
        assertTrue(result(true, false, 0).isOk());
        assertEquals("未知", result(true, false, 0).describe());

        // The tolerance is 180,000 ms (3 minutes) inclusive, in either direction; 180,001 ms
        // fails.
        assertTrue(result(true, true, -180000).isOk());
        assertFalse(result(true, true, 180001).isOk());
        // The cases show minutes rounded with the sign dropped: 150,000 ms (2.5 minutes) reads 3
        // minutes, -29,999 ms reads under a minute, and -3,725,000 ms (about 62 minutes) reads 1
        // hour 2 minutes.
        assertEquals("3 分钟", result(true, true, 150000).describe());
        assertEquals("不到 1 分钟", result(true, true, -29999).describe());
        assertEquals("1 小时 2 分钟", result(true, true, -3725000).describe());
    }
}
