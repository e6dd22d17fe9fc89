package com.sococare.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

class SLADurationTest
{
	private static final DateTimeZone NEW_YORK = DateTimeZone.forID("America/New_York");

	private static List<SLADuration.Window> weekdaysNineToFive()
	{
		List<SLADuration.Window> hours = new ArrayList<SLADuration.Window>();
		for (int day = 1; day <= 5; day++)
			hours.add(new SLADuration.Window(day, 9 * 60, 17 * 60));
		return hours;
	}

	@Test
	void countsOnlySlaHoursInTheGivenZone()
	{
		// Friday 16:00 to Monday 10:00 in New York: one hour on Friday, none at the weekend, one
		// on Monday. The instants are given in UTC, as Five9DataManager does.
		DateTime start = new DateTime(2024, 3, 8, 16, 0, NEW_YORK).withZone(DateTimeZone.UTC);
		DateTime end = new DateTime(2024, 3, 11, 10, 0, NEW_YORK).withZone(DateTimeZone.UTC);

		assertEquals(Duration.standardHours(2), SLADuration.elapsed(start, end, NEW_YORK, weekdaysNineToFive()));
		// Read in UTC the same span (Friday 21:00 to Monday 14:00 UTC) holds nothing on Friday and
		// 09:00-14:00 on Monday.
		assertEquals(Duration.standardHours(5), SLADuration.elapsed(start, end, DateTimeZone.UTC, weekdaysNineToFive()));
	}

	@Test
	void withoutSlaHoursAllTimeCountsAndReversedSpansCountNothing()
	{
		DateTime start = new DateTime(2024, 3, 8, 16, 0, DateTimeZone.UTC);
		DateTime end = start.plusMinutes(90);

		assertEquals(Duration.standardMinutes(90), SLADuration.elapsed(start, end, NEW_YORK, new ArrayList<SLADuration.Window>()));
		assertEquals(Duration.ZERO, SLADuration.elapsed(end, start, NEW_YORK, weekdaysNineToFive()));
	}
}
