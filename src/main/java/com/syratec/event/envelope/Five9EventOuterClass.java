/*
 * Builds the protobuf file descriptor for an event envelope once, at class load, from a serialized
 * descriptor and the Any type's descriptor, and exposes it through getDescriptor. The static block
 * fills the descriptor field through an assigner callback. It then looks up two message types by
 * index and builds a reflection accessor table for each: fields Header and Body for the first, and
 * six header fields for the second. None of these static fields hold values until that block has
 * finished.
 */
package com.syratec.event.envelope;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class Five9EventOuterClass {
  private Five9EventOuterClass() {}
  /**
   * No extensions are declared here, so registering adds nothing to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast selects the lite overload; without it this call would resolve to this same method
    // and recurse without end.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of message type 0, assigned in the static block; the accessor table below is built
   * from it.
   */
  static final Descriptors.Descriptor
    internal_static_com_syratec_event_envelope_Five9Event_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_syratec_event_envelope_Five9Event_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_com_syratec_event_envelope_Five9EventHeader_descriptor;
  static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_com_syratec_event_envelope_Five9EventHeader_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because the assigner callback writes it while internalBuildGeneratedFileFrom runs;
   * it is null until that call returns.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor split across string literals and parsed by the protobuf runtime, so
    // its characters must stay exactly as they are.
    String[] descriptorData = {
      "\n,com/syratec/event/envelope/five9_event.p" +
      "roto\022\032com.syratec.event.envelope\032\031google/p" +
      "rotobuf/any.proto\"n\n\nFive9Event\022<\n\006head" +
      "er\030\001 \001(\0132,.com.syratec.event.envelope.Five" +
      "9EventHeader\022\"\n\004body\030\002 \001(\0132\024.google.pro" +
      "tobuf.Any\"\263\001\n\020Five9EventHeader\022\016\n\006org_id" +
      "\030\001 \001(\003\022\020\n\010event_id\030\002 \001(\t\022\026\n\016unix_timest" +
      "amp\030\003 \001(\003\022\026\n\016data_center_id\030\004 \001(\003\022\021\n\th" +
      "ost_name\030\005 \001(\t\022:\n\tsubsystem\030\006 \001(\0162\'.com" +
      ".syratec.event.envelope.F9Subsystem*p\n\013F9S" +
      "ubsystem\022\013\n\007UNKNOWN\020\000\022\013\n\007SCC_ACD\020\001\022\017\n\013F" +
      "DM_DATASVC\020\002\022\023\n\017VCC_AGENT_STATE\020\003\022\t\n\005BE" +
      "LKA\020\004\022\t\n\005AUDIT\020\005\022\013\n\007VCC_CDR\020\006B\002P\001b\006proto" +
      "3"
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    // Parses descriptorData with the Any descriptor as its only dependency and passes the built
    // root to the assigner, which stores it before the lookups below call getDescriptor.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
        }, assigner);
    // Indexes 0 and 1 follow the order of message types in the descriptor; pairing an index with
    // the wrong name array would bind accessors to the wrong fields.
    internal_static_com_syratec_event_envelope_Five9Event_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Property names in field order; the accessor table resolves each one to the matching accessor
    // methods on the message and builder classes.
    internal_static_com_syratec_event_envelope_Five9Event_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_envelope_Five9Event_descriptor,
        new String[] { "Header", "Body", });
    internal_static_com_syratec_event_envelope_Five9EventHeader_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_syratec_event_envelope_Five9EventHeader_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_syratec_event_envelope_Five9EventHeader_descriptor,
        new String[] { "OrgId", "EventId", "UnixTimestamp", "DataCenterId", "HostName", "Subsystem", });
    com.google.protobuf.AnyProto.getDescriptor();
  }
}
