// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

public interface ProxyServer {
    EventManager getEventManager();
    ChannelRegistrar getChannelRegistrar();
    Scheduler getScheduler();
    ProxyVersion getVersion();
    ProxyConfig getConfiguration();
    int getPlayerCount();
}
