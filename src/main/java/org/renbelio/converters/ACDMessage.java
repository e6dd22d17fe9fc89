/*
 * Wraps one JSON payload for the ACD; built with no argument, toJSON returns null.
 */
package org.renbelio.converters;

import org.json.JSONObject;

public class ACDMessage {

    private JSONObject result;

    public ACDMessage() {
	result = null;
    }

    public ACDMessage(JSONObject result) {
	this.result = result;
    }

    public JSONObject toJSON() {
	return result;
    }

}
