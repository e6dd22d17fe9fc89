package org.renbelio.im;

/**
 * A Facebook comment id with the id of the post it belongs to.
 */
public class FacebookCommentData {

    private final String id;
    private final String parentId;

    public FacebookCommentData(String id, String parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }
}
