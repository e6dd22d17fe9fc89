/*
 * Holds one author's point for an influence/relevancy dashboard. The setters clamp both scores
 * into 0..100, and getSortScore weights relevancy twice as much as influence. compareTo orders
 * entries by that weighted score from highest to lowest, and toJSON emits the chart point with
 * relevancy as y and influence as x.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class DashboardInfluenceTRAData implements Comparable<DashboardInfluenceTRAData> {

    int influenceScore;
    int relevancyScore;
    String authorName;
    String authorId;
    int top;
    int score;
    /**
     * Sentiment counts default to zero and are written out unchanged by toJSON.
     */
    int positive = 0;
    int neutral = 0;
    int negative = 0;

    public DashboardInfluenceTRAData() {
        authorName = "";
        influenceScore = 0;
        relevancyScore = 0;
        top = 1;
        score = 100;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public int getPositive() {
        return positive;
    }

    public void setPositive(int positive) {
        this.positive = positive;
    }

    public int getNeutral() {
        return neutral;
    }

    public void setNeutral(int neutral) {
        this.neutral = neutral;
    }

    public int getNegative() {
        return negative;
    }

    public void setNegative(int negative) {
        this.negative = negative;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public int getInfluenceScore() {
        return influenceScore;
    }

    /**
     * Clamps to 0..100: 150 is stored as 100, -5 as 0, and 42 stays 42.
     */
    public void setInfluenceScore(int influenceScore) {
        if (influenceScore >= 100) {
            this.influenceScore = 100;
        } else if (influenceScore <= 0) {
            this.influenceScore = 0;
        } else {
            this.influenceScore = influenceScore;
        }
    }

    public int getRelevancyScore() {
        return relevancyScore;
    }

    /**
     * Scales the input by ten, clamps it, then truncates: 4.57 becomes 45.7 and is stored as 45,
     * 12.3 becomes 123 and is stored as 100, and a negative input is stored as 0. The argument is
     * unboxed, so it must not be null.
     */
    public void setRelevancyScore(Double relevancy) {
        double rv = relevancy * 10.0d;
        if (rv >= 100.0) {
            this.relevancyScore = 100;
        } else if (rv <= 0) {
            this.relevancyScore = 0;
        } else {
            this.relevancyScore = (int)rv;
        }
    }

    /**
     * Because both scores are clamped to 0..100, the result lies in 0..300; relevancy 40 and
     * influence 70 give 150.
     */
    public int getSortScore() {
        return relevancyScore * 2 + influenceScore;
    }

    @Override
    public int compareTo(DashboardInfluenceTRAData t) {
        int tmp = getSortScore() - t.getSortScore();
        if (tmp > 0) {
            return -1;
        } else if (tmp == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DashboardInfluenceTRAData) {
            DashboardInfluenceTRAData t = (DashboardInfluenceTRAData)obj;
            if (getAuthorName().equals(t.getAuthorName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null if building the object throws.
     */
    public JSONObject toJSON() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("y", relevancyScore);
            obj.put("x", influenceScore);
            obj.put("author", authorName);
            obj.put("value", top);
            obj.put("score", top);
            obj.put("positive", positive);
            obj.put("neutral", neutral);
            obj.put("negative", negative);

            return obj;
        } catch (Exception e) {}
        return null;
    }

}
