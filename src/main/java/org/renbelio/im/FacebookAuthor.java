/*
 * Records a Facebook author's facebookId and name plus a growing list of item strings. Each
 * instance gets its own random UUID as its id when it is created.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class FacebookAuthor {
	
	List<String> mListOfItems;
	String id = UUID.randomUUID().toString();
	String facebookId;
	String name;
	
	public FacebookAuthor(String facebookId , String name){		
		this.facebookId = facebookId;
		this.name = name;
		mListOfItems = new LinkedList<String>();
	}	
	
	public void addItem(String item){
		mListOfItems.add(item);
	}

	public String getId() {
		return id;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public String getName() {
		return name;
	}

}
