// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.entity;

public interface AnimalTamer {
}
