/*
 * Holds one item's fields as a mutable bean and turns them into a JSON object keyed by the field
 * names. Callers fill it through the setters and read it back through the getters or toJSON. No
 * field is checked or derived.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class Item
{
    
    private String id;
    private int type;
    private String fromId;
    private int score;
    private long startTime;
    private String workedById;
    private String dispositionId;
    private String issueBinId;
    /**
     * Given an explicit starting value of 0, so the JSON carries 0 when the setter is never
     * called.
     */
    private long wasResponded = 0;
    private String requestData;
    
    
    /**
     * Builds a new JSONObject on each call, so later setter calls do not change an object already
     * returned. With org.json, putting a null value removes the key. Unset id, fromId, workedById,
     * dispositionId, issueBinId or requestData are therefore left out, while the numeric fields
     * are always present.
     */
    public JSONObject toJSON()
    {
        JSONObject lvJSON;
        try
        {
            lvJSON = new JSONObject();
            lvJSON.put("id", id);
            lvJSON.put("type", type);
            lvJSON.put("fromId", fromId);
            lvJSON.put("score", score);
            lvJSON.put("startTime", startTime);
            lvJSON.put("workedById", workedById);
            lvJSON.put("dispositionId", dispositionId);
            lvJSON.put("issueBinId", issueBinId);
            lvJSON.put("wasResponded", wasResponded);
            lvJSON.put("requestData", requestData);
            return lvJSON;
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    public String getId() 
    {
        return id;
    }
    public void setId(String id) 
    {
        this.id = id;
    }
    public int getType() 
    {
        return type;
    }
    public void setType(int type) 
    {
        this.type = type;
    }
    public String getFromId() 
    {
        return fromId;
    }
    public void setFromId(String fromId) 
    {
        this.fromId = fromId;
    }
    public int getScore() 
    {
        return score;
    }
    public void setScore(int score) 
    {
        this.score = score;
    }
    public long getStartTime() 
    {
        return startTime;
    }
    public void setStartTime(long startTime) 
    {
        this.startTime = startTime;
    }
    public String getWorkedById() 
    {
        return workedById;
    }
    public void setWorkedById(String workedById) 
    {
        this.workedById = workedById;
    }
    public String getDispositionId() 
    {
        return dispositionId;
    }
    public void setDispositionId(String dispositionId) 
    {
        this.dispositionId = dispositionId;
    }
    public String getIssueBinId() 
    {
        return issueBinId;
    }
    public void setIssueBinId(String issueBinId) 
    {
        this.issueBinId = issueBinId;
    }
    public long getWasResponded() 
    {
        return wasResponded;
    }
    public void setWasResponded(long wasResponded) 
    {
        this.wasResponded = wasResponded;
    }

	public String getRequestData() 
	{
		return requestData;
	}

	public void setRequestData(String requestData) 
	{
		this.requestData = requestData;
	}
}
