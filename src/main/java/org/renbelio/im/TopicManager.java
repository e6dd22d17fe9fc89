/*
 * Static helpers that keep per-tenant topic records in the topics table and link social items to
 * them through the socialitems.topicThreadId column. The database methods load the MySQL driver
 * class, get a read or write ODBCAccess for the tenant from TenantAccessManager, prepare one
 * parameterized statement, bind values by 1-based position, run it, and disconnect in a finally
 * block. Errors are logged and turned into null, false, an empty string, an empty array or an
 * early return rather than thrown. addDefaultTopic chains getClusterName and createTopic before
 * linking the item, and getAuthorTopics attaches topics to Author objects the caller already holds
 * in a map.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.Author;

import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

public class TopicManager {

	public TopicManager() {
	}

	/**
	 * Looks up the id of the topic whose name exactly equals topic within the tenant, returning
	 * null when no row matches, the driver is missing, no connection is available or the query
	 * fails.
	 */
	public static String getTopic(String agentName,Long tenantId, String topic) {
		LogUtil.logDebug(String.format("Agent[%s]:  getTopic",agentName));
		try {
			// Loading the driver class by name registers it with JDBC before a connection is
			// requested; if the class is absent the method gives up without touching the database.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  searchTopic - EXCEPTION drive name",agentName));
			return null;
		}
		
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) return null;
		
		try {
			

			String query = "SELECT  topicId FROM topics WHERE tenantId = ? AND topicName = ?";
			LogUtil.logDebug(String.format("Agent[%s]:  searchTopic query [%s] ",agentName,query));
			odbc.CreatePrepareStatement(query);
			
			odbc.SetField(1, tenantId);
			odbc.SetField(2,topic);
				
			ResultSet rs = odbc.Select();

			// Only the first row is read; with no ORDER BY, which row wins when two topics share a
			// name is up to the database.
			if (!rs.next())
				return null;

			return rs.getString("topicId");
				

		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  searchTopic - EXCEPTION",agentName));
			return null;
		} finally {
			// Runs after the return value is computed, on both the success and the error paths.
			odbc.Disconnect();
		}

	}
	/**
	 * Inserts a topic row with a caller-supplied topicId and returns true only when InsertUpdate
	 * reports a positive row count.
	 */
	public static boolean createTopic(String agentName,Long tenantId, String topic,String topicId) {
		LogUtil.logDebug(String.format("Agent[%s]:  createTopic",agentName));
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  createTopic - EXCEPTION drive name",agentName));
			return false;
		}
		
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null) return false;
		
		// Stays -1 when the insert throws, so the check at the end returns false.
		int status = -1;
		
		try {
			

			String query = "INSERT INTO topics(topicId,tenantId,topicName,creationTime,deletionTime,modificationTime) VALUES(?,?,?,?,?,?)";
			LogUtil.logDebug(String.format("Agent[%s]:  createTopic query [%s] ",agentName,query));
			// Times are stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000;
			// creation and modification times get the same value.
			Long currentTime = System.currentTimeMillis() / 1000;
			odbc.CreatePrepareStatement(query);
			
			odbc.SetField(1, topicId);
			odbc.SetField(2, tenantId);
			odbc.SetField(3,topic);
			odbc.SetField(4,currentTime);
			odbc.SetField(5, 0);
			odbc.SetField(6, currentTime);
			status =  odbc.InsertUpdate();
				

		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  createTopic - EXCEPTION",agentName));
		} finally {
			odbc.Disconnect();
		}

		if (status > 0) {
			return true;
		}
		return false;
	}
	/**
	 * Renames a topic and refreshes its modificationTime; tenantId only selects the connection, as
	 * the WHERE clause matches topicId alone.
	 */
	public static boolean updateTopic(String agentName,Long tenantId, String topic,String topicId) {
		
		// Null text arguments return false before any logging or connection; tenantId is not
		// checked here.
		if (topic == null || topicId == null || agentName == null) return false;
			LogUtil.logDebug(String.format("Agent[%s]:  updateTopic",agentName));
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  updateTopic - EXCEPTION drive name",agentName));
			return false;
		}
		
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null) return false;
		
		int status = -1;
		
		try {
			
			String query = "UPDATE topics set topicName = ?, modificationTime = ? WHERE topicId =? ";
			LogUtil.logDebug(String.format("Agent[%s]:  updateTopic query [%s] ",agentName,query));
			Long currentTime = System.currentTimeMillis() / 1000;
			odbc.CreatePrepareStatement(query);
			
			odbc.SetField(1,topic);
			odbc.SetField(2, currentTime);
			odbc.SetField(3, topicId);

			status =  odbc.InsertUpdate();
				
 
		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  updateTopic - EXCEPTION",agentName));
		} finally {
			odbc.Disconnect();
		}

		// False both when no row has that topicId (count 0) and when the update threw.
		if (status > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Points a social item at a topic by writing topicId into its topicThreadId; note that
	 * tenantId comes first in this signature, unlike the neighbouring methods.
	 */
	public static boolean updateItemWithTopic(Long tenantId,String agentName,String itemId,String topicId) {
		LogUtil.logDebug(String.format("Agent[%s]:  createTopic",agentName));		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  updateItemWithTopic - EXCEPTION drive name",agentName));
			return false;
		}
		
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null) return false;
		
		int status = -1;
		
		try {

			String query = "UPDATE socialitems SET topicThreadId = ? WHERE id = ?";
			LogUtil.logDebug(String.format("Agent[%s]:  updateItemWithTopic query [%s] ",agentName,query));		
			odbc.CreatePrepareStatement(query);
			
			odbc.SetField(1, topicId);
			odbc.SetField(2, itemId);
			status =  odbc.InsertUpdate();
				
			 
		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  updateItemWithTopic - EXCEPTION",agentName));
		} finally {
			odbc.Disconnect();
		}

		if (status > 0) {
			return true;
		}
		return false;
	}
	/**
	 * Returns matching topics as Topic.toJSON objects; the pattern is applied with MySQL REGEXP,
	 * so an unanchored "bill" also matches a name such as "Prebilling". Failure paths return the
	 * empty array, and rows added before an error mid-loop stay in it.
	 */
	public static JSONArray searchTopic(String agentName,Long tenantId, String topic) {
		LogUtil.logDebug(String.format("Agent[%s]:  searchTopic",agentName));
		JSONArray list = new JSONArray();

		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  searchTopic - EXCEPTION drive name",agentName));
			return list;
		}
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) return list;
		
		try {
			

			String query = "SELECT  topicId,tenantId,topicName,creationTime FROM topics WHERE tenantId = ? AND topicName REGEXP ?";
			LogUtil.logDebug(String.format("Agent[%s]:  searchTopic query [%s] ",agentName,query));
			odbc.CreatePrepareStatement(query);
			
			odbc.SetField(1, tenantId);
			odbc.SetField(2,topic);
				
			ResultSet rs = odbc.Select();

			while (rs.next()) {
				Topic newTopic = new Topic();
				newTopic.setTopicId(rs.getString("topicId"));
				newTopic.setTopic(rs.getString("topicName"));
				newTopic.setCreationTime(rs.getLong("creationTime"));
				list.put(newTopic.toJSON());
			}

		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  searchTopic - EXCEPTION",agentName));
		} finally {
			odbc.Disconnect();
		}
		
		return list;
	}


	/**
	 * Adds to each mapped Author the topics linked to that person's social items; personIds is a
	 * comma-separated list, and returns only log and leave the map unchanged.
	 */
	public static void getAuthorTopics(String agentName,Long tenantId,String  personIds,Map<String,Author> authors) {
		LogUtil.logDebug(String.format("Agent[%s]:  getAuthorTopics",agentName));
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getAuthorTopics - EXCEPTION drive name",agentName));
			return;
		}
		
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) return;
		
		try {

			// "a, 'b'" splits into "a" and " 'b'"; an empty string still yields one empty id, so
			// only null gives zero ids.
			String[] ids = personIds == null ? new String[0] : personIds.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
			}
			// With no ids the clause becomes IN ( NULL ), which stays valid SQL and matches no
			// rows.
			if (ids.length == 0) placeholders.append("NULL");
			// The "is not null" test on topics.topicId makes the LEFT JOIN keep only items that
			// have a topic, and the grouping returns one row per person and topic pair.
			String query = "select personId,topics.topicId,topics.topicName,topics.creationTime  from socialitems" +
			" LEFT JOIN topics on topics.topicId = socialitems.topicThreadId " +
			" WHERE socialitems.tenantId = ? and topics.topicId is not null AND personid in  ( " +
			 placeholders + " )  group by personId,topicId";
			LogUtil.logDebug(String.format("Agent[%s]:  getAuthorTopics query [%s] ",agentName,query));
			odbc.CreatePrepareStatement(query);
			
			odbc.SetField(1, tenantId);
			// Bind positions start at 2 because position 1 holds tenantId; " 'b'" is trimmed and
			// unquoted to b before binding.
			for (int i = 0; i < ids.length; i++) {
				odbc.SetField(i + 2, stripQuotes(ids[i].trim()));
			}
				
			ResultSet rs = odbc.Select();
			Author author = null;
			while (rs.next()) {
				author = authors.get(rs.getString("personId"));
				// Rows for persons absent from the map are skipped rather than creating new
				// authors.
				if (author == null) continue;
				Topic newTopic = new Topic();
				newTopic.setTopicId(rs.getString("topicId"));
				newTopic.setTopic(rs.getString("topicName"));
				newTopic.setCreationTime(rs.getLong("creationTime"));
				author.AddTopic(newTopic.toJSON());

			}

		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getAuthorTopics - EXCEPTION",agentName));
		} finally {
			odbc.Disconnect();
		}

	}

	
	
	/**
	 * Removes one matching pair of surrounding single or double quotes: "'x'" gives x, "''" gives
	 * an empty string, while "'x\"" and a lone quote come back unchanged.
	 */
	private static String stripQuotes(String value) {
		if (value.length() >= 2) {
			char first = value.charAt(0);
			if ((first == '\'' || first == '"') && value.charAt(value.length() - 1) == first) {
				return value.substring(1, value.length() - 1);
			}
		}
		return value;
	}

	/**
	 * Reports whether a social item holds a topic id longer than 20 characters; a UUID string of
	 * 36 characters, as written by addDefaultTopic, passes.
	 */
	public static boolean itemHasTopic(String agentName,Long tenantId,String itemid) {
		
		LogUtil.logDebug(String.format("Agent[%s]:  itemHasTopic [%s]",agentName,itemid));
		if (itemid == null) return false;

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  itemHasTopic - EXCEPTION drive name",agentName));
			return false;
		}
		
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) return false;
		
		try {
			

			String query = "select topicThreadId  from socialitems WHERE id = ?";
			LogUtil.logDebug(String.format("Agent[%s]:  getAuthorTopics query [%s] ",agentName,query));
			odbc.CreatePrepareStatement(query);
			
			odbc.SetField(1, itemid);
			ResultSet rs = odbc.Select();

			// A missing item gives false; a null topicThreadId makes length() throw inside the
			// try, which is logged and also gives false.
			if (!rs.next()) return false;
			String topicThreadId = rs.getString("topicThreadId");
			if(topicThreadId.length() > 20)
				return true;
			else
			return false;
				

		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  itemHasTopic - EXCEPTION",agentName));
			return false;
		} finally {
			odbc.Disconnect();
		}

	}
	
	
	/**
	 * Creates a topic named after the item's cluster and links the item to it; cluster "Billing"
	 * with topic "refund" gives "Billing For: refund", and an empty cluster name gives " For:
	 * refund".
	 */
	public static void addDefaultTopic(String agentName,Long tenantId,String itemid,String topic) {
		
		LogUtil.logDebug(String.format("Agent[%s]:  addDefaultTopic [%s]",agentName,itemid));
		if (itemid == null) return;
		// Runs on its own read connection and finishes before the write connection below is
		// opened.
		String clusterName = getClusterName(agentName,tenantId,itemid);

		
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  addDefaultTopic - EXCEPTION drive name",agentName));
			return ;
		}
		
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null) return;
		
		// A fresh random id per call, so repeated calls create separate topics instead of reusing
		// one.
		String topicId = UUID.randomUUID().toString();
		String topicName = clusterName +" For: "+ topic;
		// Opens and closes its own write connection; its boolean result is not checked, so the
		// item update below runs either way.
		createTopic(agentName,tenantId,topicName,topicId);
		
		try {
			String query = "UPDATE socialitems  set topicThreadId = ?"+
					"WHERE id = ?";
			LogUtil.logDebug(String.format("Agent[%s]:  addDefaultTopic query [%s] topicName [%s]",agentName,query,topicName));
			odbc.CreatePrepareStatement(query);
			odbc.SetField(1, topicId);
			odbc.SetField(2, itemid);
			odbc.InsertUpdate();
				

		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  addDefaultTopic - EXCEPTION",agentName));
			return;
		} finally {
			odbc.Disconnect();
		}
		
	}
	/**
	 * Finds the name of the cluster tagged on a social item, returning an empty string when there
	 * is no item, no tag, no cluster or an error.
	 */
	public static String getClusterName(String agentName,Long tenantId,String itemid) {
		
		LogUtil.logDebug(String.format("Agent[%s]:  getClusterName [%s]",agentName,itemid));
		if (itemid == null) return "";

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			LogUtil.logException(e,String.format("Agent[%s]:  addDefaultTopic - EXCEPTION drive name",agentName));
			return "";
		}
		
		
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null) return "";
		
		try {
			

			// A manually assigned issue takes precedence over the automatic one whenever
			// manualIssue is not null.
			String query = "SELECT if(socialitemstags.manualIssue is not null,socialitemstags.manualIssue,socialitemstags.autoIssue ) as clusterId " +
							" from socialitems" +
							" LEFT JOIN socialitemstags ON  socialitemstags.socialitemid =  socialitems.id" +
							" WHERE id = ?";
			LogUtil.logDebug(String.format("Agent[%s]:  getClusterName query [%s] ",agentName,query));
			odbc.CreatePrepareStatement(query);
			
			odbc.SetField(1, itemid);
			ResultSet rs = odbc.Select();

			if (!rs.next()) return "";
			// JDBC getLong returns 0 for SQL NULL, so an item with no tag row or no issue falls to
			// the empty-string branch.
			Long clusterId = rs.getLong("clusterId");
			if(clusterId > 0)
			{

				// Reuses the same connection for a second prepared statement, replacing the first
				// result set.
				odbc.CreatePrepareStatement("SELECT  name from clusters WHERE id = ?");
				odbc.SetField(1, clusterId);
				rs = odbc.Select();
				if (!rs.next()) return "";
				return rs.getString("name");
			}
			else
				return "";
				

		} catch (Exception e) {
			LogUtil.logException(e,String.format("Agent[%s]:  getClusterName - EXCEPTION",agentName));
			return "";
		} finally {
			odbc.Disconnect();
		}

	}
		
}
