/*
 * Holds nine float figures for a home page (outreach, assigned and AHT, each in a self, average
 * and top variant) and renders them as one flat org.json object. Each figure starts at zero, so
 * any figure never set is written as 0. The getters and setters read and write the fields
 * directly, with no checks on range or sign.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class HomePageTotals {
    private float selfOutreach = 0;
    private float avgOutreach = 0;
    private float topOutreach = 0;
    private float selfAssigned = 0;
    private float avgAssigned = 0;
    private float topAssigned = 0;
    private float selfAHT = 0;
    private float avgAHT=0;
    private float topAHT=0;

     /**
      * Each field is written under a key equal to its own name. JSONObject rejects NaN or infinite
      * numbers with an exception, and any exception here makes the method return null instead of a
      * partial object. Callers must handle a null result.
      */
     public JSONObject toJSON() {
        try {
            JSONObject object = new JSONObject();
            object.put("selfOutreach", selfOutreach);
            object.put("avgOutreach", avgOutreach);
            object.put("topOutreach", topOutreach);
            object.put("selfAssigned", selfAssigned);
            object.put("avgAssigned", avgAssigned);
            object.put("topAssigned", topAssigned);
            object.put("selfAHT", selfAHT);
            object.put("avgAHT", avgAHT);
            object.put("topAHT", topAHT);
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    public float getSelfOutreach() {
        return selfOutreach;
    }

    public void setSelfOutreach(float selfOutreach) {
        this.selfOutreach = selfOutreach;
    }

    public float getAvgOutreach() {
        return avgOutreach;
    }

    public void setAvgOutreach(float avgOutreach) {
        this.avgOutreach = avgOutreach;
    }

    public float getTopOutreach() {
        return topOutreach;
    }

    public void setTopOutreach(float topOutreach) {
        this.topOutreach = topOutreach;
    }

    public float getSelfAssigned() {
        return selfAssigned;
    }

    public void setSelfAssigned(float selfAssigned) {
        this.selfAssigned = selfAssigned;
    }

    public float getAvgAssigned() {
        return avgAssigned;
    }

    public void setAvgAssigned(float avgAssigned) {
        this.avgAssigned = avgAssigned;
    }

    public float getTopAssigned() {
        return topAssigned;
    }

    public void setTopAssigned(float topAssigned) {
        this.topAssigned = topAssigned;
    }

    public float getSelfAHT() {
        return selfAHT;
    }

    public void setSelfAHT(float selfAHT) {
        this.selfAHT = selfAHT;
    }

    public float getAvgAHT() {
        return avgAHT;
    }

    public void setAvgAHT(float avgAHT) {
        this.avgAHT = avgAHT;
    }

    public float getTopAHT() {
        return topAHT;
    }

    public void setTopAHT(float topAHT) {
        this.topAHT = topAHT;
    }
    
    
}
