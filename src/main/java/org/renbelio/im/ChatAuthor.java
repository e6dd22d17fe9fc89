/*
 * Holds an author's identity and contact fields for a chat and builds one from a JSON object,
 * filling the optional fields with empty strings.
 */
package org.renbelio.im;

import com.syratec.ac.util.JSONUtil;
import com.syratec.ac.util.LogUtil;

import java.util.UUID;

import org.json.JSONObject;

public class ChatAuthor
{
	String tenantId;
	String id;
	String firstname;
	String lastname;
	String name;
	String accountNumber;
	String email;
	String location;
	
	public ChatAuthor(String tenantId, String id, String firstname, String lastname, String name, String accountNumber, String email, String location)
	{
		this.tenantId = tenantId;
		this.id = id;
		this.firstname = firstname;
		this.lastname = lastname;
		this.accountNumber = accountNumber;
		this.name = name;
		this.email = email;
		this.location = location;
	}

	public String getTenantId()
	{
		return tenantId;
	}
	
	public void setTenantId(String tenantId)
	{
		this.tenantId = tenantId;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}	
	
	public String getId()
	{
		return id;
	}
	
	public String getFirstname()
	{
		return firstname;
	}

	public String getLastname()
	{
		return lastname;
	}

	public String getName()
	{
		return name;
	}

	public String getAccountNumber()
	{
		return accountNumber;
	}

	public String getEmail()
	{
		return email;
	}

	public String getLocation()
	{
		return location;
	}

	public static ChatAuthor parseAuthor(String tenantId, JSONObject jauthor)
	{
		if (jauthor == null)
		{
			return null;
		}			
		try
		{
			// The id is a fresh random UUID on every call and is never read from the JSON, so
			// parsing the same author twice gives two different ids.
			String id = UUID.randomUUID().toString();
			String firstname = "Unknown";
			String lastname = "";
			String name = "Unknown";
			String accountNumber = "";
			String email = "";
			String location = "";
			
			// The defaults above are replaced here; name and email use the two-argument getString,
			// while the other fields fall back to "".
			name = JSONUtil.getString(jauthor, "name");
			email = JSONUtil.getString(jauthor, "email"); 
			lastname = JSONUtil.getString(jauthor, "lastName", "");
			firstname = JSONUtil.getString(jauthor, "firstName", "");
			// An empty firstName falls back to name: {"name":"Sam"} gives firstname "Sam" and
			// lastname "".
			if (firstname.length() <= 0)
			{
				firstname = name;
			}
			accountNumber = JSONUtil.getString(jauthor, "accountNumber", "");
			location = JSONUtil.getString(jauthor, "location", "");
			
			return new ChatAuthor(tenantId, id, firstname, lastname, name, accountNumber, email, location);
			
		}
		catch (Exception e)
		{
			// Any exception while reading is logged, and the method returns null.
			LogUtil.logException(e, "ChatAuthor::parseAuthor EXCEPTION");
		}
		return null;
	}
}
