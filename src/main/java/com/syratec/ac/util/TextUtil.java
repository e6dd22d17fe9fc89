/*
 * Text helpers: reading a stream into a String, counting occurrences, and replacing bracketed
 * SIGHTCALL markers in a message with readable phrases. filterOutSightcallMessages relies on
 * numSubstrings to find markers and on translateSightcall to choose each phrase.
 */
package com.syratec.ac.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class TextUtil {
	
	/**
	 * A null or blank encoding falls back to UTF-8. IOUtils.toString does not close the stream, so
	 * the caller still owns it.
	 */
	public String inputStreamToString(FileInputStream inputStream, String encoding) throws IOException {
		if(encoding ==  null || encoding.trim().isEmpty()) {
			return IOUtils.toString(inputStream, "UTF-8");
		} else {
			return IOUtils.toString(inputStream, encoding);
		}
		
	}
	
	/**
	 * searchString is compiled as a regular expression, so special characters must be escaped.
	 * Matches are non-overlapping: "aa" in "aaaa" counts 2.
	 */
	public int numSubstrings(String text, String searchString) {
		Pattern pattern = Pattern.compile(searchString);
		Matcher matcher = pattern.matcher(text);
		int count = 0;
		
		while (matcher.find()) {
			count++;
		}
		
		return count;
	}
	
	/**
	 * Here searchString is the text and subString is what is counted. It counts non-overlapping
	 * plain-text occurrences from the length lost on removal: "abcabc" with "bc" gives (6 - 2) / 2
	 * = 2. subString must be non-empty, or the division by zero throws ArithmeticException.
	 */
	public int countSubstrings(String searchString, String subString) {
		int searchStringLegth = searchString.length();
		int replaceStringLength = searchString.replace(subString, "").length();
		return (searchStringLegth - replaceStringLength) / subString.length();
	}
	
	public String filterOutSightcallMessages(String msgBody) throws RuntimeException {
		// The markers are escaped because numSubstrings and split treat them as regular
		// expressions. Matching is case-sensitive.
		String beginIdentifier = "\\[\\[\\[SIGHTCALL"; //"[[[SIGHTCALL";
		String endIdentifier = "\\]\\]\\]"; //"]]]";
		// Filter out all of the sightcall tags
            
		while(numSubstrings(msgBody, beginIdentifier)>0) {
			LogUtil.logInfo("TextUtil::filterOutSightcallMessages() WE ENTERED THE CLEANING LOOP");

			// Each pass splits once at the first begin marker and once at the next "]]]". The text
			// between is replaced. For "Hi [[[SIGHTCALL session REQUEST]]] bye" this gives "Hi ",
			// then " session REQUEST" replaced by the request phrase, then " bye". The loop ends
			// because no phrase contains a begin marker. Each begin marker needs a later "]]]", or
			// endSegments[1] throws ArrayIndexOutOfBoundsException.
			String [] startSegments = msgBody.split(beginIdentifier, 2);
			String [] endSegments = startSegments[1].split(endIdentifier, 2);
			msgBody = startSegments[0] + translateSightcall(endSegments[0]) + endSegments[1];
		} //while we find the begin identifier
		return msgBody;
	}
	
	private String translateSightcall(String sightmsg) {
		
		String result;
		// Upper-casing makes the keyword checks case-insensitive.
		sightmsg = sightmsg.toUpperCase();
		
		// Order decides the result. "SESSION" is tested first, so "SESSION CANCELLATION" gives
		// "session canceled". Outside that branch, "CANCELLATION" is checked before the fallback's
		// "CANCEL" test. Text that matches no keyword gives the "link sent" phrase.
		if(sightmsg.contains("SESSION")) {
			
			if(sightmsg.contains("REQUEST")) {
				result = "  Video and/or Audio session request received  ";
			} else if(sightmsg.contains("REJECT")) {
				result = "  Video and/or Audio session rejected  ";
			} else if(sightmsg.contains("CANCEL")) {
				result = "  Video and/or Audio session canceled  ";
			} else if(sightmsg.contains("ACCEPT")){
				result = "  Video and/or Audio session accepted  ";
			} else {
				result = "  Video and/or Audio session link sent  ";
			}
		} else if(sightmsg.contains("ESCALATION")) {
			result = "  Video and/or Audio escalation sent  ";
		} else if(sightmsg.contains("CANCELLATION")) {
			result = "  Video and/or Audio cancellation sent  ";
		} else if(sightmsg.contains("ACTIVATE")) {
			result = "  Video and/or Audio activated  ";
		} else if(sightmsg.contains("TERMINATE")) {
			result = "  Video and/or Audio terminated  ";
		} else {
			if(sightmsg.contains("REJECT")) {
				result = "  Video and/or Audio session rejected  ";
			} else if(sightmsg.contains("CANCEL")) {
				result = "  Video and/or Audio session canceled  ";
			} else {
				result = "  Video and/or Audio session link sent  ";
			}
		}
		return result;
	}
}
