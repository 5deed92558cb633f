// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.proxy.messages;

/** A channel named namespace:name, such as mclogger:logged. */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) { this.id = id; }

    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon <= 0 || colon == identifier.length() - 1) {
            throw new IllegalArgumentException("Identifier must be namespace:name, got " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier);
    }

    @Override public String getId()    { return id; }
    @Override public String toString() { return id; }
    @Override public int hashCode()    { return id.hashCode(); }
    @Override public boolean equals(Object o) {
        return o instanceof MinecraftChannelIdentifier other && other.id.equals(id);
    }
}
