/*
 * Runs a background thread that, on each pass, queries every registered agent's tenant reporting
 * database for the last twelve hours of responded work. It pushes two messages to that agent:
 * handled counts and summed handling times per media type, and per-disposition counts compared
 * with other workers. addAgent and removeAgent share a concurrent map with the loop. The thread is
 * a lazily created singleton that stops once stopThread clears the alive flag. Each query method
 * opens its own connection through TenantAccessManager and disconnects it in a finally block.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamificationTotals extends Thread {

	/**
	 * Volatile so that a stopThread call from another thread is seen by the loop, which rechecks
	 * it only after a full pass and its sleep.
	 */
	private volatile boolean alive = true;
	private static GamificationTotals cInstance = null;
	/**
	 * Maps agent id to tenant id, so a later addAgent for the same agent replaces its tenant; the
	 * concurrent map lets run iterate while agents are added or removed.
	 */
	private Map<Long, Long> mapOfAgents = new ConcurrentHashMap<Long, Long>();


	/**
	 * These codes are passed to getHeader, with the same value filling two of its arguments.
	 */
	private static int	StatisticsHandledInteractions 	= 200; // Chat + Email + Social
	private static int	StatisticsDispositions 			= 201;
	private static int	StatisticsSkillsNotification 	= 202;
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static GamificationTotals getInstance() {
		if (cInstance == null) {
			cInstance = new GamificationTotals();
		}
		return cInstance;
	}

	GamificationTotals() {
		super();
		alive = true;
	}

	public void addAgent(Long tenantId, Long agentId) {
		if (tenantId == null || agentId == null)
			return;
		mapOfAgents.put(agentId, tenantId);
	}

	/**
	 * Removes by agent id alone; tenantId takes part only in the null check.
	 */
	public void removeAgent(Long tenantId, Long agentId) {
		if (tenantId == null || agentId == null)
			return;
		mapOfAgents.remove(agentId);
	}

	public void stopThread() {
		alive = false;
	}

	public void run() {
		LogUtil.logDebug("GamificationTotals Started...");
		ArrayList<Long> listOfDroppedAgents = new ArrayList<Long>();
		// One JSONObject is reused for every send: each put overwrites context and payLoad, and
		// the message is serialized before the next overwrite.
		JSONObject message = new JSONObject(); 
		while (alive) {
			try {
				for (Map.Entry<Long, Long> entry : mapOfAgents.entrySet()) {
					Long tenantId = entry.getValue();
					Long agentId = entry.getKey();

					GamificationAgentTotals gamificationAgentTotals = getGamificationTotalsToAgent(tenantId, agentId);
					if (gamificationAgentTotals != null) {
						// Sent only when the totals query succeeded; a null result skips this
						// message for the agent.
						JSONObject jsonObj = HandleAgentsMessages.getHeader(tenantId, StatisticsHandledInteractions, StatisticsHandledInteractions,
							agentId, "", false, 1, "");
						message.put("context", jsonObj);
						message.put("payLoad", gamificationAgentTotals.toJSON());
						HandleAgentsMessages.sendMessageToAgent(tenantId, agentId, message.toString());
					}

					ArrayList<GamificationDisposition> gamificationDispositions = getGamificationDispositions(tenantId, agentId);
					// Null means the driver or connection was unavailable; a query error instead
					// yields whatever entries were built before it failed.
					if (gamificationDispositions != null) {
						JSONObject jsonDispositions = new JSONObject(); 
						JSONArray jsonArrayOfDispositions = new JSONArray();
						for (GamificationDisposition disp : gamificationDispositions) {
							// Only dispositions the agent handled itself (countMe above zero) are
							// included; if none qualify, an empty totalDispositions array is still
							// sent.
							if (disp.getCountMe() > 0)
								jsonArrayOfDispositions.put(disp.toJSON());
						}
						jsonDispositions.put("totalDispositions", jsonArrayOfDispositions);
						JSONObject jsonObj = HandleAgentsMessages.getHeader(tenantId, StatisticsDispositions, StatisticsDispositions,
							agentId, "", false, 1, "");
						message.put("context", jsonObj);
						message.put("payLoad", jsonDispositions);
						HandleAgentsMessages.sendMessageToAgent(tenantId, agentId, message.toString());
					}
				}
				// The sleep follows the whole pass, so each agent is refreshed about every 20
				// seconds plus the time the queries take.
				Thread.sleep(20000);

			} catch (Exception ex) {
			}

		}
		LogUtil.logDebug("GamificationTotals Ended...");
	}

	
	/**
	 * Builds one entry per disposition from rows grouped by both disposition and worker, adding
	 * each row's counts into the matching entry.
	 */
	private ArrayList<GamificationDisposition> getGamificationDispositions(Long tenantId, Long agentId) {

		ODBCAccess odbcAccess = null;
		ResultSet rs = null;
		// Placeholder only; it is replaced before every use inside the loop.
		GamificationDisposition disposition = new GamificationDisposition("0", 0, 0.0f, 0, "");
		ArrayList<GamificationDisposition> gamificationDispositions = new ArrayList<GamificationDisposition>();
		String query = "";
		String dispositionId = "";
		boolean found = false;

		LogUtil.logDebug(String.format("tenantId[%s]::AgentId[%s] getGamificationDispositions ", tenantId.toString(), agentId.toString()));

		try {
			// If the JDBC driver class cannot be loaded, null is returned.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (java.lang.ClassNotFoundException ex) {
			LogUtil.logException(ex, String.format("tenantId[%s]: getGamificationDispositions - EXCEPTION drive name", tenantId.toString()));
			return null;
		}

		odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) {
			return null;
		}

		try {

			// Grouping by dispositionId and workedById yields one row per disposition-and-worker
			// pair. So workers is at most 1 per row, and countMe is non-zero only on the agent's
			// own row.
			query = "SELECT dispositionId, sum(case when workedById = ? then 1 else 0 end) as countMe," +
					" count(1) as countTotal, count(DISTINCT workedById) as workers, disposition" +
					" from socialitems s left join dispositions d on d.id = s.dispositionId" +
					" WHERE resDate > ? and wasResponded = 1 and dispositionId > 0" +
					" group by dispositionId, workedById order by dispositionId";
			odbcAccess.CreatePrepareStatement(query);
			odbcAccess.SetField(1, (Object) agentId);
			// The bound is the current epoch seconds minus 12 × 60 × 60 = 43200, twelve hours
			// back; resDate must be later than it.
			odbcAccess.SetField(2, (Object) (System.currentTimeMillis()/1000 - 12 * 60 * 60));
			
			LogUtil.logDebug(String.format("tenantId[%s]:  getGamificationDispositions - query [%s]", tenantId.toString(), query));

			rs = odbcAccess.Select();

			while (rs.next()) {

				int countMe;
				int countTotal;
				int workers;
				
				dispositionId = rs.getString("dispositionId");
				found = false;
			
				// Linear search by id; ids are compared as strings.
				for (GamificationDisposition disp : gamificationDispositions) {
					if (disp.getId().equals(dispositionId)) {
						disposition = disp;
						found = true;
						break;
					}
				}
				if (!found) {
					disposition = new GamificationDisposition(dispositionId, 0, 0.0f, 0, rs.getString("disposition"));
				} else {
					// The entry is removed here and re-added below, so the list keeps a single
					// entry per id.
					gamificationDispositions.remove(disposition);
				}

				countMe = rs.getInt("countMe");
				countTotal = rs.getInt("countTotal");
				workers = rs.getInt("workers");
				
				// Example for disposition 5, with another worker's row of countTotal 7 and the
				// agent's row of countTotal 3 and countMe 3: the result is countMe 3, total 10,
				// workers 2, countBest 7, and an average of 5.0.
				disposition.setCountMe(disposition.getCountMe() + countMe);
				disposition.setTotal(disposition.getTotal() + countTotal);
				disposition.setWorkers(disposition.getWorkers() + workers);
				disposition.setCountBest(countTotal);
	
				gamificationDispositions.add(disposition);
			}

		} catch (Exception ex) {
			// After an error, the entries merged so far are still returned rather than null.
			LogUtil.logException(ex, String.format("tenantId[%s]:  getGamificationDispositions - EXCEPTION ", tenantId.toString()));
		} finally {
			// Runs on success and failure alike.
			odbcAccess.Disconnect();
		}
		return gamificationDispositions;
	}


	/**
	 * Sums responded items per media type for one agent over the same twelve-hour window; returns
	 * null if the driver, connection or query fails.
	 */
	private GamificationAgentTotals getGamificationTotalsToAgent(Long tenantId, Long agentId) {
		ODBCAccess odbcAccess = null;
		ResultSet rs = null;
		String query = "";
		
		LogUtil.logDebug(String.format("tenantId[%s]::AgentId[%s]  sendGamificationTotalsToAgent ", tenantId.toString(), agentId.toString()));

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (java.lang.ClassNotFoundException ex) {
			LogUtil.logException(ex, String.format("tenantId[%s]:  sendGamificationTotalsToAgent - EXCEPTION drive name", tenantId.toString()));
			return null;
		}

		odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.REPORT_CONNECTION);

		if (odbcAccess == null) {
			return null;
		}

		int mediaType = 0;
				
		try {

			// aht here is a sum of resDate − assignedTime across the group, not a per-item value.
			query = " SELECT count(1) as total, sum(resDate - assignedTime) as aht, mediatype "
					+ " FROM socialitems "
					+ " WHERE workedById = ? "
					+ " AND resDate > ? and wasResponded = 1 "
					+ " group by mediatype ";
							
			odbcAccess.CreatePrepareStatement(query);
			odbcAccess.SetField(1, (Object) agentId);
			odbcAccess.SetField(2, (Object) (System.currentTimeMillis()/1000 - 12 * 60 * 60));
			
			LogUtil.logDebug(String.format("tenantId[%s]:  sendGamificationTotalsToAgent - query [%s]", tenantId.toString(), query));

			rs = odbcAccess.Select();
			
			GamificationAgentTotals gamificationAgentTotals = new GamificationAgentTotals();

			int totalChat = 0;
			int totalEmail = 0;
			int totalSocial = 0;
			long ahtChat = 0;
			long ahtEmail = 0;
			long ahtSocial = 0;
			
			while (rs.next()) {

				mediaType = rs.getInt("mediatype");
				// Every mediatype below 1000 adds into social, so several social rows are summed;
				// chat and email are matched against GlobalVars constants, and any other type is
				// ignored.
				if (mediaType < 1000) {	// Social
					totalSocial = totalSocial + rs.getInt("total");
					ahtSocial = ahtSocial + rs.getLong("aht");
				} else if (mediaType == GlobalVars.MEDIA_CHAT) { // Chat
					totalChat = totalChat + rs.getInt("total");
					ahtChat = ahtChat + rs.getLong("aht");
				} else if (mediaType == GlobalVars.MEDIA_EMAIL) { // Email
					totalEmail = totalEmail + rs.getInt("total");
					ahtEmail = ahtEmail + rs.getLong("aht");
				}
			}
			
			gamificationAgentTotals.setTotalChat(totalChat);
			gamificationAgentTotals.setAhtChat(ahtChat);
			gamificationAgentTotals.setTotalEmail(totalEmail);
			gamificationAgentTotals.setAhtEmail(ahtEmail);
			gamificationAgentTotals.setTotalSocial(totalSocial);
			gamificationAgentTotals.setAhtSocial(ahtSocial);
			
			return gamificationAgentTotals;
			
	
		} catch (Exception ex) {
			LogUtil.logException(ex, String.format("tenantId[%s]:  sendGamificationTotalsToAgent - EXCEPTION ", tenantId.toString()));
			// A null result makes run skip the totals message for this agent on this pass.
			return null;
		} finally {
			odbcAccess.Disconnect();
		}

	}
	

}
