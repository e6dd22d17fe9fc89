package com.syratec.event.channel;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * <p>
 * Describes the channel type for communication.
 * For example VOICE, CHAT, etc..
 * </p>
 *
 * Protobuf enum {@code Channel}
 */
public enum Channel implements ProtocolMessageEnum {
    /**
     * <code>UNSPECIFIED = 0;</code>
     */
    UNSPECIFIED(0, 0),
    /**
     * <code>CHAT = 1;</code>
     */
    CHAT(1, 1),
    /**
     * <code>EMAIL = 2;</code>
     */
    EMAIL(2, 2),
    /**
     * <code>SOCIAL = 3;</code>
     */
    SOCIAL(3, 3),
    /**
     * <code>PREVIEW_CHAT = 4;</code>
     */
    PREVIEW_CHAT(4, 4),
    /**
     * <code>PROACTIVE_CHAT = 5;</code>
     */
    PROACTIVE_CHAT(6, 5),
    /**
     * <code>VIDEO = 6;</code>
     */
    VIDEO(8, 6),
    /**
     * <code>VOICE = 7;</code>
     */
    VOICE(9, 7),
    /**
     * <code>ONLINE_WORK_ITEM = 8;</code>
     */
    ONLINE_WORK_ITEM(10, 8),
    /**
     * <code>OFFLINE_WORK_ITEM = 9;</code>
     */
    OFFLINE_WORK_ITEM(12, 9),
    /**
     * <code>VOICEMAIL = 10;</code>
     */
    VOICEMAIL(14, 10),
    /**
     * <code>CASE = 11;</code>
     */
    CASE(15, 11),
    /**
     * Stands for any wire number with no named constant, so a message holding a newer number can
     * still be read; it has no number and no descriptor index, both set to -1.
     */
    UNRECOGNIZED(-1, -1),
    ;

    /**
     * <code>PREVIEWCHAT = 4;</code>
     */
    public static final Channel PREVIEWCHAT = PREVIEW_CHAT;
    /**
     * <code>PROACTIVECHAT = 5;</code>
     */
    public static final Channel PROACTIVECHAT = PROACTIVE_CHAT;
    /**
     * <code>ONLINEWORKITEM = 8;</code>
     */
    public static final Channel ONLINEWORKITEM = ONLINE_WORK_ITEM;
    /**
     * <code>OFFLINEWORKITEM = 9;</code>
     */
    public static final Channel OFFLINEWORKITEM = OFFLINE_WORK_ITEM;

    /**
     * <code>UNSPECIFIED = 0;</code>
     */
    public static final int UNSPECIFIED_VALUE = 0;
    /**
     * <code>CHAT = 1;</code>
     */
    public static final int CHAT_VALUE = 1;
    /**
     * <code>EMAIL = 2;</code>
     */
    public static final int EMAIL_VALUE = 2;
    /**
     * <code>SOCIAL = 3;</code>
     */
    public static final int SOCIAL_VALUE = 3;
    /**
     * <code>PREVIEW_CHAT = 4;</code>
     */
    public static final int PREVIEW_CHAT_VALUE = 4;
    /**
     * <code>PREVIEWCHAT = 4;</code>
     */
    public static final int PREVIEWCHAT_VALUE = 4;
    /**
     * <code>PROACTIVE_CHAT = 5;</code>
     */
    public static final int PROACTIVE_CHAT_VALUE = 5;
    /**
     * <code>PROACTIVECHAT = 5;</code>
     */
    public static final int PROACTIVECHAT_VALUE = 5;
    /**
     * <code>VIDEO = 6;</code>
     */
    public static final int VIDEO_VALUE = 6;
    /**
     * <code>VOICE = 7;</code>
     */
    public static final int VOICE_VALUE = 7;
    /**
     * <code>ONLINE_WORK_ITEM = 8;</code>
     */
    public static final int ONLINE_WORK_ITEM_VALUE = 8;
    /**
     * <code>ONLINEWORKITEM = 8;</code>
     */
    public static final int ONLINEWORKITEM_VALUE = 8;
    /**
     * <code>OFFLINE_WORK_ITEM = 9;</code>
     */
    public static final int OFFLINE_WORK_ITEM_VALUE = 9;
    /**
     * <code>OFFLINEWORKITEM = 9;</code>
     */
    public static final int OFFLINEWORKITEM_VALUE = 9;
    /**
     * <code>VOICEMAIL = 10;</code>
     */
    public static final int VOICEMAIL_VALUE = 10;
    /**
     * <code>CASE = 11;</code>
     */
    public static final int CASE_VALUE = 11;


