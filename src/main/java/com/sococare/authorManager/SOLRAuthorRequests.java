package com.sococare.authorManager;

import com.syratec.ac.util.LogUtil;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

/**
 * Contact look-ups in the contacts SOLR collection, through the client the caller opened, and the
 * SCC database side of a contact: its author row, its link to a VCC contact (contacts) and the VCC
 * contact field definitions of the tenant (contactfields).
 * <p>
 * A contact document holds "id", "domain_id" (the VCC domain, or the tenant id for tenants
 * without one) and one field per contact field, named as in VCC (first_name, last_name, the e-mail
 * field, ...).
 */
public class SOLRAuthorRequests
{
	static final String CONTACTS_COLLECTION = "contacts";
	static final String FIELD_ID = "id";
	static final String FIELD_DOMAIN = "domain_id";

	/**
	 * @return the contact with that id in the domain, or null when there is none or the query
	 *         fails; its tenant is not set
	 */
	public static Author getContact(CloudSolrClient client, String domainId, String contactId)
	{
		if (client == null || contactId == null || contactId.isEmpty())
			return null;
		// Escaping makes characters such as ':' or spaces in the id match literally instead of
		// being read as query syntax; one row is enough for a single id.
		SolrDocumentList docs = query(client, domainId, FIELD_ID + ":" + ClientUtils.escapeQueryChars(contactId), 1);
		if (docs == null || docs.isEmpty())
			return null;
		// No tenant is known here to look its e-mail field up, so the document is read with the
		// default e-mail field name.
		return toAuthor(docs.get(0), null, domainId, Author.DEFAULT_EMAIL_FIELD);
	}

	/**
	 * Looks the e-mail address up in the tenant's e-mail field, in the tenant's own domain.
	 *
	 * @return the first contact found, or null
	 */
	public static Author getAuthorByEmail(CloudSolrClient client, String tenantId, String email)
	{
		if (client == null || email == null || email.isEmpty())
			return null;
		String emailField = getEmailField(tenantId);
		SolrDocumentList docs = query(client, tenantId,
				ClientUtils.escapeQueryChars(emailField) + ":" + ClientUtils.escapeQueryChars(email), 1);
		if (docs == null || docs.isEmpty())
			return null;
		return toAuthor(docs.get(0), tenantId, tenantId, emailField);
	}

	/**
	 * @return the contacts found among the ids, by id; empty when none is found, null when the
	 *         query fails
	 */
	public static Map<String, Author> getContacts(CloudSolrClient client, String tenantId, List<String> contactIds)
	{
		Map<String, Author> authors = new HashMap<String, Author>();
		if (client == null || contactIds == null || contactIds.isEmpty())
			return authors;
		// Builds one query for all ids, e.g. ["12", "a b"] gives id:(12 OR a\ b).
		StringBuilder q = new StringBuilder(FIELD_ID).append(":(");
		for (int i = 0; i < contactIds.size(); i++)
		{
			if (i > 0)
				q.append(" OR ");
			q.append(ClientUtils.escapeQueryChars(contactIds.get(i)));
		}
		q.append(")");
		// The row limit is the number of ids, which holds every match as long as each id names at
		// most one document in the domain.
		SolrDocumentList docs = query(client, tenantId, q.toString(), contactIds.size());
		// Null tells a failed query apart from the empty map returned when no id has a contact.
		if (docs == null)
			return null;
		String emailField = getEmailField(tenantId);
		for (SolrDocument doc : docs)
		{
			Author author = toAuthor(doc, tenantId, tenantId, emailField);
			authors.put(author.getId(), author);
		}
		return authors;
	}

