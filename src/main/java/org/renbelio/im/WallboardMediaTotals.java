/*
 * Counts work items per state for one medium, starting from the values passed in. The add methods
 * change the counts, and toJSON emits all seven counts.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class WallboardMediaTotals {

    private int inProgress;
    private int assigned;
    private int notReviewedSPAM;
    private int notReviewed;
    private int closed;
    private int dropped;
    private int inQueue;
    
    public WallboardMediaTotals(int inProgress, int assigned, int notReviewedSPAM, int notReviewed, int closed, int dropped, int inQueue) {
	this.inQueue = inQueue;
	this.inProgress = inProgress;
	this.assigned 	= assigned;
	this.notReviewedSPAM = notReviewedSPAM;
	this.notReviewed = notReviewed;
	this.closed = closed;
	this.dropped = dropped;
    }
    
    /**
     * inQueue is left out of the test, so a total with only inQueue = 5 and every other count 0
     * still reports empty.
     */
    public boolean isEmpty() {
	if(inProgress == 0 && assigned == 0 && notReviewedSPAM==0 && notReviewed==0 && closed == 0 && dropped==0) {
	    return true;
	}
	return false;
    }
    
    /**
     * Each add method adds the given delta, so a negative value lowers the count; no bounds are
     * checked.
     */
    public void addInQueue(int q) {
	this.inQueue += q;
    }
    
    public void addInProgress(int q) {
	this.inProgress += q;
    }
    
    public void addAssigned(int q) {
	this.assigned += q;
    }
    
    public void addNotReviewedSPAM(int q) {
	this.notReviewedSPAM += q;
    }
    
    public void addNotReviewed(int q) {
	this.notReviewed += q;
    }
    
    public void addClosed(int q) {
	this.closed += q;
    }
    
    public void addDropped(int q) {
	this.dropped += q;
    }
    
    /**
     * Errors from the puts are swallowed, so the returned object may hold only the keys written
     * before the failure.
     */
    public JSONObject toJSON () {
	JSONObject resp = new JSONObject();
	try {

		resp.put("inQueue", inQueue);
		resp.put("inProgress", inProgress);
		resp.put("assigned", assigned);
		resp.put("notReviewedSPAM", notReviewedSPAM);
		resp.put("notReviewed", notReviewed);
		resp.put("closed", closed);
		resp.put("dropped", dropped);

	} catch(Exception ex) {
	}
	return resp;
    }
}
