/*
 * Public-field record of one item's report values. It holds ids for tenant, user, skill and
 * campaign, timing values, media classification, disposition, addresses, sentiment and external
 * ids, plus int outcome constants.
 */
package com.syratec.ac.service.type;

public class VccReportData {

	/**
	 * The outcome codes form bands: 1 is for an abandoned chat, 11 to 22 for agent actions and 31
	 * to 32 for user actions.
	 */
	public static final int CHAT_ABANDONED =  1;

	public static final int ACCEPTED_BY_AGENT = 11;
	public static final int REJECTED_BY_AGENT = 12;
	public static final int ENGAGED_BY_AGENT  = 21;
	public static final int WITHDRAWN_BY_AGENT = 22;

	public static final int ACCEPTED_BY_USER  = 31;
	public static final int REJECTED_BY_USER  = 32;


	public String tenantName;
	public long   tenantId;

	public String itemId;

	public String toEmail;
	public boolean bNewEmail;

	public long   userId;
	public long   skillId;
	public long   campaignId;
	/**
	 * Unlike the other ids here, parentId is a String.
	 */
	public String  parentId;
	public long   startTime;
	public long   endTime;

	public int    mediaType;
	/**
	 * These two start at -1 rather than Java's default 0.
	 */
	public int    previewEngaged = -1;
	public int    previewOffer = -1;
	public int    submediaType;
	public int    mediaSource;
	public int    mediaVendor = 1;		//default it to 1
	public int    proactiveOfferNum;

	public long   dispositionId;
	public String dispositionName;

	public long   decisionTime;
	public long   handleTime;
	public long   progressTime;
	public long   resolutionTime;
	public long   queueTime;
	public long   fcrTime;

	public String authorId;
	public int    sentiment;

	public String source;

	public long after_work_time;
	public String to_address;
	public String from_address;
	public String customer_name;

	public long    responseTime;
	public long    assignedTime;

	public String external_id;
	public long domain_id;
}
