package com.sococare.data;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Elapsed time as counted for a tenant's service levels: only the time inside the tenant's SLA
 * hours (slahours: per ISO day of week, 1 Monday to 7 Sunday, from startMinute to endMinute after
 * local midnight) counts. A tenant without SLA hours, or whose hours cannot be read, counts all
 * the time.
 */
public class SLADuration
{
	private final List<Window> hours;

	/**
	 * Loads the tenant's SLA hours.
	 */
	public SLADuration(Long tenantId)
	{
		this.hours = loadHours(tenantId);
	}

	/**
	 * @param zone time zone in which the SLA hours are read (UTC when null)
	 * @return the time between start and end that falls inside the SLA hours; zero when end is not
	 *         after start
	 */
	public Duration calculateElapsedTime(DateTime start, DateTime end, DateTimeZone zone)
	{
		return elapsed(start, end, zone, hours);
	}

	static Duration elapsed(DateTime start, DateTime end, DateTimeZone zone, List<Window> hours)
	{
		// Equal start and end give zero, as does an end before start.
		if (start == null || end == null || !end.isAfter(start))
			return Duration.ZERO;
		// Without SLA hours all wall-clock time counts.
		if (hours.isEmpty())
			return new Duration(start, end);
		DateTimeZone lvZone = zone == null ? DateTimeZone.UTC : zone;
		long startMillis = start.getMillis();
		long endMillis = end.getMillis();
		long total = 0;
		// Every calendar day in the zone from start's date to end's date is visited, and each
		// window is clipped to start and end. E.g. windows 540 to 1020 on Monday and Tuesday, from
		// Monday 16:00 to Tuesday 10:00, give 1 h + 1 h = 2 h.
		LocalDate day = new LocalDate(startMillis, lvZone);
		LocalDate lastDay = new LocalDate(endMillis, lvZone);
		while (!day.isAfter(lastDay))
		{
			for (Window window : hours)
			{
				// Every window of the day adds its time, so overlapping windows would count their
				// common time twice.
				if (window.weekday != day.getDayOfWeek())
					continue;
				long from = Math.max(toInstant(day, window.startMinute, lvZone), startMillis);
				long to = Math.min(toInstant(day, window.endMinute, lvZone), endMillis);
				// A window whose endMinute is not after its startMinute adds nothing; an endMinute
				// of 1440 reaches the next local midnight.
				if (to > from)
					total += to - from;
			}
			day = day.plusDays(1);
		}
		return new Duration(total);
	}

	/**
	 * The instant of a local time of a day; a local time skipped by a daylight saving change is
	 * taken as the first instant after the change.
	 */
	private static long toInstant(LocalDate day, int minuteOfDay, DateTimeZone zone)
	{
		// The local time is built as if in UTC, and then converted from the zone's local time to
		// an instant.
		long localMillis = day.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() + minuteOfDay * 60000L;
		return zone.convertLocalToUTC(localMillis, false);
	}

	private static List<Window> loadHours(Long tenantId)
	{
		List<Window> lvHours = new ArrayList<Window>();
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return lvHours;
		try
		{
			odbc.CreatePrepareStatement("SELECT weekday, startMinute, endMinute FROM slahours WHERE tenantId = ?");
			odbc.SetField(1, tenantId);
			ResultSet rs = odbc.Select();
			// Rows read before a failure are kept.
			while (rs != null && rs.next())
				lvHours.add(new Window(rs.getInt("weekday"), rs.getInt("startMinute"), rs.getInt("endMinute")));
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("SLADuration::loadHours - EXCEPTION select tenantId[%s]", tenantId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return lvHours;
	}

	/**
	 * SLA hours of one day of the week; the windows of a day must not overlap.
	 */
	static final class Window
	{
		final int weekday;
		final int startMinute;
		final int endMinute;

		Window(int weekday, int startMinute, int endMinute)
		{
			this.weekday = weekday;
			this.startMinute = startMinute;
			this.endMinute = endMinute;
		}
	}
}
