// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.network;

/** A selection of the client protocol versions. */
public enum ProtocolVersion {
    MINECRAFT_1_20_4(765), MINECRAFT_1_21(767), MINECRAFT_1_21_4(769);

    private final int protocol;

    ProtocolVersion(int protocol) { this.protocol = protocol; }

    public int getProtocol() { return protocol; }
}
