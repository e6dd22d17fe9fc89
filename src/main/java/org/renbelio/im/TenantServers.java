/*
 * A plain value holder for one tenant's placement: its domain, data center, master server id and a
 * VCC flag. Tenant id, data center and master server have setters. Domain id and the VCC flag are
 * set only through the constructor or by direct access to the fields from the same package.
 */
package org.renbelio.im;

public class TenantServers {
		long tenantId;
		long domainId;
		long dataCenterId;
		int masterServerId;
		boolean isUsingVCC;
		
		public TenantServers(long tenantId, long domainId, long dataCenterId,int masterServerId, boolean isUsingVCC ) {
			this.tenantId = tenantId;
			this.domainId = domainId;
			this.dataCenterId = dataCenterId;
			this.masterServerId = masterServerId;
			this.isUsingVCC = isUsingVCC;
		}
		public void setTenantId(long tenantId) {
			this.tenantId = tenantId;
		}
		public long getTenantId() {
			return tenantId;
		}
		public long getDomainId() {
			return domainId;
		}
		public void setDataCenterId(long dataCenterId) {
			this.dataCenterId = dataCenterId;
		}
		public long getDataCenterId() {
			return dataCenterId;
		}
		public int getMasterServerId() {
			return masterServerId;
		}
		public void setMasterServerId(int masterServerId) {
			this.masterServerId = masterServerId;
		}
		public boolean isUsingVCC() {
			return isUsingVCC;
		}
	}
