package com.sococare.authorManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A person who wrote to a tenant, seen as a contact. It carries the SCC author id (the personId of
 * the tenant's items), the id of the VCC contact it maps to (0 when none), the contact fields by
 * VCC field name (first_name, last_name, the tenant's e-mail field and whatever else the contact
 * record holds, "id" included), its social accounts and topics, and, for AuthorManager, what it
 * needs to load the person from Facebook or Twitter.
 */
public class Author
{
	static final String FIELD_FIRST_NAME = "first_name";
	static final String FIELD_LAST_NAME = "last_name";
	/**
	 * Used when no e-mail field name is given: by the short constructor, or when the name is null
	 * or empty.
	 */
	static final String DEFAULT_EMAIL_FIELD = "email";

	private String tenantId;
	private String id;
	private final String domainId;
	/**
	 * 0 means no VCC contact; toContactJSON then uses the SCC author id as the record id.
	 */
	private long vccContactId = 0;

	// VCC field id by field name, and the field that holds the e-mail address
	private final Map<String, String> fieldIds;
	private final String emailFieldName;
	private final String emailFieldId;
	/**
	 * Keeps insertion order, so toContactJSON lists fields in the order they were first set.
	 */
	private final Map<String, String> mapOfFields = new LinkedHashMap<String, String>();

	private String mname;
	private String name;
	private String imageURL;
	private String locationName;
	private String zkHosts;
	private final List<AuthorAccount> accounts = new LinkedList<AuthorAccount>();
	private final JSONArray topics = new JSONArray();

	private boolean loadFacebookAuthor = false;
	private String facebookAccessToken;
	private String facebookUserId;
	private String facebookUserName;

	private boolean loadTwitterAuthor = false;
	private String twitterConsumerKey;
	private String twitterConsumerSecret;
	private String twitterAccessToken;
	private String twitterAccessTokenSecret;
	private String twitterUserName;

	/**
	 * @param domainId VCC domain of the tenant, or the tenant id itself for tenants without one
	 */
	public Author(String tenantId, String id, String domainId)
	{
		// With no field ids, every field in toContactJSON gets no fieldId.
		this(tenantId, id, domainId, null, DEFAULT_EMAIL_FIELD, null);
	}

	/**
	 * @param fieldIds       VCC field id by field name (may be null)
	 * @param emailFieldName name of the field holding the e-mail address; null means "email"
	 * @param emailFieldId   VCC field id of that field (may be null)
	 */
	public Author(String tenantId, String id, String domainId, Map<String, String> fieldIds, String emailFieldName,
			String emailFieldId)
	{
		this.tenantId = tenantId;
		this.id = id;
		this.domainId = domainId;
		// Null becomes an empty map so lookups need no null check. A given map is kept, not
		// copied, so later changes to it show here.
		this.fieldIds = fieldIds == null ? Collections.<String, String>emptyMap() : fieldIds;
		// Empty counts as unset, so the e-mail is always stored under a non-empty field name.
		this.emailFieldName = (emailFieldName == null || emailFieldName.isEmpty()) ? DEFAULT_EMAIL_FIELD : emailFieldName;
		this.emailFieldId = emailFieldId;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	String getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(String tenantId)
	{
		this.tenantId = tenantId;
	}

	public void setTenantId(Long tenantId)
	{
		// Stored as text; a null id stays null rather than becoming "null".
		this.tenantId = tenantId == null ? null : tenantId.toString();
	}

	String getDomainId()
	{
		return domainId;
	}

	public long getVccContactId()
	{
		return vccContactId;
	}

	public void setVccContactId(long vccContactId)
	{
		this.vccContactId = vccContactId;
	}

	/**
	 * Sets one contact field by its VCC field name, as read from a contact record.
	 */
	public void putField(String fieldName, String value)
	{
		mapOfFields.put(fieldName, value);
	}

	/**
	 * @return the contact fields by VCC field name (read only)
	 */
	public Map<String, String> getMapOfFields()
	{
		// A read-only view, not a copy, so later putField calls show through it.
		return Collections.unmodifiableMap(mapOfFields);
	}

	public String getFname()
	{
		return mapOfFields.get(FIELD_FIRST_NAME);
	}

	public void setFname(String fname)
	{
		mapOfFields.put(FIELD_FIRST_NAME, fname);
	}

	public String getLname()
	{
		return mapOfFields.get(FIELD_LAST_NAME);
	}

	public void setLname(String lname)
	{
		mapOfFields.put(FIELD_LAST_NAME, lname);
	}

	public String getEmail()
	{
		// Read from the configured e-mail field, so putField with that name changes it too.
		return mapOfFields.get(emailFieldName);
	}

	public void setEmail(String email)
	{
		mapOfFields.put(emailFieldName, email);
	}

	public void setMname(String mname)
	{
		this.mname = mname;
	}

	/**
	 * @return the display name; when none was set, first and last name joined by a space
	 */
	String getName()
	{
		// An empty name counts as unset. Example: first name "Ann" and no last name give "Ann"
		// after the trailing space is trimmed; with neither set the result is "".
		if (name != null && !name.isEmpty())
			return name;
		String first = getFname() == null ? "" : getFname();
		String last = getLname() == null ? "" : getLname();
		return (first + " " + last).trim();
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}

	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}

	/**
	 * ZooKeeper hosts of the tenant's contacts SOLR cloud.
	 */
	public void setZkHosts(String zkHosts)
	{
		this.zkHosts = zkHosts;
	}

	String getZkHosts()
	{
		return zkHosts;
	}

	public void AddTopic(JSONObject topic)
	{
		// Appended as given; a topic added twice appears twice.
		topics.put(topic);
	}

	void addAccount(AuthorAccount account)
	{
		accounts.add(account);
	}

	void clearAccounts()
	{
		accounts.clear();
	}

	boolean isLoadFacebookAuthor()
	{
		return loadFacebookAuthor;
	}

	public void setLoadFacebookAuthor(boolean loadFacebookAuthor)
	{
		this.loadFacebookAuthor = loadFacebookAuthor;
	}

	String getFacebookAccessToken()
	{
		return facebookAccessToken;
	}

	public void setFacebookAccessToken(String facebookAccessToken)
	{
		this.facebookAccessToken = facebookAccessToken;
	}

	String getFacebookUserId()
	{
		return facebookUserId;
	}

	public void setFacebookUserId(String facebookUserId)
	{
		this.facebookUserId = facebookUserId;
	}

	String getFacebookUserName()
	{
		return facebookUserName;
	}

	public void setFacebookUserName(String facebookUserName)
	{
		this.facebookUserName = facebookUserName;
	}

	boolean isLoadTwitterAuthor()
	{
		return loadTwitterAuthor;
	}

	public void setLoadTwitterAuthor(boolean loadTwitterAuthor)
	{
		this.loadTwitterAuthor = loadTwitterAuthor;
	}

	String getTwitterConsumerKey()
	{
		return twitterConsumerKey;
	}

	public void setTwitterConsumerKey(String twitterConsumerKey)
	{
		this.twitterConsumerKey = twitterConsumerKey;
	}

	String getTwitterConsumerSecret()
	{
		return twitterConsumerSecret;
	}

	public void setTwitterConsumerSecret(String twitterConsumerSecret)
	{
		this.twitterConsumerSecret = twitterConsumerSecret;
	}

	String getTwitterAccessToken()
	{
		return twitterAccessToken;
	}

	public void setTwitterAccessToken(String twitterAccessToken)
	{
		this.twitterAccessToken = twitterAccessToken;
	}

	String getTwitterAccessTokenSecret()
	{
		return twitterAccessTokenSecret;
	}

	public void setTwitterAccessTokenSecret(String twitterAccessTokenSecret)
	{
		this.twitterAccessTokenSecret = twitterAccessTokenSecret;
	}

	String getTwitterUserName()
	{
		return twitterUserName;
	}

	public void setTwitterUserName(String twitterUserName)
	{
		this.twitterUserName = twitterUserName;
	}

	/**
	 * The author as shown with an interaction.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		// JSONObject.put drops a key whose value is null, so unset fields are absent rather than
		// null.
		json.put("id", id);
		json.put("tenantId", tenantId);
		json.put("vccContactId", vccContactId);
		json.put("firstName", getFname());
		json.put("middleName", mname);
		json.put("lastName", getLname());
		json.put("name", getName());
		json.put("email", getEmail());
		json.put("imageURL", imageURL);
		json.put("location", locationName);
		JSONArray jsonAccounts = new JSONArray();
		for (AuthorAccount account : accounts)
			jsonAccounts.put(account.toJSON());
		json.put("accounts", jsonAccounts);
		json.put("topics", topics);
		return json;
	}

	/**
	 * The contact record: its id (the VCC contact id when there is one), its domain and every
	 * field with its VCC field id when known.
	 */
	public JSONObject toContactJSON()
	{
		JSONObject json = new JSONObject();
		// Example: vccContactId 42 gives id "42"; 0 gives the SCC author id.
		json.put("id", vccContactId > 0 ? String.valueOf(vccContactId) : id);
		json.put("domainId", domainId);
		JSONArray fields = new JSONArray();
		for (Map.Entry<String, String> field : mapOfFields.entrySet())
		{
			JSONObject jsonField = new JSONObject();
			jsonField.put("name", field.getKey());
			// The id from the map is used first; the separate e-mail field id applies only when
			// the map has none for that field.
			String fieldId = fieldIds.get(field.getKey());
			if (fieldId == null && field.getKey().equals(emailFieldName))
				fieldId = emailFieldId;
			// A null fieldId drops the key, so that field carries only its name and value.
			jsonField.put("fieldId", fieldId);
			jsonField.put("value", field.getValue());
			fields.put(jsonField);
		}
		json.put("fields", fields);
		return json;
	}
}
