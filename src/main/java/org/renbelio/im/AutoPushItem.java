/*
 * A plain mutable holder for an item's id, title, profile, assigned and reply times and an
 * interval. It has no logic beyond its accessors and a toString that prints every field.
 */
package org.renbelio.im;

public class AutoPushItem {
	
	private String itemId;
	private String title;
	private Long profileId;
	/**
	 * assignedTime and replyTime are boxed, so they can hold null; the interval is a primitive int
	 * and cannot.
	 */
	private Long assignedTime;
	private Long replyTime;
	private int autoPushbackInterval;
	
	public AutoPushItem(String itemId, String title, Long profileId,
			Long assignedTime, Long replyTime, int autoPushbackInterval) {
		super();
		this.itemId = itemId;
		this.title = title;
		this.profileId = profileId;
		this.assignedTime = assignedTime;
		this.replyTime = replyTime;
		this.autoPushbackInterval = autoPushbackInterval;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public Long getAssignedTime() {
		return assignedTime;
	}

	public void setAssignedTime(Long assignedTime) {
		this.assignedTime = assignedTime;
	}

	public Long getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(Long replyTime) {
		this.replyTime = replyTime;
	}

	public int getAutoPushbackInterval() {
		return autoPushbackInterval;
	}

	public void setAutoPushbackInterval(int autoPushbackInterval) {
		this.autoPushbackInterval = autoPushbackInterval;
	}
	
	/**
	 * Prints the fields in declaration order, e.g. AutoPushItem [itemId=a1, title=t, profileId=5,
	 * assignedTime=null, replyTime=null, autoPushbackInterval=0].
	 */
	public String toString() {
		return "AutoPushItem [itemId=" + itemId + ", title=" + title
				+ ", profileId=" + profileId + ", assignedTime="
				+ assignedTime + ", replyTime=" + replyTime
				+ ", autoPushbackInterval=" + autoPushbackInterval + "]";
	}

}
