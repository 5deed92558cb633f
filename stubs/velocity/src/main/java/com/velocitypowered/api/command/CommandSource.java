// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
}
