/*
 * Static helper that reports whether a caller-supplied count query finds at least one row for an
 * id within a tenant.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.syratec.ac.util.OdbcAccessUtil;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;

public class DBUtil {
	private DBUtil(){
		
	}
	
	/**
	 * The sql must take the id as parameter 1 and the tenant as parameter 2, and return a count in
	 * column 1. An exception or an empty result gives false.
	 */
	public static boolean isPresentById(final String sql, final String id,final long tenantId){
		boolean isPresent = false;
		ODBCAccess odbc = OdbcAccessUtil.getSccOdbcAccess(tenantId, false);
		try
		{
			
			odbc.CreatePrepareStatement( sql);
	
			odbc.SetField( 1, id);
			odbc.SetField( 2, Long.valueOf(tenantId));
	
			ResultSet rs = odbc.Select(); 
	
			if( rs.next() )
			{
				isPresent = rs.getInt(1)>0 ;
			}
		}
		catch ( Exception e )
		{
			LogUtil.logException(e,String.format("isPresentById - EXCEPTION select for tenantId[%d]",  tenantId ));
			return isPresent;
		}
		finally
		{
			odbc.Disconnect();
		}
		
		return isPresent;
		
	}
}
