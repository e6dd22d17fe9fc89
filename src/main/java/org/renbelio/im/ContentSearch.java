/*
 * Counts, then lists, the ids of socialitemsdata rows whose fullData matches a boolean-mode
 * full-text search for one tenant, optionally limited to a creationTime range. search first calls
 * searchTotal, which stores the match count in total. Only when total is positive does search run
 * the id query and build itemsFound, a parenthesised list of quoted ids. Each query opens its own
 * report connection and disconnects it in finally. resultArray is filled separately through
 * addResults, and neither search method reads or changes it.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.List;

import org.json.JSONArray;

public class ContentSearch
{
	
	public ContentSearch()
	{
		
	}
	
	/**
	 * Appends each item's JSON form to resultArray in list order; anything already in the array
	 * stays.
	 */
	public void addResults(List<Item> items)
	{
		for(Item itm :items )
		{
			resultArray.put(itm.toJSON());
		}
		
	}
	
	public void search(long tenantId, String search,Long startTime,Long endTime)
	{
		LogUtil.logDebug(String.format("ContentSearch:: search [%s]", search));

		
		// Must run first, because the early return below reads the total it stores. A search
		// shorter than three characters leaves total at its earlier value, which is 0 on a new
		// object, so nothing more runs.
		searchTotal(tenantId, search,startTime,endTime);
		
		if(total <= 0)
		{
			LogUtil.logDebug(String.format("ContentSearch:: No items foound [%s]", search));
			return;
		}
		else
		{
			LogUtil.logDebug(String.format("ContentSearch:: found items [%d][%s]",total, search));
		}

		try
		{
			Class.forName( "com.mysql.jdbc.Driver" );  
		}
		catch ( ClassNotFoundException e )
		{
			LogUtil.logException(e,"ContentSearch:search - EXCEPTION drive name");
			return;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.REPORT_CONNECTION);
		if ( odbc == null )
		{
			return;
		}
		try
		{
			// Searches of fewer than three characters are not run, and itemsFound then stays null.
			if(search == null || search.length() <3)
				return;
			
			LogUtil.logDebug(String.format("ContentSearch:: search [%s]", search));
				
			String query = "SELECT id FROM socialitemsdata WHERE MATCH(fullData) AGAINST(? IN BOOLEAN MODE) AND tenantId = ? order by creationTime DESC";
			// The range filter is used only when both bounds are present and positive; otherwise
			// every matching row is taken.
			if(startTime!= null && endTime != null && startTime >0 && endTime > 0 )
				query = "SELECT id FROM socialitemsdata WHERE MATCH(fullData) AGAINST(? IN BOOLEAN MODE) AND tenantId = ?  AND creationTime between ? AND ? order by creationTime DESC";
			
			odbc.CreatePrepareStatement( query);
	
			odbc.SetField( 1, search);
			odbc.SetField( 2, Long.valueOf(tenantId));
			
			
			if(startTime!= null && endTime != null && startTime >0 && endTime > 0 )
			{
				odbc.SetField( 3, startTime);
				odbc.SetField( 4, endTime);
			}
	
			ResultSet rs = odbc.Select(); 
			int lmt=0;
			// The leading 'notused' keeps the list non-empty, so ids a1 and b2 give
			// ('notused','a1','b2'). At most 200 ids are added, newest first.
			itemsFound = "('notused'";
			while( rs.next() && lmt < 200)
			{
				lmt++;
				itemsFound  += ",'"+ rs.getString("id") +"'" ;
			} 
			
			
			
			
					
			itemsFound  += ")" ;
			
			
			
		}
		catch ( Exception e )
		{
			LogUtil.logException(e,"ContentSearch:search - EXCEPTION select");
			return;
		}
		finally
		{
			// Runs on every exit, including the early returns inside the try.
			odbc.Disconnect();
		}
		
		
	
	}
	
	private void searchTotal(long tenantId, String search,Long startTime,Long endTime)
	{
		LogUtil.logDebug(String.format("searchTota:: search [%s]", search));

		
			
		
		try
		{
			Class.forName( "com.mysql.jdbc.Driver" );  
		}
		catch ( ClassNotFoundException e )
		{
			LogUtil.logException(e,"ContentSearch:search - EXCEPTION drive name");
			return;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.REPORT_CONNECTION);
		if ( odbc == null )
		{
			return;
		}
		try
		{
			if(search == null || search.length() <3)
				return;
			
			LogUtil.logDebug(String.format("ContentSearch:: search [%s]", search));
				
			String query = "SELECT count(1) as total FROM socialitemsdata WHERE MATCH(fullData) AGAINST(? IN BOOLEAN MODE) AND tenantId = ?";
			if(startTime!= null && endTime != null && startTime >0 && endTime > 0 )
				query = "SELECT count(1) as total FROM socialitemsdata WHERE MATCH(fullData) AGAINST(? IN BOOLEAN MODE) AND tenantId = ?  AND creationTime between ? AND ?";
			
			odbc.CreatePrepareStatement( query);
	
			odbc.SetField( 1, search);
			odbc.SetField( 2, Long.valueOf(tenantId));
			
			
			if(startTime!= null && endTime != null && startTime >0 && endTime > 0 )
			{
				odbc.SetField( 3, startTime);
				odbc.SetField( 4, endTime);
			}
	
			ResultSet rs = odbc.Select(); 
			
			// Reset only after the query succeeds, so after an exception total keeps its earlier
			// value.
			total=0;
			
			if( rs.next() )
			{
				total = rs.getInt("total");
			} 
			
			
			
		}
		catch ( Exception e )
		{
			LogUtil.logException(e,"ContentSearch::searchTotal - EXCEPTION select");
			return;
		}
		finally
		{
			odbc.Disconnect();
		}
		
	
	}
	
	public String getItemsFound() {
		return itemsFound;
	}

	
	
	int total=0;
	
	JSONArray  resultArray = new  JSONArray ();
	
	private String itemsFound = null;
	

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public JSONArray getResultArray() {
		return resultArray;
	}

	public void setResultArray(JSONArray resultArray) {
		this.resultArray = resultArray;
	}

	

}
