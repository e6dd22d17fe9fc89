/*
 * Records transfers of an interaction to a user or a group, and counts earlier transfers. Fields
 * are filled by a constructor or by setters, with -1 or an empty id meaning unset, and
 * itemNotReady gates both actions on them. saveTransfer adds a row to itemstransferences and, when
 * a group target is set, moves the socialitems row to that group, using one write connection that
 * is closed at the end. getTotalTransfers reads every row for the interaction id and tallies user
 * and group transfers into a TransferCount.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;

public class InteractionTranfer {

    /**
     * The -1 and empty-string defaults act as "not set" markers that itemNotReady checks.
     */
    String interactionId="";
    long from =-1;
    long toUser = -1;
    long toGroup = -1;
    long transferTime =-1;
    long tenantId=-1;
    long profileId=-1;
    long mediatype=-1;
    long groupId=-1;
         
           
   

    /**
     * Only this constructor sets transferTime, using the current time in seconds. The other
     * constructors leave it at -1, so saveTransfer stamps it later.
     */
    public InteractionTranfer(String interactionId, long from, long toUser, long toGroup, long tenantId, long profileId, long mediatype, long groupId) {
        this.interactionId = interactionId;
        this.from = from;
        this.toUser = toUser;
        this.toGroup = toGroup;
        this.tenantId = tenantId;
        this.profileId = profileId;
        this.mediatype = mediatype;
        this.groupId = groupId;
        this.transferTime =  System.currentTimeMillis()/1000;
    }
    
    
    

    /**
     * All fields stay unset here. Before saving or counting, tenant, profile, interaction, from
     * and at least one of toUser or toGroup must be set, or both methods stop early.
     */
    public InteractionTranfer() {
    }
    
    public InteractionTranfer(String interactionId) {
        this.interactionId = interactionId;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(String interactionId) {
        this.interactionId = interactionId;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getToUser() {
        return toUser;
    }

    public void setToUser(long toUser) {
        this.toUser = toUser;
    }

    public long getToGroup() {
        return toGroup;
    }

    public void setToGroup(long toGroup) {
        this.toGroup = toGroup;
    }

    public long getTransferTime() {
        return transferTime;
    }

    public void setTransferTime(long transferTime) {
        this.transferTime = transferTime;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public long getMediatype() {
        return mediatype;
    }

    public void setMediatype(long mediatype) {
        this.mediatype = mediatype;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
    
    
    /**
     * Returns nothing, so every failure (invalid fields, no driver, no connection, SQL errors) is
     * only logged.
     */
    public void saveTransfer()
     {
         if (itemNotReady()) return;
         
          // A preset transferTime of zero or more is kept. Only the -1 default is replaced by the
          // current time in seconds.
          if (transferTime < 0) this.transferTime = System.currentTimeMillis()/1000;

         
         try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logError("ERROR:: InteractionTransfer::saveTransfer No JDBC Driver found");
            return ;
        }
        ODBCAccess odbcIW = TenantAccessManager.getInstance().getODBCAccess(this.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
        if (odbcIW == null) {
            LogUtil.logError("ERROR:: InteractionTransfer::saveTransfer Error Connnecting to the Database");
            return ;
        }
        
        try {
            // The insert has no column list, so the nine values must match the table's column
            // order: tenant, profile, interaction, media type, group, from, toUser, toGroup, time.
            odbcIW.CreatePrepareStatement("INSERT INTO itemstransferences VALUES (?,?,?,?,?,?,?,?,?)");
            odbcIW.SetField(1, this.tenantId);
            odbcIW.SetField(2, this.profileId);
            odbcIW.SetField(3, this.interactionId);

            odbcIW.SetField(4, this.mediatype);
            odbcIW.SetField(5, this.groupId);
            odbcIW.SetField(6, this.from);
            odbcIW.SetField(7, this.toUser);
            odbcIW.SetField(8, this.toGroup);
            odbcIW.SetField(9, this.transferTime);
            // r is the affected-row count. Zero is logged but not reported to the caller.
            int r = odbcIW.InsertUpdate();
            if (r > 0) {
                LogUtil.logDebug( String.format("Save interaction transfer info to SCC db table[itemstransferences] - SUCCESSFUL for tenantId[%d] itemId[%s]", this.getTenantId(), interactionId));
            } else {
                LogUtil.logDebug( String.format("Save interaction transfer info to SCC db table[itemstransferences] - ERROR for tenantId[%d] itemId[%s]", this.getTenantId(), interactionId));
            }
        }catch (Exception e) {
            LogUtil.logException(e, String.format("Save interaction transfer info to SCC db table[itemstransferences] - EXCEPTION INSERTING for tenantId[%d] itemId[%s]", this.getTenantId(), interactionId));
        }
        // This step runs even when the insert above failed, because that catch only logs.
        try{
            // The update runs only for a positive toGroup, so a transfer to a user alone leaves
            // socialitems unchanged. The row is matched by its id alone.
            if (this.toGroup > 0){
                odbcIW.CreatePrepareStatement("UPDATE socialitems SET groupId = ? WHERE id = ?");
                odbcIW.SetField(1, this.toGroup);
                
                odbcIW.SetField(2, interactionId);

                int r = odbcIW.InsertUpdate();
                if (r > 0) {
                    LogUtil.logDebug( String.format("Update transferred interaction - SUCCESSFUL for tenantId[%d] itemId[%s]", this.getTenantId(), interactionId));
                } else {
                    LogUtil.logDebug( String.format("Update transferred interaction - ERROR for tenantId[%d] itemId[%s]", this.getTenantId(), interactionId));
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e, String.format("Update transferred interaction - EXCEPTION UPDATING for tenantId[%d] itemId[%s]", this.getTenantId(), interactionId));
        } finally {
            // This finally closes the connection for both statements, since the insert block has
            // no finally of its own.
            odbcIW.Disconnect();
        }
     }

    /**
     * Returns null when the fields fail itemNotReady, the driver is missing, no connection is
     * available or the query throws. Otherwise it returns a TransferCount, whose tallies stay zero
     * when there are no rows. It uses a write connection even though it only reads.
     */
    public TransferCount getTotalTransfers() {
        if (itemNotReady()) return null;
        if (transferTime < 0) 
            this.transferTime = System.currentTimeMillis() / 1000;

        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LogUtil.logError("ERROR:: getTotalTransfers::saveTransfer No JDBC Driver found");
            return null;
        }
        ODBCAccess odbcIW = TenantAccessManager.getInstance().getODBCAccess(this.getTenantId(), TenantAccessManager.WRITE_CONNECTION);
        if (odbcIW == null) 
        {
            LogUtil.logError("ERROR:: getTotalTransfers::getting totals Error Connnecting to the Database");
            return null;
        }
        
        try{
            odbcIW.CreatePrepareStatement("SELECT * FROM itemstransferences WHERE interactionId = ?");
            odbcIW.SetField(1, this.interactionId);

            ResultSet rsSelect = odbcIW.Select();
            TransferCount tc = new TransferCount();
            
            // One row can add to both tallies. For example, a row with toUser 12 and toGroup 4
            // counts one agent transfer and one group transfer, while a -1 target adds nothing.
            while (rsSelect.next()) 
            {
                int toUser = rsSelect.getInt("toUser");
                int toTeam = rsSelect.getInt("toGroup");
                
                if (toUser > 0) tc.addTransferToAgent();
                if (toTeam > 0) tc.addTransferToGroup();
            }

            return tc;
            
        }catch (Exception e) {
            LogUtil.logException(e, "EXCEPTION:: getTotalTransfers::saveTransfer Error in getting totals()");
            return null;
        }finally{
             odbcIW.Disconnect();
        }
    }

    /**
     * Returns true when any required value is missing: a negative tenant, profile or from, a null
     * or empty interaction id, or both targets negative. Zero passes this check, but zero targets
     * are neither counted nor applied as a new group.
     */
    private boolean itemNotReady() {
        if (tenantId < 0 || profileId < 0 ||
            interactionId == null ||
            interactionId.isEmpty() ||
            from < 0 ||
            ((toUser < 0) && (toGroup < 0)))
            return true;
        return false;
    }
    
}
