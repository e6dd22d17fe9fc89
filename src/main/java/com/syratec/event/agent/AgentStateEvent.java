package com.syratec.event.agent;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * Protobuf type {@code com.syratec.event.agent.AgentStateEvent}
 */
public final class AgentStateEvent extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:com.syratec.event.agent.AgentStateEvent)
    AgentStateEventOrBuilder {
  private static final long serialVersionUID = 0L;
  private int bitField0_;
  // Use AgentStateEvent.newBuilder() to construct.
  private AgentStateEvent(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Repeated fields start as the shared immutable empty list. A private list is only allocated
   * when an element arrives.
   */
  private AgentStateEvent() {
    eventType_ = 0;
    agentId_ = 0L;
    agentState_ = 0;
    readyChannels_ = java.util.Collections.emptyList();
    skillAvailability_ = java.util.Collections.emptyList();
    interactionId_ = "";
    reasonCode_ = 0L;
    reasonSince_ = 0L;
    channel_ = 0;
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Parses one message from the stream. Fields may arrive in any order. A field that repeats
   * overwrites scalars and appends to lists.
   */
  private AgentStateEvent(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // Tag 0 means the input is exhausted, or a zero tag was read; either way parsing ends.
          case 0:
            done = true;
            break;
          // The default branch sits above the numbered cases, but a switch still matches exact
          // cases first. Unknown tags are kept in unknownFields, so they survive a later writeTo.
          // A false return means an end-group tag was read, which stops the loop.
          default: {
            if (!parseUnknownFieldProto3(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Enum numbers are stored raw, without validation. Values this build does not know are
          // kept on the wire, and the typed getters report them as UNRECOGNIZED.
          case 8: {
            int rawValue = input.readEnum();

            eventType_ = rawValue;
            break;
          }
          case 16: {

            agentId_ = input.readInt64();
            break;
          }
          case 24: {
            int rawValue = input.readEnum();

            agentState_ = rawValue;
            break;
          }
          case 32: {
            int rawValue = input.readEnum();
            // Bit 0x08 marks that readyChannels_ holds a list owned by this parse. The first
            // element swaps the shared empty list for a fresh ArrayList, so the shared empty list
            // is never modified.
            if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
              readyChannels_ = new java.util.ArrayList<Integer>();
              mutable_bitField0_ |= 0x00000008;
            }
            readyChannels_.add(rawValue);
            break;
          }
          // Tag 34 is field 4 with wire type 2, the packed form: (4 << 3) | 2 = 34. Both the
          // packed and unpacked forms add to the same list, so a stream that mixes them keeps
          // every element in arrival order.
          case 34: {
            int length = input.readRawVarint32();
            // pushLimit keeps readEnum from reading past this packed run. popLimit must restore
            // the previous limit, or the rest of the message would be cut off.
            int oldLimit = input.pushLimit(length);
            while(input.getBytesUntilLimit() > 0) {
              int rawValue = input.readEnum();
              if (!((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
                readyChannels_ = new java.util.ArrayList<Integer>();
                mutable_bitField0_ |= 0x00000008;
              }
              readyChannels_.add(rawValue);
            }
            input.popLimit(oldLimit);
            break;
          }
          case 40: {
            if (!((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
              skillAvailability_ = new java.util.ArrayList<Long>();
              mutable_bitField0_ |= 0x00000010;
            }
            skillAvailability_.add(input.readInt64());
            break;
          }
          // Tag 42 is field 5 packed: (5 << 3) | 2 = 42. Tag 40 is the same field unpacked, with
          // one varint per tag.
          case 42: {
            int length = input.readRawVarint32();
            int limit = input.pushLimit(length);
            // The list is only allocated when the packed run has at least one byte. For a
            // zero-length run the list stays empty and bit 0x10 stays clear.
            if (!((mutable_bitField0_ & 0x00000010) == 0x00000010) && input.getBytesUntilLimit() > 0) {
              skillAvailability_ = new java.util.ArrayList<Long>();
              mutable_bitField0_ |= 0x00000010;
            }
            while (input.getBytesUntilLimit() > 0) {
              skillAvailability_.add(input.readInt64());
            }
            input.popLimit(limit);
            break;
          }
          case 50: {
            // readStringRequireUtf8 rejects invalid UTF-8 here, at parse time, instead of on the
            // first getInteractionId call.
            String s = input.readStringRequireUtf8();

            interactionId_ = s;
            break;
          }
          case 56: {

            reasonCode_ = input.readInt64();
            break;
          }
          case 64: {

            reasonSince_ = input.readInt64();
            break;
          }
          case 72: {
            int rawValue = input.readEnum();

            channel_ = rawValue;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so callers such as
      // Builder.mergeFrom can still merge the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      if (((mutable_bitField0_ & 0x00000008) == 0x00000008)) {
        readyChannels_ = java.util.Collections.unmodifiableList(readyChannels_);
      }
      if (((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
        skillAvailability_ = java.util.Collections.unmodifiableList(skillAvailability_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return AgentStateEventOuterClass.internal_static_com_syratec_event_agent_AgentStateEvent_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return AgentStateEventOuterClass.internal_static_com_syratec_event_agent_AgentStateEvent_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            AgentStateEvent.class, AgentStateEvent.Builder.class);
  }

  public static final int EVENTTYPE_FIELD_NUMBER = 1;
  private int eventType_;
  /**
   * <code>.com.syratec.event.agent.AgentEventType eventType = 1;</code>
   * @return The enum numeric value on the wire for eventType.
   */
  @Override public int getEventTypeValue() {
    return eventType_;
  }
  /**
   * <code>.com.syratec.event.agent.AgentEventType eventType = 1;</code>
   * @return The eventType.
   */
  @Override public AgentEventType getEventType() {
    @SuppressWarnings("deprecation")
    AgentEventType result = AgentEventType.valueOf(eventType_);
    // valueOf returns null for numbers with no constant. UNRECOGNIZED is returned instead, while
    // getEventTypeValue still gives the raw number.
    return result == null ? AgentEventType.UNRECOGNIZED : result;
  }

  public static final int AGENT_ID_FIELD_NUMBER = 2;
  private long agentId_;
  /**
   * <code>int64 agent_id = 2;</code>
   * @return The agentId.
   */
  @Override public long getAgentId() {
    return agentId_;
  }

  public static final int AGENTSTATE_FIELD_NUMBER = 3;
  private int agentState_;
  /**
   * <code>.com.syratec.event.agent.AgentState agentState = 3;</code>
   * @return The enum numeric value on the wire for agentState.
   */
  @Override public int getAgentStateValue() {
    return agentState_;
  }
  /**
   * <code>.com.syratec.event.agent.AgentState agentState = 3;</code>
   * @return The agentState.
   */
  @Override public AgentState getAgentState() {
    @SuppressWarnings("deprecation")
    AgentState result = AgentState.valueOf(agentState_);
    return result == null ? AgentState.UNRECOGNIZED : result;
  }

  public static final int READYCHANNELS_FIELD_NUMBER = 4;
  private java.util.List<Integer> readyChannels_;
  /**
   * Maps stored enum numbers to Channel constants on read. Unknown numbers map to UNRECOGNIZED, so
   * list views never hold null.
   */
  private static final com.google.protobuf.Internal.ListAdapter.Converter<
      Integer, com.syratec.event.channel.Channel> readyChannels_converter_ =
          new com.google.protobuf.Internal.ListAdapter.Converter<
              Integer, com.syratec.event.channel.Channel>() {
            @Override
            public com.syratec.event.channel.Channel convert(Integer from) {
              @SuppressWarnings("deprecation")
              com.syratec.event.channel.Channel result = com.syratec.event.channel.Channel.valueOf(from);
              return result == null ? com.syratec.event.channel.Channel.UNRECOGNIZED : result;
            }
          };
  /**
   * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
   * @return A list containing the readyChannels.
   */
  @Override
  public java.util.List<com.syratec.event.channel.Channel> getReadyChannelsList() {
    // A new view is made on each call. It converts elements as they are read and does not copy the
    // underlying list.
    return new com.google.protobuf.Internal.ListAdapter<
        Integer, com.syratec.event.channel.Channel>(readyChannels_, readyChannels_converter_);
  }
  /**
   * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
   * @return The count of readyChannels.
   */
  @Override
  public int getReadyChannelsCount() {
    return readyChannels_.size();
  }
  /**
   * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
   * @param index The index of the element to return.
   * @return The readyChannels at the given index.
   */
  @Override
  public com.syratec.event.channel.Channel getReadyChannels(int index) {
    return readyChannels_converter_.convert(readyChannels_.get(index));
  }
  /**
   * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
   * @return A list containing the enum numeric values on the wire for readyChannels.
   */
  @Override
  public java.util.List<Integer>
  getReadyChannelsValueList() {
    return readyChannels_;
  }
  /**
   * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
   * @param index The index of the value to return.
   * @return The enum numeric value on the wire of readyChannels at the given index.
   */
  @Override
  public int getReadyChannelsValue(int index) {
    return readyChannels_.get(index);
  }
  private int readyChannelsMemoizedSerializedSize;

  public static final int SKILLAVAILABILITY_FIELD_NUMBER = 5;
  private java.util.List<Long> skillAvailability_;
  /**
   * <code>repeated int64 skillAvailability = 5;</code>
   * @return A list containing the skillAvailability.
   */
  @Override
  public java.util.List<Long>
      getSkillAvailabilityList() {
    return skillAvailability_;
  }
  /**
   * <code>repeated int64 skillAvailability = 5;</code>
   * @return The count of skillAvailability.
   */
  @Override
  public int getSkillAvailabilityCount() {
    return skillAvailability_.size();
  }
  /**
   * <code>repeated int64 skillAvailability = 5;</code>
   * @param index The index of the element to return.
   * @return The skillAvailability at the given index.
   */
  @Override
  public long getSkillAvailability(int index) {
    return skillAvailability_.get(index);
  }
  private int skillAvailabilityMemoizedSerializedSize = -1;

  public static final int INTERACTIONID_FIELD_NUMBER = 6;
  /**
   * Holds either a String or a UTF-8 ByteString, converted lazily in both directions and cached.
   * The field is volatile so a cached conversion is published whole to other threads. Either form
   * encodes the same value.
   */
  private volatile Object interactionId_;
  /**
   * <code>string interactionId = 6;</code>
   * @return The interactionId.
   */
  @Override
  public String getInteractionId() {
    Object ref = interactionId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      com.google.protobuf.ByteString bs =
          (com.google.protobuf.ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String replaces the ByteString, so later reads skip decoding.
      interactionId_ = s;
      return s;
    }
  }
  /**
   * <code>string interactionId = 6;</code>
   * @return The bytes for interactionId.
   */
  @Override
  public com.google.protobuf.ByteString
      getInteractionIdBytes() {
    Object ref = interactionId_;
    if (ref instanceof String) {
      com.google.protobuf.ByteString b = 
          com.google.protobuf.ByteString.copyFromUtf8(
              (String) ref);
      // The encoded bytes replace the String, so size computation and writeTo do not encode again.
      interactionId_ = b;
      return b;
    } else {
      return (com.google.protobuf.ByteString) ref;
    }
  }

  public static final int REASONCODE_FIELD_NUMBER = 7;
  private long reasonCode_;
  /**
   * <code>int64 reasonCode = 7;</code>
   * @return The reasonCode.
   */
  @Override public long getReasonCode() {
    return reasonCode_;
  }

  public static final int REASONSINCE_FIELD_NUMBER = 8;
  private long reasonSince_;
  /**
   * <code>int64 reasonSince = 8;</code>
   * @return The reasonSince.
   */
  @Override public long getReasonSince() {
    return reasonSince_;
  }

  public static final int CHANNEL_FIELD_NUMBER = 9;
  private int channel_;
  /**
   * <code>.com.syratec.event.channel.Channel channel = 9;</code>
   * @return The enum numeric value on the wire for channel.
   */
  @Override public int getChannelValue() {
    return channel_;
  }
  /**
   * <code>.com.syratec.event.channel.Channel channel = 9;</code>
   * @return The channel.
   */
  @Override public com.syratec.event.channel.Channel getChannel() {
    @SuppressWarnings("deprecation")
    com.syratec.event.channel.Channel result = com.syratec.event.channel.Channel.valueOf(channel_);
    return result == null ? com.syratec.event.channel.Channel.UNRECOGNIZED : result;
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No fields are required, so this is always true, and the result is cached after the first
    // call.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // The size pass must run first: it stores the packed payload byte counts for fields 4 and 5,
    // which the length prefixes below write out.
    getSerializedSize();
    // Proto3 scalars equal to their default are not written at all. A reader therefore cannot tell
    // "set to default" from "absent".
    if (eventType_ != AgentEventType.UNKNOWN.getNumber()) {
      output.writeEnum(1, eventType_);
    }
    if (agentId_ != 0L) {
      output.writeInt64(2, agentId_);
    }
    if (agentState_ != AgentState.UNDEFINED.getNumber()) {
      output.writeEnum(3, agentState_);
    }
    // Repeated fields are written packed: one tag, the byte length from the size pass, then the
    // bare values. Empty lists write nothing.
    if (getReadyChannelsList().size() > 0) {
      output.writeUInt32NoTag(34);
      output.writeUInt32NoTag(readyChannelsMemoizedSerializedSize);
    }
    for (int i = 0; i < readyChannels_.size(); i++) {
      // Each value is written as a varint. For a negative enum number that takes 10 bytes, and
      // computeEnumSizeNoTag counts it the same way.
      output.writeEnumNoTag(readyChannels_.get(i));
    }
    if (getSkillAvailabilityList().size() > 0) {
      output.writeUInt32NoTag(42);
      output.writeUInt32NoTag(skillAvailabilityMemoizedSerializedSize);
    }
    for (int i = 0; i < skillAvailability_.size(); i++) {
      output.writeInt64NoTag(skillAvailability_.get(i));
    }
    // An empty interactionId is skipped, matching the proto3 default rule for strings.
    if (!getInteractionIdBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 6, interactionId_);
    }
    if (reasonCode_ != 0L) {
      output.writeInt64(7, reasonCode_);
    }
    if (reasonSince_ != 0L) {
      output.writeInt64(8, reasonSince_);
    }
    if (channel_ != com.syratec.event.channel.Channel.UNSPECIFIED.getNumber()) {
      output.writeEnum(9, channel_);
    }
    // Unknown fields go last, so fields this class does not know are passed through unchanged.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed. The message is immutable, so the cached size never
    // goes stale.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (eventType_ != AgentEventType.UNKNOWN.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(1, eventType_);
    }
    if (agentId_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(2, agentId_);
    }
    if (agentState_ != AgentState.UNDEFINED.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(3, agentState_);
    }
    {
      int dataSize = 0;
      for (int i = 0; i < readyChannels_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeEnumSizeNoTag(readyChannels_.get(i));
      }
      size += dataSize;
      if (!getReadyChannelsList().isEmpty()) {
        // One byte for the tag 34. Tags below 128 fit in a single varint byte.
        size += 1;
        size += com.google.protobuf.CodedOutputStream
            .computeUInt32SizeNoTag(dataSize);
      }
      // Only the payload length is stored here, not the tag or the prefix. writeTo needs exactly
      // this number as the length prefix. For example, channels {1, 2} give dataSize 2, and the
      // field totals 1 + 1 + 2 = 4 bytes.
      readyChannelsMemoizedSerializedSize = dataSize;
    }
    {
      int dataSize = 0;
      for (int i = 0; i < skillAvailability_.size(); i++) {
        dataSize += com.google.protobuf.CodedOutputStream
          .computeInt64SizeNoTag(skillAvailability_.get(i));
      }
      size += dataSize;
      if (!getSkillAvailabilityList().isEmpty()) {
        size += 1;
        size += com.google.protobuf.CodedOutputStream
            .computeInt32SizeNoTag(dataSize);
      }
      // The payload length for field 5's prefix in writeTo.
      skillAvailabilityMemoizedSerializedSize = dataSize;
    }
    if (!getInteractionIdBytes().isEmpty()) {
      size += GeneratedMessageV3.computeStringSize(6, interactionId_);
    }
    if (reasonCode_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(7, reasonCode_);
    }
    if (reasonSince_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(8, reasonSince_);
    }
    if (channel_ != com.syratec.event.channel.Channel.UNSPECIFIED.getNumber()) {
      size += com.google.protobuf.CodedOutputStream
        .computeEnumSize(9, channel_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of other types fall back to the superclass comparison instead of returning false at
    // once.
    if (!(obj instanceof AgentStateEvent)) {
      return super.equals(obj);
    }
    AgentStateEvent other = (AgentStateEvent) obj;

    boolean result = true;
    result = result && eventType_ == other.eventType_;
    result = result && (getAgentId()
        == other.getAgentId());
    result = result && agentState_ == other.agentState_;
    // Raw enum numbers are compared, so two different unknown numbers do not count as equal even
    // though both read as UNRECOGNIZED.
    result = result && readyChannels_.equals(other.readyChannels_);
    result = result && getSkillAvailabilityList()
        .equals(other.getSkillAvailabilityList());
    result = result && getInteractionId()
        .equals(other.getInteractionId());
    result = result && (getReasonCode()
        == other.getReasonCode());
    result = result && (getReasonSince()
        == other.getReasonSince());
    result = result && channel_ == other.channel_;
    // Unknown fields take part in equality, so messages that differ only in fields this class does
    // not know are not equal.
    result = result && unknownFields.equals(other.unknownFields);
    return result;
  }

  @Override
  public int hashCode() {
    // Zero means "not yet computed". A hash that truly works out to 0 is recomputed on every call,
    // but the result stays the same.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + EVENTTYPE_FIELD_NUMBER;
    hash = (53 * hash) + eventType_;
    hash = (37 * hash) + AGENT_ID_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getAgentId());
    hash = (37 * hash) + AGENTSTATE_FIELD_NUMBER;
    hash = (53 * hash) + agentState_;
    // Empty repeated fields add nothing, so the hash matches whether a list is absent or empty.
    if (getReadyChannelsCount() > 0) {
      hash = (37 * hash) + READYCHANNELS_FIELD_NUMBER;
      hash = (53 * hash) + readyChannels_.hashCode();
    }
    if (getSkillAvailabilityCount() > 0) {
      hash = (37 * hash) + SKILLAVAILABILITY_FIELD_NUMBER;
      hash = (53 * hash) + getSkillAvailabilityList().hashCode();
    }
    hash = (37 * hash) + INTERACTIONID_FIELD_NUMBER;
    hash = (53 * hash) + getInteractionId().hashCode();
    hash = (37 * hash) + REASONCODE_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getReasonCode());
    hash = (37 * hash) + REASONSINCE_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getReasonSince());
    hash = (37 * hash) + CHANNEL_FIELD_NUMBER;
    hash = (53 * hash) + channel_;
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static AgentStateEvent parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AgentStateEvent parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AgentStateEvent parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AgentStateEvent parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AgentStateEvent parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AgentStateEvent parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AgentStateEvent parseFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AgentStateEvent parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static AgentStateEvent parseDelimitedFrom(java.io.InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static AgentStateEvent parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static AgentStateEvent parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AgentStateEvent parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from DEFAULT_INSTANCE.toBuilder() yields a blank Builder, because toBuilder checks
    // for the default instance.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(AgentStateEvent prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would be a no-op, so a plain Builder is made directly.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code com.syratec.event.agent.AgentStateEvent}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:com.syratec.event.agent.AgentStateEvent)
      AgentStateEventOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return AgentStateEventOuterClass.internal_static_com_syratec_event_agent_AgentStateEvent_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AgentStateEventOuterClass.internal_static_com_syratec_event_agent_AgentStateEvent_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AgentStateEvent.class, AgentStateEvent.Builder.class);
    }

    // Construct using com.syratec.event.agent.AgentStateEvent.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      eventType_ = 0;

      agentId_ = 0L;

      agentState_ = 0;

      readyChannels_ = java.util.Collections.emptyList();
      // Clearing bit 0x08 marks the list as shared again. The next add must copy it before
      // changing it.
      bitField0_ = (bitField0_ & ~0x00000008);
      skillAvailability_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000010);
      interactionId_ = "";

      reasonCode_ = 0L;

      reasonSince_ = 0L;

      channel_ = 0;

      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return AgentStateEventOuterClass.internal_static_com_syratec_event_agent_AgentStateEvent_descriptor;
    }

    @Override
    public AgentStateEvent getDefaultInstanceForType() {
      return AgentStateEvent.getDefaultInstance();
    }

    @Override
    public AgentStateEvent build() {
      AgentStateEvent result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public AgentStateEvent buildPartial() {
      // Scalars are copied into the new message. The lists are handed over, not copied.
      AgentStateEvent result = new AgentStateEvent(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      result.eventType_ = eventType_;
      result.agentId_ = agentId_;
      result.agentState_ = agentState_;
      // Once its list is frozen and given to the result, the builder drops ownership (clears the
      // bit). Later edits then copy first and never change a built message.
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        readyChannels_ = java.util.Collections.unmodifiableList(readyChannels_);
        bitField0_ = (bitField0_ & ~0x00000008);
      }
      result.readyChannels_ = readyChannels_;
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        skillAvailability_ = java.util.Collections.unmodifiableList(skillAvailability_);
        bitField0_ = (bitField0_ & ~0x00000010);
      }
      result.skillAvailability_ = skillAvailability_;
      result.interactionId_ = interactionId_;
      result.reasonCode_ = reasonCode_;
      result.reasonSince_ = reasonSince_;
      result.channel_ = channel_;
      // No field-presence bits are set on the built message. Proto3 fields here have no has-state.
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return (Builder) super.clone();
    }
    @Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      if (other instanceof AgentStateEvent) {
        return mergeFrom((AgentStateEvent)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(AgentStateEvent other) {
      // Merging the default instance changes nothing, so it returns early.
      if (other == AgentStateEvent.getDefaultInstance()) return this;
      // Only non-default values overwrite. Merging in a zero or empty value never clears a value
      // already in this builder.
      if (other.eventType_ != 0) {
        setEventTypeValue(other.getEventTypeValue());
      }
      if (other.getAgentId() != 0L) {
        setAgentId(other.getAgentId());
      }
      if (other.agentState_ != 0) {
        setAgentStateValue(other.getAgentStateValue());
      }
      if (!other.readyChannels_.isEmpty()) {
        // If this builder's list is empty, the other message's read-only list is shared instead of
        // copied, and the bit stays clear. The first later edit copies it.
        if (readyChannels_.isEmpty()) {
          readyChannels_ = other.readyChannels_;
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          ensureReadyChannelsIsMutable();
          // Repeated fields are appended, not replaced: merging {1} into {2} gives {2, 1}.
          readyChannels_.addAll(other.readyChannels_);
        }
        onChanged();
      }
      if (!other.skillAvailability_.isEmpty()) {
        if (skillAvailability_.isEmpty()) {
          skillAvailability_ = other.skillAvailability_;
          bitField0_ = (bitField0_ & ~0x00000010);
        } else {
          ensureSkillAvailabilityIsMutable();
          skillAvailability_.addAll(other.skillAvailability_);
        }
        onChanged();
      }
      if (!other.getInteractionId().isEmpty()) {
        // The raw holder is copied, which keeps whichever String or ByteString form the other side
        // already has.
        interactionId_ = other.interactionId_;
        onChanged();
      }
      if (other.getReasonCode() != 0L) {
        setReasonCode(other.getReasonCode());
      }
      if (other.getReasonSince() != 0L) {
        setReasonSince(other.getReasonSince());
      }
      if (other.channel_ != 0) {
        setChannelValue(other.getChannelValue());
      }
      // Unknown fields from both sides are combined.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      AgentStateEvent parsedMessage = null;
      try {
        // Parsing builds a whole message, which is then merged in, so a parse that fails part way
        // does not leave this builder half-updated by direct writes.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Fields read before the failure are still merged by the finally block. Then the original
        // IOException is rethrown when it was the cause.
        parsedMessage = (AgentStateEvent) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0_;

    private int eventType_ = 0;
    /**
     * <code>.com.syratec.event.agent.AgentEventType eventType = 1;</code>
     * @return The enum numeric value on the wire for eventType.
     */
    @Override public int getEventTypeValue() {
      return eventType_;
    }
    /**
     * <code>.com.syratec.event.agent.AgentEventType eventType = 1;</code>
     * @param value The enum numeric value on the wire for eventType to set.
     * @return This builder for chaining.
     */
    public Builder setEventTypeValue(int value) {
      
      eventType_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.syratec.event.agent.AgentEventType eventType = 1;</code>
     * @return The eventType.
     */
    @Override
    public AgentEventType getEventType() {
      @SuppressWarnings("deprecation")
      AgentEventType result = AgentEventType.valueOf(eventType_);
      return result == null ? AgentEventType.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.syratec.event.agent.AgentEventType eventType = 1;</code>
     * @param value The eventType to set.
     * @return This builder for chaining.
     */
    public Builder setEventType(AgentEventType value) {
      if (value == null) {
        throw new NullPointerException();
      }
      
      eventType_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.syratec.event.agent.AgentEventType eventType = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearEventType() {
      
      eventType_ = 0;
      onChanged();
      return this;
    }

    private long agentId_ ;
    /**
     * <code>int64 agent_id = 2;</code>
     * @return The agentId.
     */
    @Override
    public long getAgentId() {
      return agentId_;
    }
    /**
     * <code>int64 agent_id = 2;</code>
     * @param value The agentId to set.
     * @return This builder for chaining.
     */
    public Builder setAgentId(long value) {
      
      agentId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int64 agent_id = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearAgentId() {
      
      agentId_ = 0L;
      onChanged();
      return this;
    }

    private int agentState_ = 0;
    /**
     * <code>.com.syratec.event.agent.AgentState agentState = 3;</code>
     * @return The enum numeric value on the wire for agentState.
     */
    @Override public int getAgentStateValue() {
      return agentState_;
    }
    /**
     * <code>.com.syratec.event.agent.AgentState agentState = 3;</code>
     * @param value The enum numeric value on the wire for agentState to set.
     * @return This builder for chaining.
     */
    public Builder setAgentStateValue(int value) {
      
      agentState_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.syratec.event.agent.AgentState agentState = 3;</code>
     * @return The agentState.
     */
    @Override
    public AgentState getAgentState() {
      @SuppressWarnings("deprecation")
      AgentState result = AgentState.valueOf(agentState_);
      return result == null ? AgentState.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.syratec.event.agent.AgentState agentState = 3;</code>
     * @param value The agentState to set.
     * @return This builder for chaining.
     */
    public Builder setAgentState(AgentState value) {
      if (value == null) {
        throw new NullPointerException();
      }
      
      agentState_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.syratec.event.agent.AgentState agentState = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearAgentState() {
      
      agentState_ = 0;
      onChanged();
      return this;
    }

    private java.util.List<Integer> readyChannels_ = java.util.Collections.emptyList();
    private void ensureReadyChannelsIsMutable() {
      // Copy-on-write: the first change after the list was shared (default empty list, another
      // message's list, or a built message's list) copies it into a private ArrayList.
      if (!((bitField0_ & 0x00000008) == 0x00000008)) {
        readyChannels_ = new java.util.ArrayList<Integer>(readyChannels_);
        bitField0_ |= 0x00000008;
      }
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @return A list containing the readyChannels.
     */
    public java.util.List<com.syratec.event.channel.Channel> getReadyChannelsList() {
      return new com.google.protobuf.Internal.ListAdapter<
          Integer, com.syratec.event.channel.Channel>(readyChannels_, readyChannels_converter_);
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @return The count of readyChannels.
     */
    public int getReadyChannelsCount() {
      return readyChannels_.size();
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @param index The index of the element to return.
     * @return The readyChannels at the given index.
     */
    public com.syratec.event.channel.Channel getReadyChannels(int index) {
      return readyChannels_converter_.convert(readyChannels_.get(index));
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @param index The index to set the value at.
     * @param value The readyChannels to set.
     * @return This builder for chaining.
     */
    public Builder setReadyChannels(
        int index, com.syratec.event.channel.Channel value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureReadyChannelsIsMutable();
      readyChannels_.set(index, value.getNumber());
      onChanged();
      return this;
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @param value The readyChannels to add.
     * @return This builder for chaining.
     */
    public Builder addReadyChannels(com.syratec.event.channel.Channel value) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureReadyChannelsIsMutable();
      readyChannels_.add(value.getNumber());
      onChanged();
      return this;
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @param values The readyChannels to add.
     * @return This builder for chaining.
     */
    public Builder addAllReadyChannels(
        Iterable<? extends com.syratec.event.channel.Channel> values) {
      ensureReadyChannelsIsMutable();
      // A null element throws NullPointerException on getNumber, after any earlier elements have
      // already been added.
      for (com.syratec.event.channel.Channel value : values) {
        readyChannels_.add(value.getNumber());
      }
      onChanged();
      return this;
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearReadyChannels() {
      readyChannels_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @return A list containing the enum numeric values on the wire for readyChannels.
     */
    public java.util.List<Integer>
    getReadyChannelsValueList() {
      // Read-only view. Callers cannot bypass ensureReadyChannelsIsMutable by editing the returned
      // list.
      return java.util.Collections.unmodifiableList(readyChannels_);
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @param index The index of the value to return.
     * @return The enum numeric value on the wire of readyChannels at the given index.
     */
    public int getReadyChannelsValue(int index) {
      return readyChannels_.get(index);
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @param index The index of the value to set.
     * @param value The enum numeric value on the wire for readyChannels to set.
     * @return This builder for chaining.
     */
    public Builder setReadyChannelsValue(
        int index, int value) {
      ensureReadyChannelsIsMutable();
      // Any int is accepted, including numbers with no Channel constant. These read back as
      // UNRECOGNIZED.
      readyChannels_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @param value The enum numeric value on the wire for readyChannels to add.
     * @return This builder for chaining.
     */
    public Builder addReadyChannelsValue(int value) {
      ensureReadyChannelsIsMutable();
      readyChannels_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated .com.syratec.event.channel.Channel readyChannels = 4;</code>
     * @param values The enum numeric values on the wire for readyChannels to add.
     * @return This builder for chaining.
     */
    public Builder addAllReadyChannelsValue(
        Iterable<Integer> values) {
      ensureReadyChannelsIsMutable();
      for (int value : values) {
        readyChannels_.add(value);
      }
      onChanged();
      return this;
    }

    private java.util.List<Long> skillAvailability_ = java.util.Collections.emptyList();
    private void ensureSkillAvailabilityIsMutable() {
      if (!((bitField0_ & 0x00000010) == 0x00000010)) {
        skillAvailability_ = new java.util.ArrayList<Long>(skillAvailability_);
        bitField0_ |= 0x00000010;
       }
    }
    /**
     * <code>repeated int64 skillAvailability = 5;</code>
     * @return A list containing the skillAvailability.
     */
    public java.util.List<Long>
        getSkillAvailabilityList() {
      // Read-only view over the builder's live list. It shows later builder changes.
      return java.util.Collections.unmodifiableList(skillAvailability_);
    }
    /**
     * <code>repeated int64 skillAvailability = 5;</code>
     * @return The count of skillAvailability.
     */
    public int getSkillAvailabilityCount() {
      return skillAvailability_.size();
    }
    /**
     * <code>repeated int64 skillAvailability = 5;</code>
     * @param index The index of the element to return.
     * @return The skillAvailability at the given index.
     */
    public long getSkillAvailability(int index) {
      return skillAvailability_.get(index);
    }
    /**
     * <code>repeated int64 skillAvailability = 5;</code>
     * @param index The index to set the value at.
     * @param value The skillAvailability to set.
     * @return This builder for chaining.
     */
    public Builder setSkillAvailability(
        int index, long value) {
      ensureSkillAvailabilityIsMutable();
      skillAvailability_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 skillAvailability = 5;</code>
     * @param value The skillAvailability to add.
     * @return This builder for chaining.
     */
    public Builder addSkillAvailability(long value) {
      ensureSkillAvailabilityIsMutable();
      skillAvailability_.add(value);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 skillAvailability = 5;</code>
     * @param values The skillAvailability to add.
     * @return This builder for chaining.
     */
    public Builder addAllSkillAvailability(
        Iterable<? extends Long> values) {
      ensureSkillAvailabilityIsMutable();
      // Adds the values in iteration order.
      com.google.protobuf.AbstractMessageLite.Builder.addAll(
          values, skillAvailability_);
      onChanged();
      return this;
    }
    /**
     * <code>repeated int64 skillAvailability = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearSkillAvailability() {
      skillAvailability_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }

    private Object interactionId_ = "";
    /**
     * <code>string interactionId = 6;</code>
     * @return The interactionId.
     */
    public String getInteractionId() {
      Object ref = interactionId_;
      if (!(ref instanceof String)) {
        com.google.protobuf.ByteString bs =
            (com.google.protobuf.ByteString) ref;
        String s = bs.toStringUtf8();
        interactionId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string interactionId = 6;</code>
     * @return The bytes for interactionId.
     */
    public com.google.protobuf.ByteString
        getInteractionIdBytes() {
      Object ref = interactionId_;
      if (ref instanceof String) {
        com.google.protobuf.ByteString b = 
            com.google.protobuf.ByteString.copyFromUtf8(
                (String) ref);
        interactionId_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * <code>string interactionId = 6;</code>
     * @param value The interactionId to set.
     * @return This builder for chaining.
     */
    public Builder setInteractionId(
        String value) {
      // Null is rejected. Use clearInteractionId to reset to the empty default.
      if (value == null) {
    throw new NullPointerException();
  }
  
      interactionId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>string interactionId = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearInteractionId() {
      
      // Resets to the default instance's value, the same as the empty string set at construction.
      interactionId_ = getDefaultInstance().getInteractionId();
      onChanged();
      return this;
    }
    /**
     * <code>string interactionId = 6;</code>
     * @param value The bytes for interactionId to set.
     * @return This builder for chaining.
     */
    public Builder setInteractionIdBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Invalid UTF-8 is rejected when set, so the stored bytes always decode as the string field
  // requires.
  checkByteStringIsUtf8(value);
      
      interactionId_ = value;
      onChanged();
      return this;
    }

    private long reasonCode_ ;
    /**
     * <code>int64 reasonCode = 7;</code>
     * @return The reasonCode.
     */
    @Override
    public long getReasonCode() {
      return reasonCode_;
    }
    /**
     * <code>int64 reasonCode = 7;</code>
     * @param value The reasonCode to set.
     * @return This builder for chaining.
     */
    public Builder setReasonCode(long value) {
      
      reasonCode_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int64 reasonCode = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearReasonCode() {
      
      reasonCode_ = 0L;
      onChanged();
      return this;
    }

    private long reasonSince_ ;
    /**
     * <code>int64 reasonSince = 8;</code>
     * @return The reasonSince.
     */
    @Override
    public long getReasonSince() {
      return reasonSince_;
    }
    /**
     * <code>int64 reasonSince = 8;</code>
     * @param value The reasonSince to set.
     * @return This builder for chaining.
     */
    public Builder setReasonSince(long value) {
      
      reasonSince_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>int64 reasonSince = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearReasonSince() {
      
      reasonSince_ = 0L;
      onChanged();
      return this;
    }

    private int channel_ = 0;
    /**
     * <code>.com.syratec.event.channel.Channel channel = 9;</code>
     * @return The enum numeric value on the wire for channel.
     */
    @Override public int getChannelValue() {
      return channel_;
    }
    /**
     * <code>.com.syratec.event.channel.Channel channel = 9;</code>
     * @param value The enum numeric value on the wire for channel to set.
     * @return This builder for chaining.
     */
    public Builder setChannelValue(int value) {
      
      channel_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.com.syratec.event.channel.Channel channel = 9;</code>
     * @return The channel.
     */
    @Override
    public com.syratec.event.channel.Channel getChannel() {
      @SuppressWarnings("deprecation")
      com.syratec.event.channel.Channel result = com.syratec.event.channel.Channel.valueOf(channel_);
      return result == null ? com.syratec.event.channel.Channel.UNRECOGNIZED : result;
    }
    /**
     * <code>.com.syratec.event.channel.Channel channel = 9;</code>
     * @param value The channel to set.
     * @return This builder for chaining.
     */
    public Builder setChannel(com.syratec.event.channel.Channel value) {
      if (value == null) {
        throw new NullPointerException();
      }
      
      channel_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.com.syratec.event.channel.Channel channel = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearChannel() {
      
      channel_ = 0;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Uses the proto3 variant of the base class method, which may treat the unknown-field set
      // differently from the plain method.
      return super.setUnknownFieldsProto3(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:com.syratec.event.agent.AgentStateEvent)
  }

  // @@protoc_insertion_point(class_scope:com.syratec.event.agent.AgentStateEvent)
  private static final AgentStateEvent DEFAULT_INSTANCE;
  static {
    // Every field is at its default. This instance is the shared blank value that builders and
    // merge checks compare against by identity.
    DEFAULT_INSTANCE = new AgentStateEvent();
  }

  public static AgentStateEvent getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final com.google.protobuf.Parser<AgentStateEvent>
      PARSER = new com.google.protobuf.AbstractParser<AgentStateEvent>() {
    @Override
    public AgentStateEvent parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse runs the parsing constructor above. On bad input it throws with the partial
      // message attached.
      return new AgentStateEvent(input, extensionRegistry);
    }
  };

  public static com.google.protobuf.Parser<AgentStateEvent> parser() {
    return PARSER;
  }

  @Override
  public com.google.protobuf.Parser<AgentStateEvent> getParserForType() {
    return PARSER;
  }

  @Override
  public AgentStateEvent getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
