/*
 * Holds one operation against a remote incident service: the target ids, endpoint, credentials and
 * a type code, filled by setters and then run by process. process builds a client from the
 * endpoint and credentials, then either updates the incident or sends it back to the queue,
 * depending on type. Any other type value, including the default 0, builds the client but performs
 * no operation. Every exception is logged, not thrown, so a caller cannot tell success from
 * failure.
 */
package org.renbelio.im;

import com.syratec.ac.util.LogUtil;
import com.rightnow.update.RightNow;

public class RightnowOperationRequest {
	
	  private String socialItemId;
	  private Long rightNowId;
	  private String rnEndPoint;
	  private String rnPassword;
	  private String rnUsername;
	  
	  public static int TYPE_UPDATE_INCIDENT = 1;
	  public static int TYPE_SEND_INCIDENT_BACK_TO_QUEUE = 2;
	  private int type = 0;
	  
	  public int getType() 
	  {
		  return type;
	  }

	  public void setType(int type) 
	  {
		  this.type = type;
	  }

	  public String getRnEndPoint() {
		return rnEndPoint;
	  }
	
	  public void setRnEndPoint(String rnEndPoint) {
		this.rnEndPoint = rnEndPoint;
	  }
	
	  public String getRnUsername() {
		return rnUsername;
	  }
	
	  public void setRnUsername(String rnUsername) {
		this.rnUsername = rnUsername;
	  }
	
	  public String getRnPassword() {
		return rnPassword;
	  }
	
	  public void setRnPassword(String rnPassword) {
		this.rnPassword = rnPassword;
	  }
	
	  public Long getRightNowId() {
		return rightNowId;
	  }
	
	  public void setRightNowId(Long rightNowId) {
		this.rightNowId = rightNowId;
	  }
	
	  public String getSocialItemId() {
		return socialItemId;
	  }
	
	  public void setSocialItemId(String socialItemId) {
		this.socialItemId = socialItemId;
	  }
	  
	  public void process()
	  {
		  try 
		  {
			  LogUtil.logDebug(String.format("RightnowOperationRequest::process type[%s] rightNowId[%s] socialItemId[%s]", type, rightNowId, socialItemId));
			  RightNow rightNow = new RightNow(rnEndPoint, rnUsername, rnPassword);
			  if (type == TYPE_UPDATE_INCIDENT) 
			  {
				  // socialItemId must be a decimal long string. Otherwise parseLong throws
				  // NumberFormatException, which the catch below logs.
				  rightNow.updateIncident(rightNowId, Long.parseLong(socialItemId), "");
			  } 
			  else if (type == TYPE_SEND_INCIDENT_BACK_TO_QUEUE) 
			  {
				  rightNow.setIncidentBackToQueue(Long.parseLong(socialItemId));
			  }
			  // This is logged after either branch and also when neither runs, so it does not show
			  // that an update was made.
			  LogUtil.logDebug("RightnowOperationRequest::process updateIncident completed");
		  } catch (Exception ex) {
			  LogUtil.logException(ex, "EXCEPTION:: RightnowOperationRequest");
		  }
	  }
}
