/*
 * Pairs a cluster name with its words and renders the words as a JSON array of text and weight
 * objects.
 */
package org.renbelio.im;

import java.util.List;

import org.json.JSONArray;

public class ClusterConversation
{
	String cluserName;
	List<ClusterWord> listOfWords;
	
	public JSONArray getCloud()
	{
		// One element per word, in list order, each built by ClusterWord.toJSON.
		JSONArray json = new JSONArray();
		for (ClusterWord w : listOfWords)
		{
			json.put(w.toJSON());
		}
		return json;
	}
	
	public String getCluserName()
	{
		return cluserName;
	}
	public void setCluserName(String cluserName)
	{
		this.cluserName = cluserName;
	}
	public void setListOfWords(List<ClusterWord> listOfWords)
	{
		this.listOfWords = listOfWords;
	}
}
