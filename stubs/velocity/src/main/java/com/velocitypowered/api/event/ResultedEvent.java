// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.event;

public interface ResultedEvent<R extends ResultedEvent.Result> {
    R getResult();
    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }
}
