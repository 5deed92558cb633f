// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

public interface RegisteredServer extends ChannelMessageSink {
    ServerInfo getServerInfo();
}
