/*
 * Carries the settings of one dashboard template: its id, display name, script file, image and the
 * screen positions it needs. It also holds integer switches for the filters that apply and a
 * reload mode. Values arrive through setters and are read back one at a time or all together
 * through toJSON. None of the setters checks the value it is given.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class DashBoardTemplate
{

	/**
	 * Boxed, so it may be null; org.json's put removes a key whose value is null, so an unset id
	 * is left out of toJSON output.
	 */
	private Long id;
	/**
	 * Published by toJSON under the key "positionsNeeded", not under its own name.
	 */
	private int  screenPositions;
	private String jsFileName;
	private String displayName;
	
	private String urlImage;
	
	/**
	 * Every filter switch stays 0 until it is set.
	 */
	private int filterReportDateRangeStart = 0;
	private int filterReportDateRangeEnd = 0;
	private int filterDataIntervals = 0;
	private int filterGroupId = 0;
	private int filterProfileId = 0;
	private int filterClusterId = 0;
	private int filterDispositionId = 0;
	private int filterInfluenceScore = 0;
	
	private int filterSPAM = 0;
	private int filterSentiment = 0;
	
	/**
	 * The only setting with a non-zero default.
	 */
	private int reloadMode = 1;
	private int filterAttributes = 0;
	
	private int filterMedia = 0;


	
	public JSONObject toJSON()
	{
		try
		{
			JSONObject rObj = new JSONObject();
			
			
			rObj.put("id", id );
			// The JSON name differs from the field name, so clients read positionsNeeded.
			rObj.put("positionsNeeded", screenPositions );
			// Null strings are dropped from the object in the same way, not written as JSON null.
			rObj.put("jsFileName", jsFileName );
			rObj.put("urlImage", urlImage );
			rObj.put("displayName", displayName );
			rObj.put("reloadMode", reloadMode );

			rObj.put("filterReportDateRangeStart", filterReportDateRangeStart );
			rObj.put("filterReportDateRangeEnd", filterReportDateRangeEnd );
			rObj.put("filterDataIntervals", filterDataIntervals );
			rObj.put("filterGroupId", filterGroupId );
			rObj.put("filterProfileId", filterProfileId );
			rObj.put("filterClusterId", filterClusterId );
			rObj.put("filterDispositionId", filterDispositionId );
			rObj.put("filterInfluenceScore", filterInfluenceScore );
			rObj.put("filterSPAM", filterSPAM );
			rObj.put("filterSentiment", filterSentiment );
			rObj.put("filterAttributes", filterAttributes );
			rObj.put("filterMedia", filterMedia );


			return rObj;
		}
		catch (Exception e)
		{
			// A failure while building yields null, so callers must check the result before use.
			return null;
		}
	}

	public int getFilterAttributes()
	{
		return filterAttributes;
	}

	/**
	 * No range check; any int passes straight through to toJSON as filterAttributes.
	 */
	public void setFilterAttributes(int filterAttributes)
	{
		this.filterAttributes = filterAttributes;
	}

	public int getReloadMode()
	{
		return reloadMode;
	}

	public void setReloadMode(int reloadMode)
	{
		this.reloadMode = reloadMode;
	}

	
	/**
	 * Returns null when no id was set.
	 */
	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}

	
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	public int getFilterReportDateRangeStart() {
		return filterReportDateRangeStart;
	}

	public void setFilterReportDateRangeStart(int filterReportDateRangeStart) {
		this.filterReportDateRangeStart = filterReportDateRangeStart;
	}

	public int getFilterReportDateRangeEnd() {
		return filterReportDateRangeEnd;
	}

	public void setFilterReportDateRangeEnd(int filterReportDateRangeEnd) {
		this.filterReportDateRangeEnd = filterReportDateRangeEnd;
	}

	public int getFilterDataIntervals() {
		return filterDataIntervals;
	}

	public void setFilterDataIntervals(int filterDataIntervals) {
		this.filterDataIntervals = filterDataIntervals;
	}

	public int getFilterGroupId() {
		return filterGroupId;
	}

	public void setFilterGroupId(int filterGroupId) {
		this.filterGroupId = filterGroupId;
	}

	public int getFilterProfileId() {
		return filterProfileId;
	}

	public void setFilterProfileId(int filterProfileId) {
		this.filterProfileId = filterProfileId;
	}

	public int getFilterClusterId() {
		return filterClusterId;
	}

	public void setFilterClusterId(int filterClusterId) {
		this.filterClusterId = filterClusterId;
	}

	public int getFilterDispositionId() {
		return filterDispositionId;
	}

	public void setFilterDispositionId(int filterDispositionId) {
		this.filterDispositionId = filterDispositionId;
	}

	public int getFilterInfluenceScore() {
		return filterInfluenceScore;
	}

	public void setFilterInfluenceScore(int filterInfluenceScore) {
		this.filterInfluenceScore = filterInfluenceScore;
	}

	public int getFilterSPAM() {
		return filterSPAM;
	}

	public void setFilterSPAM(int filterSPAM) {
		this.filterSPAM = filterSPAM;
	}

	public int getFilterSentiment() {
		return filterSentiment;
	}

	public void setFilterSentiment(int filterSentiment) {
		this.filterSentiment = filterSentiment;
	}

	/**
	 * The same value that toJSON writes as positionsNeeded.
	 */
	public int getScreenPositions() {
		return screenPositions;
	}

	public void setScreenPositions(int screenPositions) {
		this.screenPositions = screenPositions;
	}

	public String getJsFileName() {
		return jsFileName;
	}

	public void setJsFileName(String jsFileName) {
		this.jsFileName = jsFileName;
	}

	public int getFilterMedia() {
		return filterMedia;
	}

	public void setFilterMedia(int filterMedia) {
		this.filterMedia = filterMedia;
	}
	
	
	
	
}
