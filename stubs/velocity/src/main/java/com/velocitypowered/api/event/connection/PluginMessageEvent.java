// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A plug-in message passing the proxy; it is forwarded to the other side unless a listener handles it. */
public final class PluginMessageEvent implements ResultedEvent<PluginMessageEvent.ForwardResult> {
    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    /**
     * Velocity's constructor also takes the target the message goes to and rejects null arguments;
     * this one takes no target and checks nothing.
     */
    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public ChannelMessageSource getSource()  { return source; }
    public ChannelIdentifier getIdentifier() { return identifier; }
    public byte[] getData()                  { return data.clone(); }
    @Override public ForwardResult getResult()           { return result; }
    @Override public void setResult(ForwardResult result) { this.result = result; }

    public static final class ForwardResult implements ResultedEvent.Result {
        private static final ForwardResult ALLOWED = new ForwardResult(true);
        private static final ForwardResult DENIED = new ForwardResult(false);
        private final boolean status;

        private ForwardResult(boolean status) { this.status = status; }

        public static ForwardResult forward() { return ALLOWED; }
        public static ForwardResult handled() { return DENIED; }
        @Override public boolean isAllowed()  { return status; }
    }
}
