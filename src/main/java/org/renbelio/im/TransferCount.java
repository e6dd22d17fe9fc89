package org.renbelio.im;

/**
 * Counts one agent's transfers, split by target kind. The fields are plain ints with no
 * synchronization.
 */
public class TransferCount {

	int totalTransfersToAgents = 0; //Total number of times agent transferred a case to a new agent.
	int totaltransfersToGroups = 0;  //Total number of times agent transferred a case to group
	public TransferCount() {
	}
	public int getTotalTransfersToAgents() {
		return totalTransfersToAgents;
	}
	public void setTotalTransfersToAgents(int totalTransfersToAgents) {
		this.totalTransfersToAgents = totalTransfersToAgents;
	}
	public int getTotaltransfersToGroups() {
		return totaltransfersToGroups;
	}
	public void setTotaltransfersToGroups(int totaltransfersToGroups) {
		this.totaltransfersToGroups = totaltransfersToGroups;
	}
	
	public void addTransferToAgent() {
		this.totalTransfersToAgents++;
	}
	public void addTransferToGroup() {
		this.totaltransfersToGroups++;
	}
	/**
	 * The sum of agent and group transfers. Each setter overwrites its count, so the total follows
	 * the latest set or add.
	 */
	public int getTotalTransfers()
	{
		return (this.totalTransfersToAgents + this.totaltransfersToGroups);
	}
	
}
