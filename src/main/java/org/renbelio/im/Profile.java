/*
 * Holds one profile's identity, display settings, chat messages and attributes, and turns them
 * into a JSONObject through toJSON.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile {
    private Long id;
    private String name;
    private String customSource;
    private String customIcon;
    /**
     * Null until set, so the assists key is left out of toJSON output by default.
     */
    private List<Long> listOfAssitance = null;
    private List<Attribute> listOfAttributes = new LinkedList<Attribute>();
    private String avatarURL;

    private String chatWelcomeMessage = null;   
    private String chatTerminateMessage = null;

    /**
     * Null attributes are ignored, so toJSON never iterates over a null element.
     */
    public void addAttribute(Attribute attr) {
      if(attr == null) return;
      listOfAttributes.add(attr);
    }

    public String getChatWelcomeMessage() { return this.chatWelcomeMessage; }

    public void setChatWelcomeMessage(String chatWelcomeMessage) {
      this.chatWelcomeMessage = chatWelcomeMessage;
    }

    public String getChatTerminateMessage() { return this.chatTerminateMessage; }

    public void setChatTerminateMessage(String chatTerminateMessage) {
        this.chatTerminateMessage = chatTerminateMessage;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * customSource and customIcon have no getters and are read only by toJSON.
     */
    public void setCustomSource(String customSource) { this.customSource = customSource; }

    public void setCustomIcon(String customIcon) { this.customIcon = customIcon; }

    public List<Long> getListOfAssitance() { return listOfAssitance; }
    public void setListOfAssitance(List<Long> assistanceList) { listOfAssitance = assistanceList; }

    public String getAvatarURL() { return avatarURL; }
    public void setAvatarURL(String aURL) { this.avatarURL = aURL; }

    /**
     * With org.json, putting a null value removes the key, so unset fields are omitted, not
     * written as null. Any exception returns null, not a partial object.
     */
    public JSONObject toJSON() {
      JSONObject obj;
      try{
        obj = new JSONObject();
        obj.put("id", this.id);
        obj.put("name", this.name);
        obj.put("assists", this.listOfAssitance);
        obj.put("customSource", this.customSource);
        obj.put("customIcon", this.customIcon);
        obj.put("avatarURL", this.avatarURL);
        obj.put("chatWelcomeMessage", this.chatWelcomeMessage);
        obj.put("chatTerminateMessage", this.chatTerminateMessage);

          JSONArray attrs = new JSONArray();
          for(Attribute attr : this.listOfAttributes) {
            attrs.put(attr.toJSON());
          }
          obj.put("attributes", attrs);
      } catch(Exception e) {
        return null;
      }
      return obj;
   }
}
