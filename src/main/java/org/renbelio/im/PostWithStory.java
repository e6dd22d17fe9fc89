package org.renbelio.im;

import com.restfb.types.Post;

/**
 * A feed post as mapped by restfb, with its story text ("story" in the Graph API fields).
 * The restfb Post type maps every field the feed readers ask for (story, from, message, name,
 * id, picture, type, link, caption, icon, description, created_time, updated_time, place,
 * source and the likes count), so this type adds none of its own.
 */
public class PostWithStory extends Post {

    /**
     * Post is serializable, and a fixed id keeps the serialized form stable while this type adds
     * no fields.
     */
    private static final long serialVersionUID = 1L;
}
