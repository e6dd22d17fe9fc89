package com.syratec.db.profiling;

import com.syratec.ac.util.LogUtil;

/**
 * Logs database statements that take long. Nothing is logged until init is given settings with
 * profiling enabled.
 */
public final class DbProfilerSvc
{
	private volatile DbProfilerInfo info;

	private DbProfilerSvc()
	{
	}

	public static DbProfilerSvc getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder
	{
		public static final DbProfilerSvc INSTANCE = new DbProfilerSvc();
	}

	public void init(DbProfilerInfo info)
	{
		this.info = info;
		LogUtil.logDebug(String.format("DbProfilerSvc:: enabled[%s] printProfileMillis[%d] etFormatSpaceCount[%d]",
				info.isProfileEnable(), info.getPrintProfileMillis(), info.getETFormatSpaceCount()));
	}

	/**
	 * Reports the elapsed time of one statement; it is logged when profiling is enabled and the
	 * time is at or above printProfileMillis.
	 */
	public void profile(String query, long elapsedMillis)
	{
		DbProfilerInfo lvInfo = this.info;
		if (lvInfo == null || !lvInfo.isProfileEnable() || elapsedMillis < lvInfo.getPrintProfileMillis())
			return;

		// Left-justified in a field etFormatSpaceCount wide, like the other elapsedTime lines;
		// a width below 1 cannot be a format width, so the time is then written as is.
		int lvWidth = lvInfo.getETFormatSpaceCount();
		String lvElapsed = lvWidth > 0 ? String.format("%-" + lvWidth + "d", elapsedMillis) : String.valueOf(elapsedMillis);
		LogUtil.logDebug(String.format("elapsedTime: %s - %s - DB: %s", lvElapsed, Thread.currentThread().getName(), query));
	}
}
