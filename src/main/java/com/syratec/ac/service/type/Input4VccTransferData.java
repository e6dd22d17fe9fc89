/*
 * Public-field holder for moving an item between users or groups: tenant, item, media and action
 * types, source user, target user or group, and an InteractionTranfer.
 */
package com.syratec.ac.service.type;

import org.renbelio.im.InteractionTranfer;

public class Input4VccTransferData {
	public String tenantName;
	public Long   tenantId;
	public String itemId;

	public int    mediaType;
	public int    actionType;

	public long fromUser;
	public long toUserId;
	public long toGroupId;

	public InteractionTranfer it;

	@Override
	public String toString() {
		// Leaves out tenantName and it. %s prints a null tenantId as "null".
		return String.format("tenantId[%s] itemId[%s] fromUser[%d] toUserId[%d] toGroupId[%d] mediaType[%d] actionType[%d]",
				tenantId, itemId, fromUser, toUserId, toGroupId, mediaType, actionType);
	}
}
