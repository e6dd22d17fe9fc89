package com.syratec.contact;

import com.syratec.ac.util.LogUtil;
import com.syratec.db.DBCredential;
import com.syratec.db.DBHostInfo;
import com.re.common.DatabaseAccess;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;
import com.re.common.TenantAccessManager;
import com.sococare.authorManager.Author;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.UUID;

/**
 * Finds the contact of a customer: in the SCC database (author, and contacts for its link to a
 * VCC contact) and in the VCC database given to init (its contact table, one row per contact
 * of a domain, one column per contact field).
 */
public class AuthorManagerEx
{
	private static final int CONNECTION_TIMEOUT_MILLIS = 30000;
	private static final int ACQUIRE_INCREMENT = 5;
	private static final int IDLE_TIMEOUT_MILLIS = 180000;

	/**
	 * Volatile, so a data source set by init on one thread is seen by getVccAccess on others. It
	 * is replaced whole and never changed in place.
	 */
	private volatile ODBCDataSource vccDataSource = null;

	private AuthorManagerEx()
	{
	}

	public static AuthorManagerEx getInstance()
	{
		// The holder class creates the instance on the first call, and class initialisation makes
		// that thread-safe.
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder
	{
		public static final AuthorManagerEx INSTANCE = new AuthorManagerEx();
	}

	/**
	 * Sets the VCC database: its primary and secondary servers, and how many connections to keep.
	 */
	public void init(DBHostInfo primary, DBHostInfo secondary, int maxPoolSize, int minPoolSize)
	{
		// The new data source is built completely before it is published. Calling init again
		// replaces the old one without closing it here.
		ODBCDataSource dataSource = new ODBCDataSource();
		// Server 1 is the primary and server 2 the secondary; a null host is left out, so with
		// both null the data source has no server.
		if (primary != null)
			dataSource.createDataSource(toDatabaseAccess(1, primary, maxPoolSize, minPoolSize), 1);
		if (secondary != null)
			dataSource.createDataSource(toDatabaseAccess(2, secondary, maxPoolSize, minPoolSize), 2);
		this.vccDataSource = dataSource;
		LogUtil.logDebug(String.format("AuthorManagerEx::init primary[%s] secondary[%s] maxPoolSize[%d] minPoolSize[%d]",
				primary == null ? null : primary.getUrl(), secondary == null ? null : secondary.getUrl(), maxPoolSize, minPoolSize));
	}

	private static DatabaseAccess toDatabaseAccess(int id, DBHostInfo host, int maxPoolSize, int minPoolSize)
	{
		DBCredential credential = host.getCredential();
		return new DatabaseAccess(id, host.getUrl(),
				credential == null ? null : credential.getUser(),
				credential == null ? null : credential.getPassword(),
				maxPoolSize, minPoolSize, minPoolSize, CONNECTION_TIMEOUT_MILLIS, ACQUIRE_INCREMENT, IDLE_TIMEOUT_MILLIS);
	}

	/**
	 * A new author, not stored yet.
	 */
	public Author createAuthor(Long tenantId, Long domainId, String id)
	{
		// Null ids become the string "null".
		return new Author(String.valueOf(tenantId), id, String.valueOf(domainId));
	}

	/**
	 * The VCC contact of an author: the given contact id when positive, otherwise the one the
	 * author is linked to in contacts.
	 *
	 * @return the contact, under the author's id, or null when there is none or it cannot be read
	 */
	public Author getVCCContact(Long tenantId, String authorId, long vccContactId)
	{
		long lvContactId = vccContactId;
		// A given positive id wins over the link in contacts; 0 from both means there is no
		// contact.
		if (lvContactId <= 0)
			lvContactId = getLinkedContactId(tenantId, authorId);
		if (lvContactId <= 0)
			return null;

		ODBCAccess odbc = getVccAccess();
		if (odbc == null)
			return null;
		try
		{
			odbc.CreatePrepareStatement("SELECT * FROM contact WHERE id = ?");
			odbc.SetField(1, lvContactId);
			ResultSet rs = odbc.Select();
			if (rs != null && rs.next())
				return toAuthor(rs, tenantId, authorId, rs.getString("domain_fk"));
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("AuthorManagerEx::getVCCContact - EXCEPTION tenantId[%s] authorId[%s] contactId[%d]",
					tenantId, authorId, lvContactId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return null;
	}

	/**
	 * @return the id of the VCC contact linked to the author in contacts, or 0
	 */
	private long getLinkedContactId(Long tenantId, String authorId)
	{
		if (authorId == null)
			return 0;
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return 0;
		try
		{
			// The five9Id > 0 condition skips rows that carry no VCC contact.
			odbc.CreatePrepareStatement("SELECT five9Id FROM contacts WHERE personId = ? AND five9Id > 0");
			odbc.SetField(1, authorId);
			ResultSet rs = odbc.Select();
			if (rs != null && rs.next())
				return rs.getLong("five9Id");
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("AuthorManagerEx::getLinkedContactId - EXCEPTION tenantId[%s] authorId[%s]", tenantId, authorId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return 0;
	}

	/**
	 * The tenant's author with that e-mail address, with the VCC contact of the domain it is linked
	 * to (0 when none).
	 *
	 * @return the author, or null when there is none or it cannot be read
	 */
	public Author getContactByEmailInScc(Long tenantId, Long domainId, String email)
	{
		if (email == null || email.isEmpty())
			return null;
		ODBCAccess odbc = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbc == null)
			return null;
		try
		{
			// The domain condition sits in ON, so it narrows only the link: an author without a
			// link in that domain is still found, and getLong gives 0 for its NULL five9Id.
			odbc.CreatePrepareStatement("SELECT author.id, author.firstName, author.lastName, author.email, contacts.five9Id FROM author"
					+ " LEFT JOIN contacts ON contacts.personId = author.personId AND contacts.five9domainId = ?"
					+ " WHERE author.tenantId = ? AND author.email = ? LIMIT 1");
			odbc.SetField(1, domainId);
			odbc.SetField(2, tenantId);
			odbc.SetField(3, email);
			ResultSet rs = odbc.Select();
			if (rs != null && rs.next())
			{
				Author author = createAuthor(tenantId, domainId, rs.getString("id"));
				author.setFname(rs.getString("firstName"));
				author.setLname(rs.getString("lastName"));
				author.setEmail(rs.getString("email"));
				author.setVccContactId(rs.getLong("five9Id"));
				return author;
			}
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("AuthorManagerEx::getContactByEmailInScc - EXCEPTION tenantId[%s] domainId[%s]", tenantId, domainId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return null;
	}

	/**
	 * The domain's VCC contact with that e-mail address, under a new author id.
	 *
	 * @return the contact, or null when there is none or it cannot be read
	 */
	public Author getContactByEmailInVcc(Long tenantId, Long domainId, String email)
	{
		if (email == null || email.isEmpty())
			return null;
		ODBCAccess odbc = getVccAccess();
		if (odbc == null)
			return null;
		try
		{
			// Ordering by id takes the contact with the lowest id when several share the address.
			odbc.CreatePrepareStatement("SELECT * FROM contact WHERE domain_fk = ? AND email = ? ORDER BY id LIMIT 1");
			odbc.SetField(1, domainId);
			odbc.SetField(2, email);
			ResultSet rs = odbc.Select();
			if (rs != null && rs.next())
				return toAuthor(rs, tenantId, UUID.randomUUID().toString(), String.valueOf(domainId));
		}
		catch (Exception e)
		{
			LogUtil.logException(e, String.format("AuthorManagerEx::getContactByEmailInVcc - EXCEPTION tenantId[%s] domainId[%s]", tenantId, domainId));
		}
		finally
		{
			odbc.Disconnect();
		}
		return null;
	}

	/**
	 * Every column of the contact row but its domain becomes a contact field.
	 */
	private static Author toAuthor(ResultSet rs, Long tenantId, String authorId, String domainId) throws java.sql.SQLException
	{
		Author author = new Author(String.valueOf(tenantId), authorId, domainId);
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++)
		{
			String column = meta.getColumnLabel(i);
			// Column labels are compared ignoring case. Every other column, id included, is stored
			// as a string field.
			if (!"domain_fk".equalsIgnoreCase(column))
				author.putField(column, rs.getString(i));
		}
		// The VCC contact id is the row's own id column.
		author.setVccContactId(rs.getLong("id"));
		return author;
	}

	private ODBCAccess getVccAccess()
	{
		ODBCDataSource dataSource = this.vccDataSource;
		if (dataSource == null)
		{
			LogUtil.logError("AuthorManagerEx::getVccAccess ERROR not initialised");
			return null;
		}
		ODBCAccess odbc = new ODBCAccess();
		// A failed connection gives null; on success the caller must call Disconnect.
		if (!odbc.ConnectToDataSource(dataSource))
			return null;
		return odbc;
	}
}