    /**
     * Returns the wire number, not the descriptor index: VIDEO gives 6 although its index is 8.
     * UNRECOGNIZED throws rather than return -1, so no invented number is ever written.
     */
    public final int getNumber() {
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static Channel valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Channel forNumber(int value) {
        // Each number maps to the first-declared name, so 4 gives PREVIEW_CHAT and never the
        // PREVIEWCHAT alias, which is the same object anyway.
        switch (value) {
            case 0:
                return UNSPECIFIED;
            case 1:
                return CHAT;
            case 2:
                return EMAIL;
            case 3:
                return SOCIAL;
            case 4:
                return PREVIEW_CHAT;
            case 5:
                return PROACTIVE_CHAT;
            case 6:
                return VIDEO;
            case 7:
                return VOICE;
            case 8:
                return ONLINE_WORK_ITEM;
            case 9:
                return OFFLINE_WORK_ITEM;
            case 10:
                return VOICEMAIL;
            case 11:
                return CASE;
            // Unknown numbers give null, not UNRECOGNIZED; callers must check for null.
            default:
                return null;
        }
    }

    public static Internal.EnumLiteMap<Channel>
    internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * Lets the protobuf runtime resolve wire numbers through forNumber, so unknown numbers again
     * come back as null.
     */
    private static final Internal.EnumLiteMap<Channel>
            internalValueMap =
            new Internal.EnumLiteMap<Channel>() {
                public Channel findValueByNumber(int number) {
                    return Channel.forNumber(number);
                }
            };

    public final Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // Uses the stored index, not ordinal(), because the aliases take their own slots in the
        // descriptor: PROACTIVE_CHAT is the sixth constant but sits at index 6 after PREVIEWCHAT
        // at 5. On UNRECOGNIZED, index -1 makes this lookup fail.
        return getDescriptor().getValues().get(index);
    }

    public final Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static final Descriptors.EnumDescriptor
    getDescriptor() {
        // Channel is the only enum in its file, so it is entry 0.
        return ChannelOuterClass.getDescriptor().getEnumTypes().get(0);
    }

    // Ordered by descriptor index, aliases included
    private static final Channel[] VALUES = {
            UNSPECIFIED, CHAT, EMAIL, SOCIAL, PREVIEW_CHAT, PREVIEWCHAT, PROACTIVE_CHAT,
            PROACTIVECHAT, VIDEO, VOICE, ONLINE_WORK_ITEM, ONLINEWORKITEM, OFFLINE_WORK_ITEM, OFFLINEWORKITEM,
            VOICEMAIL, CASE};

    /**
     * Maps a descriptor back to a constant through VALUES, whose order must match the descriptor
     * so that an alias index resolves to its primary constant: index 5 gives PREVIEW_CHAT.
     */
    public static Channel valueOf(
            Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // Index -1 marks a value with no declared name.
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
    }

    private final int value;
    private final int index;

    /**
     * The index is the position in the descriptor's value list, counting aliases; the value is the
     * wire number. The two differ from PROACTIVE_CHAT onward.
     */
    private Channel(int index, int value) {
        this.index = index;
        this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:com.syratec.event.channel.Channel)
}
