// Stand-in for the Velocity API, which no registry serves: only the members this project calls.
package com.velocitypowered.api.event;

/** Subscribers run from FIRST to LAST. */
public enum PostOrder { FIRST, EARLY, NORMAL, LATE, LAST }
