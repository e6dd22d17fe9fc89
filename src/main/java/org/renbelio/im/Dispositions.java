/*
 * Loads a tenant's non-deleted dispositions and returns them as a JSON array. The JDBC driver
 * class is loaded first, then a connection is opened and the tenant id is bound into a prepared
 * query. Each row's id and disposition text fill an object whose toJSON result is appended.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class Dispositions 
{
    public static JSONArray getDispositions(String pUsername,String tenantId )
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("Agent[%s]:  getDisposition",pUsername);
        JSONArray lvJsonArray = new JSONArray();
        try
        {
            // If the driver class is missing, the call ends early with an empty array instead of
            // throwing.
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException e)
        {
            log.exception(e,"Agent[%s]:  getDisposition - EXCEPTION drive name",pUsername);
            return lvJsonArray;
        }
        ODBCAccess odbcAccess = new ODBCAccess();
        // When the connection cannot be opened, the query is skipped and the empty array is
        // returned.
        if(odbcAccess.Connect()) 
        {
            String lvQuery = "SELECT id,disposition FROM dispositions WHERE isDeleted = 0 and tenantId = ?";
            log.debug("Agent[%s]:  getDisposition query [%s] ",pUsername,lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            try
            {
                while(r.next())
                {
                    Disposition lvDispostion = new Disposition();
                    lvDispostion.setId(r.getString("id"));
                    lvDispostion.setDisposition(r.getString("disposition"));
                    lvJsonArray.put(lvDispostion.toJSON());
                }
                log.debug("Agent[%s]:  getDisposition got items ",pUsername);
                // Disconnect is called on both the success path and the SQLException path, so the
                // connection is closed however the loop ends.
                odbcAccess.Disconnect();
            }
            catch(SQLException e)
            {
                log.exception(e,"Agent[%s]:  getDisposition - EXCEPTION select",pUsername);
                odbcAccess.Disconnect();
            }
        }
        return lvJsonArray;
    }
}
