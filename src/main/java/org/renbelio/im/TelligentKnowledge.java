/*
 * Holds one knowledge item and turns its raw source text into one of the AuthorAccount Telligent
 * account constants, which toJSON emits together with the title and link.
 */
package org.renbelio.im;

import com.sococare.authorManager.AuthorAccount;

import org.json.JSONObject;

public class TelligentKnowledge {
   private String itemId,title,linkURL,source;
   	
	public TelligentKnowledge(String itemId, String title, String linkURL, String source) {
		this.itemId = itemId;
		this.title = title;
		this.linkURL = linkURL;
		// With a null source argument, setSource returns at once and the field stays null.
		this.source =  null;
		setSource(source);
	}
   	
   /**
    * The item id is not emitted. If building the object throws, null is returned instead.
    */
   public JSONObject toJSON() {
		  try {
		     final JSONObject jsonData = new JSONObject();
		     jsonData.put("title", title);
		     jsonData.put("linkURL", linkURL);
		     jsonData.put("source", source);
		     return jsonData;
		  }
		  catch (final Exception e) {
		  }
		  return null;
	  }
   
   public void setSource(String s) {
	  if (s == null) return;
	  // The order of the checks settles overlaps: text containing both forum and comment maps to
	  // the blog account, and any non-null text that matches nothing maps to the status account.
	  if (s.contains("blog") || s.contains("comment"))
	    source =  AuthorAccount.ACCOUNT_TELLIGENT_BLOG;
	  else if (s.contains("forum"))
		source =  AuthorAccount.ACCOUNT_TELLIGENT_FORUM;  
	  else if (s.contains("wiki"))
		source =  AuthorAccount.ACCOUNT_TELLIGENT_WIKI;  
	  else 
		source =  AuthorAccount.ACCOUNT_TELLIGENT_STATUS;  
   }
   

   public String getItemId() {
		return itemId;
	}
   
   public String getTitle() {
		return title;
	}
   
   public String getLinkURL() {
		return linkURL;
	}
}
