/*
 * Public-field holder of tenant, item id, target email and the bNewEmail flag.
 */
package com.syratec.ac.service.type;

public class Input4VccReportData {

	public String tenantName;
	public Long   tenantId;
	public String itemId;

	public String toEmail;

	public boolean bNewEmail;
}
