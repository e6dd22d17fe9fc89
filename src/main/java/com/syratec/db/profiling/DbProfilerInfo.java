package com.syratec.db.profiling;

/**
 * Settings of the database query-time profile.
 */
public class DbProfilerInfo
{
	private int printProfileMillis;
	private boolean profileEnable;
	private int etFormatSpaceCount;

	/**
	 * @return statements taking at least this many milliseconds are logged
	 */
	public int getPrintProfileMillis()
	{
		return printProfileMillis;
	}

	public void setPrintProfileMillis(int printProfileMillis)
	{
		this.printProfileMillis = printProfileMillis;
	}

	public boolean isProfileEnable()
	{
		return profileEnable;
	}

	public void setProfileEnable(boolean profileEnable)
	{
		this.profileEnable = profileEnable;
	}

	/**
	 * @return width of the field the elapsed time is left-justified in
	 */
	public int getETFormatSpaceCount()
	{
		return etFormatSpaceCount;
	}

	public void setETFormatSpaceCount(int etFormatSpaceCount)
	{
		this.etFormatSpaceCount = etFormatSpaceCount;
	}
}
