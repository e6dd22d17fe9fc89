/*
 * Reads the non-deleted wallboard messages addressed to one agent and returns them as a JSON array
 * of message objects.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;

import org.json.JSONArray;

public class Wallboard {

    /**
     * Never returns null: the array is empty when the driver is missing or no connection is
     * available. If an error comes part-way through the rows, the messages already read stay in
     * the returned array.
     */
    public static JSONArray getAgentMessages(Agent a) {
        LogUtil.logDebug(String.format("Agent[%s]:  getAgentMessages", a.getEmail()));
        JSONArray listOfMessages = new JSONArray();
	try {
	    Class.forName("com.mysql.jdbc.Driver");
	} catch (ClassNotFoundException e) {
            LogUtil.logException(e, String.format("Agent[%s]:  getAgentMessages - EXCEPTION drive name",  a.getEmail()));
	    return listOfMessages;
	}

        ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(a.getTenantId() , TenantAccessManager.READ_CONNECTION);

	if (odbcAccess == null) {
	    return listOfMessages;
	}
    
        // Only rows with deletionTime 0 count as live messages.
        String query = "SELECT id,msg,creationTime FROM usersMessages WHERE tenantId = ?  AND userId = ? AND deletionTime = 0"; 

        try {
                LogUtil.logDebug(String.format("Agent[%s]:  getAgentMessages query [%s] ", a.getEmail(), query));            
	        odbcAccess.CreatePrepareStatement(query);
	        odbcAccess.SetField(1, a.getTenantId());
	        // The userId column is matched against the agent's email address, not a numeric id.
	        odbcAccess.SetField(2, a.getEmail());
	        ResultSet rs = odbcAccess.Select();
	        while (rs.next()) {
	            WallboardMessage msg = new WallboardMessage();
	            msg.setId( rs.getString("id") );
	            msg.setMsg( rs.getString("msg") );
	            msg.setCreationTime( rs.getLong("creationTime") );            	    
	            listOfMessages.put( msg.toJSON() );
	        }
                LogUtil.logDebug(String.format("Agent[%s]:  getAgentMessages got issues ", a.getEmail() ));
	        return listOfMessages;
        } catch (Exception e) {
                LogUtil.logException(e, String.format("Agent[%s]:  getAgentMessages - EXCEPTION select", a.getEmail() ));
        } finally {
	    // Runs on both the normal return and the exception path, so the read connection is always
	    // released once obtained.
	    odbcAccess.Disconnect();
        }
        return listOfMessages;
    }    
}
