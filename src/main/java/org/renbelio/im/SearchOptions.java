/*
 * Holds seven independent boolean switches, each read and written through its own getter and
 * setter, with no logic linking one switch to another. Every switch starts true except
 * getTelligent, which starts false, so a fresh instance asks for everything but that one.
 */
package org.renbelio.im;

public class SearchOptions {

// holds flags to decide if we need to retrieve social items when searching
     	private boolean SOLRAuthors = true;
	/**
	 * getAuthors and SOLRAuthors are kept apart; setting one leaves the other unchanged.
	 */
	private boolean getAuthors = true;	
	private boolean getRules = true;
	private boolean getNBA = true;
	private boolean getReplies = true;
	/**
	 * The only switch off by default; a caller must call setGetTelligent(true) to turn it on.
	 */
	private boolean getTelligent = false;
	private boolean getClusters = true;

    public boolean isSOLRAuthors() {
        return SOLRAuthors;
    }

    public void setSOLRAuthors(boolean SOLRAuthors) {
        this.SOLRAuthors = SOLRAuthors;
    }

    public boolean isGetRules() {
        return getRules;
    }

    public void setGetRules(boolean getRules) {
        this.getRules = getRules;
    }

    public boolean isGetNBA() {
        return getNBA;
    }

    public void setGetNBA(boolean getNBA) {
        this.getNBA = getNBA;
    }

    public boolean isGetReplies() {
        return getReplies;
    }

    public void setGetReplies(boolean getReplies) {
        this.getReplies = getReplies;
    }

    public boolean isGetTelligent() {
        return getTelligent;
    }

    public void setGetTelligent(boolean getTelligent) {
        this.getTelligent = getTelligent;
    }

    public boolean isGetClusters() {
        return getClusters;
    }

    public void setGetClusters(boolean getClusters) {
        this.getClusters = getClusters;
    }

    public boolean isGetAuthors() {
        return getAuthors;
    }

    public void setGetAuthors(boolean getAuthors) {
        this.getAuthors = getAuthors;
    }
	
}
