// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        TaskBuilder delay(Duration duration);
        ScheduledTask schedule();
    }
}
