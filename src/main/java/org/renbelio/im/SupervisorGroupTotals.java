package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Totals a supervisor sees for the agents of a group: one entry per agent with the items
 * assigned and not yet worked on, the items in progress (dispositioned, not responded), the
 * items closed in the last 24 hours and their average handle time in seconds.
 */
public class SupervisorGroupTotals {

	/** Closed items and handle time count over this many seconds back from now. */
	private static final long CLOSED_WINDOW_SECONDS = 24 * 60 * 60;

	/**
	 * userList is the id list the Tenants group lookups build, "( -1, 12, 15 )"; the -1
	 * placeholder and any other non-positive or non-numeric entry are left out, and "Unknown"
	 * gives no users. A groupId of 0 or more counts only the items of that group; a negative one
	 * counts the agents' items in all groups. Agents come ordered by first name, last name and id.
	 * Returns an empty array when there are no users or the query fails.
	 */
	public JSONArray getSupervisorTotals(Long tenantId, Long groupId, String userList) {
		JSONArray totals = new JSONArray();
		Set<Long> userIds = parseUserList(userList);
		LogUtil.logDebug(String.format("SupervisorGroupTotals::getSupervisorTotals tenantId[%s] groupId[%s] users[%s]", tenantId, groupId, userIds));
		// A null tenant or a list with no valid users returns before any connection is opened.
		if (tenantId == null || userIds.isEmpty())
			return totals;

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e, "SupervisorGroupTotals::getSupervisorTotals - EXCEPTION drive name");
			return totals;
		}

		ODBCAccess oda = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.REPORT_CONNECTION);
		if (oda == null)
			return totals;

		boolean oneGroup = groupId != null && groupId >= 0;
		StringBuilder query = new StringBuilder();
		// The LEFT JOIN keeps agents with no matching items. Their IF conditions see nulls and
		// count 0, so every sum for them is 0.
		query.append("SELECT users.id, users.email, users.fname, users.lname, ")
			.append("SUM(IF(socialitems.wasResponded <= 0 AND socialitems.dispositionId <= 0, 1, 0)) AS assigned, ")
			.append("SUM(IF(socialitems.wasResponded = 0 AND socialitems.dispositionId > 0, 1, 0)) AS inProgress, ")
			.append("SUM(IF(socialitems.wasResponded = 1 AND socialitems.resDate > ?, 1, 0)) AS closed, ")
			.append("SUM(IF(socialitems.wasResponded = 1 AND socialitems.resDate > ?, socialitems.resDate - socialitems.assignedTime, 0)) AS handleTime ")
			.append("FROM users LEFT JOIN socialitems ON socialitems.workedById = users.id AND socialitems.tenantId = ? ");
		// The group filter sits in ON, not WHERE, so an agent with no items in the group still
		// gets a row of zeros.
		if (oneGroup)
			query.append("AND socialitems.groupId = ? ");
		query.append("WHERE users.tenantId = ? AND users.deletionTime = 0 AND users.id IN (");
		// One placeholder per user id. The set is not empty here, so the IN list is never empty.
		for (int i = 0; i < userIds.size(); i++)
			query.append(i == 0 ? "?" : ", ?");
		query.append(") GROUP BY users.id, users.email, users.fname, users.lname ORDER BY users.fname, users.lname, users.id");

		// In epoch seconds. resDate and assignedTime are compared and subtracted in this unit, so
		// aht comes out in seconds.
		long since = System.currentTimeMillis() / 1000 - CLOSED_WINDOW_SECONDS;
		try {
			oda.CreatePrepareStatement(query.toString());
			// Bind order must follow the placeholders: since twice, tenant, the group only when
			// filtered, tenant again, then the users.
			int field = 1;
			oda.SetField(field++, since);
			oda.SetField(field++, since);
			oda.SetField(field++, tenantId);
			if (oneGroup)
				oda.SetField(field++, groupId);
			oda.SetField(field++, tenantId);
			for (Long userId : userIds)
				oda.SetField(field++, userId);

			ResultSet rs = oda.Select();
			while (rs.next()) {
				int closed = rs.getInt("closed");
				long handleTime = rs.getLong("handleTime");
				JSONObject agent = new JSONObject();
				agent.put("userId", rs.getLong("id"));
				agent.put("email", rs.getString("email"));
				agent.put("fname", rs.getString("fname"));
				agent.put("lname", rs.getString("lname"));
				agent.put("assigned", rs.getInt("assigned"));
				agent.put("inProgress", rs.getInt("inProgress"));
				agent.put("closed", closed);
				// Integer average. No closed items gives 0 instead of dividing by zero; for
				// example, 3 closed items with 1000 seconds in total give 333.
				agent.put("aht", closed > 0 ? handleTime / closed : 0);
				totals.put(agent);
			}
		} catch (Exception ex) {
			LogUtil.logException(ex, String.format("SupervisorGroupTotals::getSupervisorTotals tenantId[%s] - EXCEPTION", tenantId));
			// A failure partway through the read drops any rows already built and returns an empty
			// array.
			return new JSONArray();
		} finally {
			// Once obtained, the connection is released on every path.
			oda.Disconnect();
		}
		return totals;
	}

	private static Set<Long> parseUserList(String userList) {
		// Keeps insertion order and drops duplicates, so a repeated id gets one placeholder and
		// one row.
		Set<Long> userIds = new LinkedHashSet<Long>();
		if (userList == null)
			return userIds;
		// Parentheses become spaces, so "( -1, 12, 15 )" splits into "-1", "12" and "15" after
		// trimming; -1 is dropped, giving [12, 15].
		for (String part : userList.replace("(", " ").replace(")", " ").split(",")) {
			try {
				long id = Long.parseLong(part.trim());
				if (id > 0)
					userIds.add(id);
			} catch (NumberFormatException e) {
				// "Unknown" and other non-numbers name no user
			}
		}
		return userIds;
	}
}
