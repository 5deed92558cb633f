// Stand-in for the Paper API, which no registry serves: only the members this project calls.
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;

    public SignChangeEvent(Block sign, Player player, List<Component> lines) {
        super(sign);
        this.player = player;
        this.lines = lines;
    }

    public Player getPlayer()        { return player; }
    /** The four lines of the sign's side, as written. */
    public List<Component> lines()   { return lines; }
    public Component line(int index) { return lines.get(index); }
}
