package com.velvador.minfo.timeselector;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lunar reminder times: the last day of a 30-day lunar month, and the lunar text shown for a solar time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LunarUtilsTest {

	@Test
	public void convertsBothWaysIncludingDayThirty() {
		// Lunar New Year's Eve 2023-12-30 fell on 2024-02-09; New Year's Day on 2024-02-10.
		assertEquals("2024-02-09 19:30", LunarUtils.lunarToSolar("2023-12-30 19:30"));
		assertEquals("2023-12-30 19:30", LunarUtils.solarToLunar("2024-02-09 19:30"));
		assertEquals("2024/1/1 08:05", LunarUtils.formatLunarDate("2024-02-10 08:05"));
	}
}
