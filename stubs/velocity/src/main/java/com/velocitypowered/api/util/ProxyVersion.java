// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.util;

public final class ProxyVersion {
    private final String name;
    private final String vendor;
    private final String version;

    public ProxyVersion(String name, String vendor, String version) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
    }

    public String getName()    { return name; }
    public String getVendor()  { return vendor; }
    public String getVersion() { return version; }
}
