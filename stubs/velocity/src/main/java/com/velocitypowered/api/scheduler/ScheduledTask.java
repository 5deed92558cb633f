// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
}
