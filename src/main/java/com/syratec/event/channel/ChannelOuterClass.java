/*
 * Builds the protobuf file descriptor that Channel reads its enum type from. A static initializer
 * parses the embedded serialized descriptor data, and a callback stores the built root in a static
 * field that getDescriptor returns.
 */
package com.syratec.event.channel;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

public final class ChannelOuterClass {
    private ChannelOuterClass() {
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        // The cast selects the Lite overload; without it this call would recurse into itself.
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    /**
     * Assigned once during class initialization by the assigner callback below.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        java.lang.String[] descriptorData = {
                "\n\'com/syratec/event/channel/channel.proto" +
                        "\022\031com.syratec.event.channel*\216\002\n\007Channel\022\017\n" +
                        "\013UNSPECIFIED\020\000\022\010\n\004CHAT\020\001\022\t\n\005EMAIL\020\002\022\n\n\006" +
                        "SOCIAL\020\003\022\020\n\014PREVIEW_CHAT\020\004\022\017\n\013PREVIEWC" +
                        "HAT\020\004\022\022\n\016PROACTIVE_CHAT\020\005\022\021\n\rPROACTIVECH" +
                        "AT\020\005\022\t\n\005VIDEO\020\006\022\t\n\005VOICE\020\007\022\024\n\020ONLINE_WOR" +
                        "K_ITEM\020\010\022\022\n\016ONLINEWORKITEM\020\010\022\025\n\021OFFLINE_" +
                        "WORK_ITEM\020\t\022\023\n\017OFFLINEWORKITEM\020\t\022\r\n\tVOI" +
                        "CEMAIL\020\n\022\010\n\004CASE\020\013\032\002\020\001B\002P\001b\006proto3"
        };
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        // Only here does the built descriptor become reachable; skipping it leaves
                        // getDescriptor returning null.
                        descriptor = root;
                        // Returning null means no extensions need registering.
                        return null;
                    }
                };
        // The empty array means the descriptor depends on no other descriptor files.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        }, assigner);
    }

    // @@protoc_insertion_point(outer_class_scope)

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // Class initialization runs the static block first, so callers get the built descriptor.
        return descriptor;
    }
}
