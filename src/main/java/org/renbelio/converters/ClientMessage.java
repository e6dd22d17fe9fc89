/*
 * Wraps one JSON payload for a client; built with no argument, toJSON returns null.
 */
package org.renbelio.converters;

import org.json.JSONObject;

public class ClientMessage {

    private JSONObject result;

    public ClientMessage() {
	result = null;
    }

    public ClientMessage(JSONObject result) {
	this.result = result;
    }

    public JSONObject toJSON() {
	return result;
    }

}
