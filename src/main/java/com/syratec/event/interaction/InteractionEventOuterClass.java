/*
 * Holds the protobuf schema for the interaction event messages and builds, once at class load, the
 * descriptor objects that the matching message classes use for reflection and parsing. The static
 * initializer parses an embedded serialized file descriptor, with the channel schema as its
 * dependency, and then stores one descriptor and one field accessor table for the top-level
 * message and for each of its thirteen nested message types. Message classes in the same package
 * read these package-private fields. Everything depends on the order of steps in the static block:
 * the file descriptor must exist before any message or nested descriptor can be looked up by
 * index.
 */
package com.syratec.event.interaction;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class InteractionEventOuterClass {
  /**
   * Private so the class is never instantiated; it only exposes static schema state.
   */
  private InteractionEventOuterClass() {}

  /**
   * Adds nothing to the registry, because the body is empty.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {}

  /**
   * The cast makes overload resolution pick the Lite variant; without it this call would resolve
   * to itself and recurse until the stack overflows.
   */
  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  /**
   * Each descriptor and accessor-table pair below is assigned exactly once in the static block.
   * They are final and package-private, so message classes in this package read them after class
   * initialization has finished.
   */
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_descriptor;
  /**
   * Maps field positions of the top-level message to accessor methods; it is built from the
   * descriptor on the line above plus a list of camel-case names.
   */
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_Created_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_Created_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_AssignedToAgent_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_AssignedToAgent_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToSkill_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToSkill_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToAgent_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToAgent_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_Dispositioned_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_Dispositioned_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_Ended_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_Ended_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_EmailSent_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_EmailSent_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_EnterQueue_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_EnterQueue_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_ExitQueue_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_ExitQueue_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_QueueTimeout_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_QueueTimeout_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_SentToQueueVoicemail_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_SentToQueueVoicemail_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_Abandoned_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_Abandoned_fieldAccessorTable;
  static final Descriptors.Descriptor internal_static_com_syratec_event_interaction_InteractionEvent_FirstResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_com_syratec_event_interaction_InteractionEvent_FirstResponse_fieldAccessorTable;

  /**
   * Never returns null to outside callers, because the JVM finishes the static block, which sets
   * the field through the assigner, before any other class can call this. Inside the static block
   * it is first called only after the build step has run.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Not final, because it is assigned from inside the anonymous assigner callback rather than
   * directly in the static block.
   */
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized schema is split into adjacent string literals, which the compiler joins into
    // one element. The build step below decodes these bytes, so any edit here must keep the
    // encoded lengths and tags consistent or class initialization fails.
    String[] descriptorData = {
      "\n5com/syratec/event/interaction/interaction" +
      "-event.proto\022\035com.syratec.event.interactio" +
      "n\032\'com/syratec/event/channel/channel.proto\""
        +
      "\272\020\n\020InteractionEvent\022\026\n\016interaction_id\030\001" +
      " \001(\t\0223\n\007channel\030\002 \001(\0162\".com.syratec.event." +
      "channel.Channel\022\023\n\013campaign_id\030\003 \001(\003\022J\n\007" +
      "created\030\004 \001(\01327.com.syratec.event.interact" +
      "ion.InteractionEvent.CreatedH\000\022\\\n\021assign" +
      "ed_to_agent\030\005 \001(\0132?.com.syratec.event.inte" +
      "raction.InteractionEvent.AssignedToAgentH" +
      "\000\022b\n\024transferred_to_skill\030\006 \001(\0132B.com.sy" +
      "ratec.event.interaction.InteractionEvent.Tr" +
      "ansferredToSkillH\000\022b\n\024transferred_to_age" +
      "nt\030\007 \001(\0132B.com.syratec.event.interaction.In" +
      "teractionEvent.TransferredToAgentH\000\022V\n\rd" +
      "ispositioned\030\010 \001(\0132=.com.syratec.event.inte" +
      "raction.InteractionEvent.DispositionedH\000\022" +
      "F\n\005ended\030\t \001(\01325.com.syratec.event.interact" +
      "ion.InteractionEvent.EndedH\000\022O\n\nemail_se" +
      "nt\030\n \001(\01329.com.syratec.event.interaction.In" +
      "teractionEvent.EmailSentH\000\022Q\n\013enter_queu" +
      "e\030\013 \001(\0132:.com.syratec.event.interaction.Int" +
      "eractionEvent.EnterQueueH\000\022O\n\nexit_queue" +
      "\030\014 \001(\01329.com.syratec.event.interaction.Inte" +
      "ractionEvent.ExitQueueH\000\022N\n\tabandoned\030\r " +
      "\001(\01329.com.syratec.event.interaction.Interac" +
      "tionEvent.AbandonedH\000\022W\n\016first_response\030" +
      "\016 \001(\0132=.com.syratec.event.interaction.Inter" +
      "actionEvent.FirstResponseH\000\022U\n\rqueue_tim" +
      "eout\030\017 \001(\0132<.com.syratec.event.interaction." +
      "InteractionEvent.QueueTimeoutH\000\022g\n\027sent_" +
      "to_queue_voicemail\030\020 \001(\0132D.com.syratec.eve" +
      "nt.interaction.InteractionEvent.SentToQue" +
      "ueVoicemailH\000\032L\n\007Created\022\022\n\ncontact_id\030" +
      "\001 \001(\003\022\025\n\rcustomer_name\030\002 \001(\t\022\026\n\016customer" +
      "_email\030\003 \001(\t\032|\n\017AssignedToAgent\022E\n\004mode\030" +
      "\001 \001(\01627.com.syratec.event.interaction.Inter" +
      "actionEvent.AcdMode\022\020\n\010skill_id\030\002 \001(\003\022\020\n" +
      "\010agent_id\030\003 \001(\003\032V\n\022TransferredToSkill\022\020\n" +
      "\010skill_id\030\001 \001(\003\022\020\n\010agent_id\030\002 \001(\003\022\034\n\024tr" +
      "ansfer_to_skill_id\030\003 \001(\003\032V\n\022TransferredT" +
      "oAgent\022\020\n\010skill_id\030\001 \001(\003\022\020\n\010agent_id\030\002 " +
      "\001(\003\022\034\n\024transfer_to_agent_id\030\004 \001(\003\032K\n\rDis" +
      "positioned\022\020\n\010skill_id\030\001 \001(\003\022\020\n\010agent_i" +
      "d\030\002 \001(\003\022\026\n\016disposition_id\030\003 \001(\003\032+\n\005Ended" +
      "\022\020\n\010skill_id\030\001 \001(\003\022\020\n\010agent_id\030\002 \001(\003\032/\n\t" +
      "EmailSent\022\020\n\010skill_id\030\001 \001(\003\022\020\n\010agent_id" +
      "\030\002 \001(\003\0320\n\nEnterQueue\022\020\n\010skill_id\030\001 \001(\003\022\020" +
      "\n\010priority\030\002 \001(\003\032\035\n\tExitQueue\022\020\n\010skill_i" +
      "d\030\001 \001(\003\032 \n\014QueueTimeout\022\020\n\010skill_id\030\001 \001(" +
      "\003\032(\n\024SentToQueueVoicemail\022\020\n\010skill_id\030\001 \001" +
      "(\003\032\035\n\tAbandoned\022\020\n\010skill_id\030\001 \001(\003\0323\n\rFir" +
      "stResponse\022\020\n\010skill_id\030\001 \001(\003\022\020\n\010agent_id" +
      "\030\002 \001(\003\"4\n\007AcdMode\022\017\n\013UNSPECIFIED\020\000\022\007\n\003AC" +
      "D\020\001\022\017\n\013CHERRY_PICK\020\002B\006\n\004bodyB\002P\001b\006proto" +
      "3"
    };
    // The build step hands the parsed root descriptor to this callback, which is the only place
    // the static field gets its value.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            // Stores the root so getDescriptor, called on the next statements, can return it.
            descriptor = root;
            // Returning null tells the build step that there is no extension registry to apply.
            return null;
          }
        };
    // Parses the serialized data and links it against the dependency array. Calling
    // ChannelOuterClass.getDescriptor() forces that class to initialize first, so the channel type
    // referenced by the Channel field can be resolved here.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          com.syratec.event.channel.ChannelOuterClass.getDescriptor(),
        }, assigner);
    // Index 0 is the first top-level message in the file. The index lookups depend on declaration
    // order in the serialized schema, so reordering messages there would attach descriptors to the
    // wrong types.
    internal_static_com_syratec_event_interaction_InteractionEvent_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names must follow field declaration order, because the table pairs the i-th name with
    // the i-th field. As is usual for protobuf accessor tables, the trailing "Body" names the
    // oneof that groups the per-event submessages. That gives sixteen field names plus one oneof
    // name.
    internal_static_com_syratec_event_interaction_InteractionEvent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_descriptor,
        new String[] { "InteractionId", "Channel", "CampaignId", "Created", "AssignedToAgent", "TransferredToSkill", "TransferredToAgent", "Dispositioned", "Ended", "EmailSent", "EnterQueue", "ExitQueue", "Abandoned", "FirstResponse", "QueueTimeout", "SentToQueueVoicemail", "Body", });
    // Nested types are fetched by their position among the top-level message's nested
    // declarations, not by field order. For example, QueueTimeout is fifteenth in the field names
    // above but is nested type 9 below.
    internal_static_com_syratec_event_interaction_InteractionEvent_Created_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(0);
    // Three names for the three fields of the created event, in declaration order.
    internal_static_com_syratec_event_interaction_InteractionEvent_Created_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_Created_descriptor,
        new String[] { "ContactId", "CustomerName", "CustomerEmail", });
    // Index 1 is the second nested message, which comes right after Created.
    internal_static_com_syratec_event_interaction_InteractionEvent_AssignedToAgent_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(1);
    // Mode comes first here because it is the first declared field; swapping names would bind
    // accessors to the wrong fields.
    internal_static_com_syratec_event_interaction_InteractionEvent_AssignedToAgent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_AssignedToAgent_descriptor,
        new String[] { "Mode", "SkillId", "AgentId", });
    // Nested index 2. It shares its first two names with the agent-transfer message, but its third
    // name refers to a different field.
    internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToSkill_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(2);
    // The accessor methods are found from these names when a message class calls
    // ensureFieldAccessorsInitialized, so a misspelled name shows up as a failure at that point
    // rather than here.
    internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToSkill_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToSkill_descriptor,
        new String[] { "SkillId", "AgentId", "TransferToSkillId", });
    // Nested index 3, the agent-transfer counterpart of the previous block.
    internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToAgent_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(3);
    // The third name is TransferToAgentId, not TransferToSkillId. Reusing the previous array would
    // mismatch the field.
    internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToAgent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_TransferredToAgent_descriptor,
        new String[] { "SkillId", "AgentId", "TransferToAgentId", });
    // Nested index 4.
    internal_static_com_syratec_event_interaction_InteractionEvent_Dispositioned_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(4);
    // Pairs the skill and agent ids with the disposition id, in that field order.
    internal_static_com_syratec_event_interaction_InteractionEvent_Dispositioned_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_Dispositioned_descriptor,
        new String[] { "SkillId", "AgentId", "DispositionId", });
    // Nested index 5.
    internal_static_com_syratec_event_interaction_InteractionEvent_Ended_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(5);
    // Only two fields, so the array has two names. The length must equal the message's field
    // count.
    internal_static_com_syratec_event_interaction_InteractionEvent_Ended_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_Ended_descriptor,
        new String[] { "SkillId", "AgentId", });
    // Nested index 6.
    internal_static_com_syratec_event_interaction_InteractionEvent_EmailSent_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(6);
    // Same two-field shape as Ended, but it must be a separate table because it is bound to a
    // different descriptor.
    internal_static_com_syratec_event_interaction_InteractionEvent_EmailSent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_EmailSent_descriptor,
        new String[] { "SkillId", "AgentId", });
    // Nested index 7.
    internal_static_com_syratec_event_interaction_InteractionEvent_EnterQueue_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(7);
    // Priority is the second field, after the skill id.
    internal_static_com_syratec_event_interaction_InteractionEvent_EnterQueue_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_EnterQueue_descriptor,
        new String[] { "SkillId", "Priority", });
    // Nested index 8.
    internal_static_com_syratec_event_interaction_InteractionEvent_ExitQueue_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(8);
    // A one-field message: only the skill id.
    internal_static_com_syratec_event_interaction_InteractionEvent_ExitQueue_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_ExitQueue_descriptor,
        new String[] { "SkillId", });
    // Nested index 9, although QueueTimeout comes after Abandoned and FirstResponse in the
    // parent's field order. The nested declaration order is what counts here.
    internal_static_com_syratec_event_interaction_InteractionEvent_QueueTimeout_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(9);
    // One field, the skill id.
    internal_static_com_syratec_event_interaction_InteractionEvent_QueueTimeout_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_QueueTimeout_descriptor,
        new String[] { "SkillId", });
    // Nested index 10, the last of the four single-field queue messages built here.
    internal_static_com_syratec_event_interaction_InteractionEvent_SentToQueueVoicemail_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(10);
    // One field, the skill id.
    internal_static_com_syratec_event_interaction_InteractionEvent_SentToQueueVoicemail_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_SentToQueueVoicemail_descriptor,
        new String[] { "SkillId", });
    // Nested index 11. Abandoned is thirteenth in the parent's field names but is declared after
    // QueueTimeout and SentToQueueVoicemail among the nested types.
    internal_static_com_syratec_event_interaction_InteractionEvent_Abandoned_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(11);
    // One field, the skill id.
    internal_static_com_syratec_event_interaction_InteractionEvent_Abandoned_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_Abandoned_descriptor,
        new String[] { "SkillId", });
    // Nested index 12, the last of the thirteen nested messages. Adding a nested type to the
    // schema would need a new index lookup and table here.
    internal_static_com_syratec_event_interaction_InteractionEvent_FirstResponse_descriptor =
      internal_static_com_syratec_event_interaction_InteractionEvent_descriptor.getNestedTypes().get(12);
    // Two fields, the skill and agent ids, in declaration order.
    internal_static_com_syratec_event_interaction_InteractionEvent_FirstResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_interaction_InteractionEvent_FirstResponse_descriptor,
        new String[] { "SkillId", "AgentId", });
    // The return value is discarded. The call only references the dependency's descriptor once
    // more, after every table in this class has been built.
    com.syratec.event.channel.ChannelOuterClass.getDescriptor();
  }

}
