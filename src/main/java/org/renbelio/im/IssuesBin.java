/*
 * Returns a tenant's non-deleted issue entries as a JSON array of id and issue pairs. It loads the
 * JDBC driver, opens a connection, binds the tenant id as the only query parameter and serializes
 * each row through the entry's toJSON.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;

public class IssuesBin 
{
    public static JSONArray getIssuesBin(String pUsername,String tenantId )
    {
        LoggerI log = Log4jImp.getInstance();
        log.debug("Agent[%s]:  getIssuesBin",pUsername);
        JSONArray lvJsonArray = new JSONArray();
        try
        {
            // A missing driver class yields an empty array rather than an exception.
            Class.forName("com.mysql.jdbc.Driver");
        }
        catch(ClassNotFoundException e)
        {
            log.exception(e,"Agent[%s]:  getIssuesBin - EXCEPTION drive name",pUsername);
            return lvJsonArray;
        }
        ODBCAccess odbcAccess = new ODBCAccess();
        // A failed connect skips the query, so callers cannot tell an unreachable database from a
        // tenant with no issues.
        if(odbcAccess.Connect()) 
        {
            String lvQuery = "SELECT id,issue FROM issuesbin WHERE isDeleted = 0 and tenantId = ?";
            log.debug("Agent[%s]:  getIssuesBin query [%s] ",pUsername,lvQuery);
            odbcAccess.CreatePrepareStatement(lvQuery);
            odbcAccess.SetField(1, tenantId);
            ResultSet r = odbcAccess.Select();
            try
            {
                while(r.next())
                {
                    IssueBin lvIssue = new IssueBin();
                    lvIssue.setId(r.getString("id"));
                    lvIssue.setIssue(r.getString("issue"));
                    lvJsonArray.put(lvIssue.toJSON());
                }
                log.debug("Agent[%s]:  getIssuesBin got issues ",pUsername);
                // The connection is closed on both the normal and the SQLException path. Rows read
                // before an exception stay in the returned array.
                odbcAccess.Disconnect();
            }
            catch(SQLException e)
            {
                log.exception(e,"Agent[%s]:  getIssuesBin - EXCEPTION select",pUsername);
                odbcAccess.Disconnect();
            }
        }
        return lvJsonArray;
    }
}
