/*
 * Builds an influence ranking of a tenant's authors from socialitems. getTotalsForProfile reads
 * each author's highest influence and relevancy, sorts the authors and keeps up to 25. It records
 * them in authorsMap and in the SQL list topAuthors, then calls getSentimentsProfile. That method
 * counts positive, neutral and negative items for those authors and writes the counts into the
 * same objects before they become JSON. A profileId of -1 means every profile with an id above -1.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class DashboardInfluenceTRA
{
	
	
	public DashboardInfluenceTRA()
	{
		
		
	}
	
	
	/**
	 * Keyed by author name; entries from earlier calls on the same instance stay in the map.
	 */
	ConcurrentHashMap<String,DashboardInfluenceTRAData> authorsMap = new ConcurrentHashMap<String,DashboardInfluenceTRAData>();
	String topAuthors = "";
	
	
	public JSONArray getTotalsForProfile(String agent,Long tenantId,Long profileId)
	{
		JSONArray retArray = new JSONArray();
		
		
		
		
		LogUtil.logDebug(String.format("Agent[%s]:  DashboardInfluenceTRA  getTotalsForProfile[%d] ", agent,profileId));
				
		try
		{
			Class.forName( "com.mysql.jdbc.Driver" );  
		}
		catch ( ClassNotFoundException e )
		{
			LogUtil.logException(e,String.format("Agent[%s]:  DashboardInfluenceTRA - EXCEPTION drive name",agent));
			return retArray;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if ( odbc == null )
		{
			return retArray;
		}
		
		List<DashboardInfluenceTRAData> list = new LinkedList<DashboardInfluenceTRAData>();
		
		try
		{
			String query = "";
			
			// -1 selects all profiles instead of one, so this form of the query takes a single
			// parameter.
			if(profileId == -1)
			{
				query = "SELECT authorId,author,max(influenceScore) as influence ,max(relevancy) as relevancy FROM socialitems WHERE tenantId = ? AND profileId > -1 and influenceScore > 0 AND relevancy > 0  group by author";
				
				odbc.CreatePrepareStatement( query );
				odbc.SetField( 1,  tenantId  );
				
			}
			else
			{
				 query = "SELECT authorId,author,max(influenceScore) as influence ,max(relevancy) as relevancy FROM socialitems WHERE tenantId = ? AND profileId = ? and influenceScore > 0 AND relevancy > 0  group by author";
	
				odbc.CreatePrepareStatement( query );
				
				odbc.SetField( 1, tenantId  );
				odbc.SetField( 2, profileId  );
			}
			
			
			
			LogUtil.logDebug(String.format("Agent[%s]:  DashboardInfluenceTRA - query [%s]",agent,query));
			
			
			
			
			ResultSet rs = odbc.Select(); 
	
			
			while( rs.next() )
			{
				 DashboardInfluenceTRAData data = new  DashboardInfluenceTRAData();
				 
				 data.setAuthorId(rs.getString("authorId")); 
				 data.setAuthorName(rs.getString("author"));
				 
				 data.setInfluenceScore(rs.getInt("influence")); 
				 data.setRelevancyScore(rs.getDouble("relevancy"));
				 
				 list.add(data);
				 
			} 
		}
		catch ( Exception e )
		{
			// Rows read before a failure are kept and still ranked.
			LogUtil.logException(e,String.format("Tenant[%s]:  DashboardInfluenceTRA - EXCEPTION ",agent));
		}
		finally
		{
			odbc.Disconnect();
		}
		// The order comes from DashboardInfluenceTRAData's compareTo.
		Collections.sort(list);
		
		boolean firstEntry=true;
		int lmt=0;
		// Starts with '-1' so the IN list stays valid with no authors; one author Ana gives ( '-1'
		// ,'Ana'  ).
		topAuthors = "( '-1' ";
		List<DashboardInfluenceTRAData> topAuthorList = new LinkedList<DashboardInfluenceTRAData>();
		
		for(DashboardInfluenceTRAData es: list)
		{
			if(firstEntry)
			{
				firstEntry =false;
				// Only the first author after sorting is marked with 2.
				es.setTop(2);
			}
			topAuthorList.add(es);
			authorsMap.put(es.authorName,es);
			 lmt++;
			 
			 topAuthors += ",'"+quoteSql(es.authorName)+"' ";
			 // Stops after the 25th author is added.
			 if(lmt >= 25)
				 break;
		}
		topAuthors = topAuthors + " ) ";
		// Must follow the loop above, because the query uses topAuthors and the counts are written
		// into authorsMap entries. Those entries are the same objects held in topAuthorList, so
		// the JSON below includes the counts.
		getSentimentsProfile(tenantId, profileId, agent);
		
		for(DashboardInfluenceTRAData es: topAuthorList)
		{
			 retArray.put(es.toJSON());
		}
		
		
		
		return retArray;
		
	}

	// escapes backslashes and quotes so the author name stays inside its SQL literal
	private static String quoteSql(String value)
	{
		// Doubles backslashes and single quotes, so O'Brien becomes O''Brien; a null name becomes
		// the text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}


	private void getSentimentsProfile(long tenantId, Long profileId, String agent)
	{
		LogUtil.logDebug(String.format("Agent[%s]:  DashboardInfluenceTRA  getSentimentsProfile[%s] ", agent,topAuthors));
		
		try
		{
			Class.forName( "com.mysql.jdbc.Driver" );  
		}
		catch ( ClassNotFoundException e )
		{
			LogUtil.logException(e,String.format("Agent[%s]:  getSentimentsProfile - EXCEPTION drive name",agent));
			return;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if ( odbc == null )
		{
			return;
		}
		
		try
		{
			String query = "";
			
			
			// Each item is counted once. A non-null manualSentiment decides its bucket by sign;
			// otherwise sentimentScore does. For example, manualSentiment null with sentimentScore
			// -2 adds one to negative.
			query = "select authorId,author, sum( "
					+"if(manualSentiment is not null, "
					+"if(manualSentiment > 0 , 1, 0), "
					+"if(sentimentScore > 0,1,0) )  "
					+"  ) as positive,"
					+"sum( if(manualSentiment is not null,"
					+" if(manualSentiment = 0 , 1, 0),"
					+" if(sentimentScore = 0,1,0  ))"
					+" ) as neutral,"
					+"sum( if(manualSentiment is not null,"
					+" if(manualSentiment < 0 , 1, 0),"
					+" if(sentimentScore < 0,1,0  ))"
					+" ) as negative "
					+ " from socialitems "
					+" where tenantId = ? AND "
					+(profileId == -1 ? "profileId > -1" : "profileId = ?")
					+" AND author in  "+topAuthors
					+ " group by author"; 

			odbc.CreatePrepareStatement( query );
			odbc.SetField( 1, tenantId );
			// Parameter 2 exists only in the single-profile form of the query.
			if(profileId != -1)
			{
				odbc.SetField( 2, profileId );
			}
		
			
			
			
			ResultSet rs = odbc.Select(); 
			while( rs.next() )
			{
				 String authorName = rs.getString("author"); 
				 DashboardInfluenceTRAData data =authorsMap.get(authorName);
				 
				 // Rows for names missing from authorsMap are ignored.
				 if(data != null)
				 {
					 data.setPositive(rs.getInt("positive"));
					 data.setNeutral(rs.getInt("neutral"));
					 data.setNegative(rs.getInt("negative"));
				 }
				 
				
				 
			} 
		}
		catch ( Exception e )
		{
			LogUtil.logException(e,String.format("Tenant[%s]:  getSentimentsProfile - EXCEPTION ",agent));
		}
		finally
		{
			odbc.Disconnect();
		}
	}

}
