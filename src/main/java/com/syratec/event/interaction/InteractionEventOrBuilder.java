/*
 * Read-only view shared by an interaction event message and its builder: an interaction id, a
 * channel, a campaign id, and a body that holds one of several event kinds. The event kinds
 * include created, agent assignment, transfers, queue entry and exit, abandonment and end. Each
 * kind has a has-check, a message getter and an OrBuilder getter. getBodyCase tells callers which
 * kind is set, so they can switch on it instead of testing every has-method.
 */
package com.syratec.event.interaction;

import com.syratec.event.channel.Channel;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface InteractionEventOrBuilder extends
    MessageOrBuilder {
    String getInteractionId();
    /**
     * UTF-8 bytes of the interaction id, for callers that want the raw form without decoding it to
     * a String.
     */
    ByteString
        getInteractionIdBytes();
    /**
     * Raw enum number of the channel; unlike getChannel, it keeps numbers the Channel enum in this
     * build does not define.
     */
    int getChannelValue();
    Channel getChannel();
    long getCampaignId();
    /**
     * In protobuf, a getter for an unset message field returns that type's default instance rather
     * than null, so call this check first to tell "absent" from "empty".
     */
    boolean hasCreated();
    InteractionEvent.Created getCreated();
    /**
     * Lets a builder hand back its nested builder's view without building a message.
     */
    InteractionEvent.CreatedOrBuilder getCreatedOrBuilder();

    boolean hasAssignedToAgent();
    InteractionEvent.AssignedToAgent getAssignedToAgent();
    InteractionEvent.AssignedToAgentOrBuilder getAssignedToAgentOrBuilder();

    boolean hasTransferredToSkill();
    InteractionEvent.TransferredToSkill getTransferredToSkill();
    InteractionEvent.TransferredToSkillOrBuilder getTransferredToSkillOrBuilder();

    boolean hasTransferredToAgent();
    InteractionEvent.TransferredToAgent getTransferredToAgent();
    InteractionEvent.TransferredToAgentOrBuilder getTransferredToAgentOrBuilder();

    boolean hasDispositioned();
    InteractionEvent.Dispositioned getDispositioned();
    InteractionEvent.DispositionedOrBuilder getDispositionedOrBuilder();

    boolean hasEnded();
    InteractionEvent.Ended getEnded();
    InteractionEvent.EndedOrBuilder getEndedOrBuilder();

    boolean hasEmailSent();
    InteractionEvent.EmailSent getEmailSent();
    InteractionEvent.EmailSentOrBuilder getEmailSentOrBuilder();

    boolean hasEnterQueue();
    InteractionEvent.EnterQueue getEnterQueue();
    InteractionEvent.EnterQueueOrBuilder getEnterQueueOrBuilder();

    boolean hasExitQueue();
    InteractionEvent.ExitQueue getExitQueue();
    InteractionEvent.ExitQueueOrBuilder getExitQueueOrBuilder();

    boolean hasAbandoned();
    InteractionEvent.Abandoned getAbandoned();
    InteractionEvent.AbandonedOrBuilder getAbandonedOrBuilder();

    boolean hasFirstResponse();
    InteractionEvent.FirstResponse getFirstResponse();
    InteractionEvent.FirstResponseOrBuilder getFirstResponseOrBuilder();

    boolean hasQueueTimeout();
    InteractionEvent.QueueTimeout getQueueTimeout();
    InteractionEvent.QueueTimeoutOrBuilder getQueueTimeoutOrBuilder();

    boolean hasSentToQueueVoicemail();
    InteractionEvent.SentToQueueVoicemail getSentToQueueVoicemail();
    InteractionEvent.SentToQueueVoicemailOrBuilder getSentToQueueVoicemailOrBuilder();

    /**
     * Reports which body variant is set, or the not-set case when none is, so callers can branch
     * once.
     */
    public InteractionEvent.BodyCase getBodyCase();
}
