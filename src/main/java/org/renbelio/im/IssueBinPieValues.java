package org.renbelio.im;

/**
 * One slice of a report chart: a name and its count. Report hands a list of these to the report
 * engine as a bean data source, which reads the name and value fields through the getters.
 */
public class IssueBinPieValues
{
	private String name;
	private int value;

	/**
	 * These getter names must stay as they are, because the bean data source finds the name and
	 * value fields through them.
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}
}
