package com.syratec.event.envelope;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * <p>
 * List of valid Five9 subsystems that could produce events
 * </p>
 *
 * Protobuf enum {@code F9Subsystem}
 */
public enum F9Subsystem implements ProtocolMessageEnum {
    /**
     * <code>UNKNOWN = 0;</code>
     */
    UNKNOWN(0),
    /**
     * <code>SCC_ACD = 1;</code>
     */
    SCC_ACD(1),
    /**
     * <code>FDM_DATASVC = 2;</code>
     */
    FDM_DATASVC(2),
    /**
     * <code>VCC_AGENT_STATE = 3;</code>
     */
    VCC_AGENT_STATE(3),
    /**
     * <code>BELKA = 4;</code>
     */
    BELKA(4),
    /**
     * <code>AUDIT = 5;</code>
     */
    AUDIT(5),
    /**
     * <code>VCC_CDR = 6;</code>
     */
    VCC_CDR(6),
    /**
     * Stands for any wire number with no named constant, so an unknown subsystem can still be
     * read; its number is -1.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>UNKNOWN = 0;</code>
     */
    public static final int UNKNOWN_VALUE = 0;
    /**
     * <code>SCC_ACD = 1;</code>
     */
    public static final int SCC_ACD_VALUE = 1;
    /**
     * <code>FDM_DATASVC = 2;</code>
     */
    public static final int FDM_DATASVC_VALUE = 2;
    /**
     * <code>VCC_AGENT_STATE = 3;</code>
     */
    public static final int VCC_AGENT_STATE_VALUE = 3;
    /**
     * <code>BELKA = 4;</code>
     */
    public static final int BELKA_VALUE = 4;
    /**
     * <code>AUDIT = 5;</code>
     */
    public static final int AUDIT_VALUE = 5;
    /**
     * <code>VCC_CDR = 6;</code>
     */
    public static final int VCC_CDR_VALUE = 6;


    /**
     * Returns the wire number. UNRECOGNIZED throws instead, so -1 is never written.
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
    public static F9Subsystem valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static F9Subsystem forNumber(int value) {
        // Numbers 0 to 6 map one to one; any other number gives null, not UNRECOGNIZED, so callers
        // must handle null.
        switch (value) {
            case 0:
                return UNKNOWN;
            case 1:
                return SCC_ACD;
            case 2:
                return FDM_DATASVC;
            case 3:
                return VCC_AGENT_STATE;
            case 4:
                return BELKA;
            case 5:
                return AUDIT;
            case 6:
                return VCC_CDR;
            default:
                return null;
        }
    }

    public static Internal.EnumLiteMap<F9Subsystem>
    internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * Lets the protobuf runtime resolve wire numbers through forNumber, so unknown numbers give
     * null here too.
     */
    private static final Internal.EnumLiteMap<F9Subsystem>
            internalValueMap =
            new Internal.EnumLiteMap<F9Subsystem>() {
                public F9Subsystem findValueByNumber(int number) {
                    return F9Subsystem.forNumber(number);
                }
            };

    public final Descriptors.EnumValueDescriptor
    getValueDescriptor() {
        // ordinal() can serve as the descriptor index because this enum has no aliases, so
        // declaration order matches the descriptor's value list. Adding an alias would break that.
        // On UNRECOGNIZED, ordinal 7 is past the seven descriptor values, so the lookup fails.
        return getDescriptor().getValues().get(ordinal());
    }

    public final Descriptors.EnumDescriptor
    getDescriptorForType() {
        return getDescriptor();
    }

    public static final Descriptors.EnumDescriptor
    getDescriptor() {
        // F9Subsystem must stay the first enum declared in its file for entry 0 to be correct.
        return Five9EventOuterClass.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * values() also holds UNRECOGNIZED last, but no descriptor index reaches it, because the -1
     * case returns early.
     */
    private static final F9Subsystem[] VALUES = values();

    public static F9Subsystem valueOf(
            Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        if (desc.getIndex() == -1) {
            return UNRECOGNIZED;
        }
        return VALUES[desc.getIndex()];
    }

    private final int value;

    private F9Subsystem(int value) {
        this.value = value;
    }
}