	/**
	 * A null domain id adds no domain filter, so every domain is searched. Failures are logged and
	 * give null, never an exception.
	 */
	private static SolrDocumentList query(CloudSolrClient client, String domainId, String q, int rows)
	{
		SolrQuery query = new SolrQuery(q);
		if (domainId != null)
			query.addFilterQuery(FIELD_DOMAIN + ":" + ClientUtils.escapeQueryChars(domainId));
		query.setRows(rows);
		try
		{
			return client.query(CONTACTS_COLLECTION, query).getResults();
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("SOLRAuthorRequests::query - EXCEPTION domainId[%s] q[%s]", domainId, q));
			return null;
		}
	}

	private static Author toAuthor(SolrDocument doc, String tenantId, String domainId, String emailField)
	{
		String id = String.valueOf(doc.getFirstValue(FIELD_ID));
		Author author = new Author(tenantId, id, domainId, null, emailField, null);
		for (String fieldName : doc.getFieldNames())
		{
			// the domain and SOLR's own fields (_version_) are not contact fields
			if (FIELD_DOMAIN.equals(fieldName) || fieldName.startsWith("_"))
				continue;
			// Only the first value of a multi-valued field is kept; a null value is stored as
			// null, not as "null".
			Object value = doc.getFirstValue(fieldName);
			author.putField(fieldName, value == null ? null : String.valueOf(value));
		}
		// Numeric SOLR ids double as VCC contact ids; any other id gives 0.
		author.setVccContactId(toContactId(id));
		return author;
	}

	/**
	 * @return the VCC contact id the id stands for: the id itself when it is a positive number,
	 *         otherwise 0
	 */
	static long toContactId(String id)
	{
		// Up to 18 digits always fits a long, whose maximum has 19, so parseLong cannot overflow;
		// longer ids give 0. E.g. "12345" gives 12345, "12a" gives 0, "000" gives 0.
		if (id == null || id.isEmpty() || id.length() > 18)
			return 0;
		for (int i = 0; i < id.length(); i++)
		{
			if (!Character.isDigit(id.charAt(i)))
				return 0;
		}
		return Long.parseLong(id);
	}

	/**
	 * @return the VCC field id of each contact field of the tenant's domain, by field name; empty
	 *         when none is defined or they cannot be read
	 */
	public static Map<String, String> getVCCfieldIds(String tenantId, String domainId)
	{
		// A tenant id that is not a number gives the empty map. When a name appears twice, the
		// last row read wins.
		Map<String, String> fieldIds = new HashMap<String, String>();
		Long lvTenantId = toTenantId(tenantId);
		if (lvTenantId == null)
			return fieldIds;
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return fieldIds;
		try
		{
			odbc.CreatePrepareStatement("SELECT name, fieldId FROM contactfields WHERE tenantId = ? AND domainId = ?");
			odbc.SetField(1, lvTenantId);
			odbc.SetField(2, domainId);
			ResultSet rs = odbc.Select();
			while (rs != null && rs.next())
				fieldIds.put(rs.getString("name"), rs.getString("fieldId"));
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("SOLRAuthorRequests::getVCCfieldIds - EXCEPTION tenantId[%s] domainId[%s]", tenantId, domainId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return fieldIds;
	}

	/**
	 * @return the name of the tenant's contact field marked as the e-mail address; "email" when
	 *         none is marked or it cannot be read
	 */
	public static String getEmailField(String tenantId)
	{
		Long lvTenantId = toTenantId(tenantId);
		if (lvTenantId == null)
			return Author.DEFAULT_EMAIL_FIELD;
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return Author.DEFAULT_EMAIL_FIELD;
		try
		{
			// Ordering by name keeps the choice stable when several fields are marked: the
			// alphabetically first one is taken.
			odbc.CreatePrepareStatement("SELECT name FROM contactfields WHERE tenantId = ? AND isEmail = 1 ORDER BY name LIMIT 1");
			odbc.SetField(1, lvTenantId);
			ResultSet rs = odbc.Select();
			if (rs != null && rs.next() && rs.getString("name") != null)
				return rs.getString("name");
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("SOLRAuthorRequests::getEmailField - EXCEPTION tenantId[%s]", tenantId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return Author.DEFAULT_EMAIL_FIELD;
	}

	/**
	 * @return the VCC field id of the tenant's contact field with that name, or null
	 */
	public static String getEmailFieldId(String tenantId, String emailFieldName)
	{
		Long lvTenantId = toTenantId(tenantId);
		if (lvTenantId == null || emailFieldName == null)
			return null;
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return null;
		try
		{
			odbc.CreatePrepareStatement("SELECT fieldId FROM contactfields WHERE tenantId = ? AND name = ? LIMIT 1");
			odbc.SetField(1, lvTenantId);
			odbc.SetField(2, emailFieldName);
			ResultSet rs = odbc.Select();
			if (rs != null && rs.next())
				return rs.getString("fieldId");
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("SOLRAuthorRequests::getEmailFieldId - EXCEPTION tenantId[%s] field[%s]", tenantId, emailFieldName));
		}
		finally
		{
			odbc.Disconnect();
		}
		return null;
	}

	/**
	 * Writes the author row of the contact (its id is also its personId) in its tenant, and its
	 * link to its VCC contact when it has one; when the author carries the ZooKeeper hosts of its
	 * tenant's contacts SOLR cloud, the contact document too.
	 *
	 * @return true when the rows were written
	 */
	public static boolean updateContactInDatabase(Author author)
	{
		return save(author, author.getVccContactId());
	}

	/**
	 * Same as updateContactInDatabase, linking the author to the given VCC contact.
	 */
	public static boolean updateContactInDatabaseWithVccId(Author author, long vccContactId)
	{
		return save(author, vccContactId);
	}

	private static boolean save(Author author, long vccContactId)
	{
		Long lvTenantId = toTenantId(author.getTenantId());
		if (lvTenantId == null || author.getId() == null)
		{
			LogUtil.logError(String.format("SOLRAuthorRequests::updateContactInDatabase ERROR no tenant or id tenantId[%s] authorId[%s]",
					author.getTenantId(), author.getId()));
			return false;
		}
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(lvTenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbc == null)
			return false;
		try
		{
			// An existing row keeps its personId and tenantId; the name, first and last names and
			// e-mail are replaced, nulls included.
			odbc.CreatePrepareStatement("INSERT INTO author (id, personId, tenantId, name, firstName, lastName, email) VALUES (?, ?, ?, ?, ?, ?, ?)"
					+ " ON DUPLICATE KEY UPDATE name = VALUES(name), firstName = VALUES(firstName), lastName = VALUES(lastName), email = VALUES(email)");
			odbc.SetField(1, author.getId());
			odbc.SetField(2, author.getId());
			odbc.SetField(3, lvTenantId);
			odbc.SetField(4, author.getName());
			odbc.SetField(5, author.getFname());
			odbc.SetField(6, author.getLname());
			odbc.SetField(7, author.getEmail());
			if (odbc.InsertUpdate() < 0)
				return false;

			if (vccContactId > 0)
			{
				Long lvDomainId = toTenantId(author.getDomainId());
				// A false return here comes after the author row was written; nothing here undoes
				// it.
				if (lvDomainId == null)
				{
					LogUtil.logError(String.format("SOLRAuthorRequests::updateContactInDatabase ERROR no domain for VCC contact authorId[%s] contactId[%d]",
							author.getId(), vccContactId));
					return false;
				}
				// An existing link under the same key takes the new VCC contact id.
				odbc.CreatePrepareStatement("INSERT INTO contacts (personId, five9domainId, five9Id) VALUES (?, ?, ?)"
						+ " ON DUPLICATE KEY UPDATE five9Id = VALUES(five9Id)");
				odbc.SetField(1, author.getId());
				odbc.SetField(2, lvDomainId);
				odbc.SetField(3, vccContactId);
				if (odbc.InsertUpdate() < 0)
					return false;
			}
			String zkHosts = author.getZkHosts();
			// Without ZooKeeper hosts, the database rows alone count as success. With them, a
			// failed index makes the save false, though the rows stay written.
			return zkHosts == null || zkHosts.trim().isEmpty() || index(zkHosts.trim(), author);
		}
		finally
		{
			odbc.Disconnect();
		}
	}

	/**
	 * Adds or replaces the contact's document (its id, domain and contact fields) in the contacts
	 * collection of the SOLR cloud behind the ZooKeeper hosts.
	 */
	private static boolean index(String zkHosts, Author author)
	{
		// Each call opens its own client and shuts it down in finally, whatever the outcome.
		CloudSolrClient client = new CloudSolrClient(zkHosts);
		try
		{
			SolrInputDocument doc = new SolrInputDocument();
			doc.addField(FIELD_ID, author.getId());
			doc.addField(FIELD_DOMAIN, author.getDomainId());
			for (Map.Entry<String, String> field : author.getMapOfFields().entrySet())
			{
				// A contact field named "id" is skipped so the document has a single id, the
				// author's; null values are left out.
				if (!FIELD_ID.equals(field.getKey()) && field.getValue() != null)
					doc.addField(field.getKey(), field.getValue());
			}
			client.add(CONTACTS_COLLECTION, doc);
			client.commit(CONTACTS_COLLECTION);
			return true;
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("SOLRAuthorRequests::index - EXCEPTION zkHosts[%s] authorId[%s]", zkHosts, author.getId()));
			return false;
		}
		finally
		{
			client.shutdown();
		}
	}

	/**
	 * Also used for domain ids. Surrounding spaces are trimmed; null or a non-numeric string gives
	 * null.
	 */
	private static Long toTenantId(String id)
	{
		if (id == null)
			return null;
		try
		{
			return Long.valueOf(id.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
