/*
 * Carries one disposition's statistics for an agent: the agent's own count, the best single-worker
 * count, and an average. The average is derived from the accumulated total and workers when both
 * are positive; otherwise the stored countAverage is used. toJSON reports the derived value.
 */
package org.renbelio.im;

import java.io.Serializable;

import org.json.JSONObject;

public class GamificationDisposition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private int countMe;
	private float countAverage;
	private int countBest;
	private String name;
	private int total;
	private int workers;
	
	public GamificationDisposition(String id, int countMe, float countAverage, int countBest, String name) {
		super();
		this.id = id;
		this.countMe = countMe;
		this.countAverage = countAverage;
		this.countBest = countBest;
		this.name = name;
		total = 0;
		workers = 0;
	}
	
	public String getId() {
		return id;
	}
	public int getCountMe() {
		return countMe;
	}
	public void setCountMe(int countMe) {
		this.countMe = countMe;
	}
	public float getCountAverage() {
		// Example: a total of 10 over 2 workers gives 5.0; with 0 workers, the value from the
		// constructor or setCountAverage is returned.
		if (workers > 0 && total > 0) {
			return (total / (workers * 1.0f));
		} else
			return countAverage;
	}
	public void setCountAverage(float countAverage) {
		this.countAverage = countAverage;
	}
	public int getCountBest() {
		return countBest;
	}
	public void setCountBest(int countBest) {
		// Only raises the stored value, so repeated calls keep the largest count seen.
		if (countBest > this.countBest)
			this.countBest = countBest;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getWorkers() {
		return workers;
	}

	public void setWorkers(int workers) {
		this.workers = workers;
	}

	@Override
	public String toString() {
		// Prints the stored countAverage rather than the derived one, and leaves out total and
		// workers.
		return "GamificationDisposition [id=" + id + ", countMe=" + countMe + ", countAverage=" + countAverage
				+ ", countBest=" + countBest + ", name=" + name + "]";
	}
	
	public JSONObject toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id",id);	
			jsonObj.put("countMe",countMe);	
			jsonObj.put("countAverage",getCountAverage());
			jsonObj.put("countBest",countBest);	
			jsonObj.put("name",name);	
	
		} catch (Exception ex) {
		}
		return jsonObj;
	}
	
}
