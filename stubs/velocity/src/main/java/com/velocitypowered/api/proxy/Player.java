// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource, ChannelMessageSource, ChannelMessageSink {
    String getUsername();
    UUID getUniqueId();
    InetSocketAddress getRemoteAddress();
    /** The brand the client reported, or null before it has sent one. */
    String getClientBrand();
    ProtocolVersion getProtocolVersion();
    long getPing();
    boolean isOnlineMode();
    Optional<ServerConnection> getCurrentServer();
}
