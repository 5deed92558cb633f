// Stand-in for a Paper server's console, which no registry serves: player and world actions as verbs.
package standin.paper;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerQuitEvent.QuitReason;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

import standin.paper.StandInEntity.Living;
import standin.paper.StandInWorld.StandInBlock;

/**
 * One verb per event the plug-in's listeners handle; each fires the event as a server would and,
 * unless a handler cancels it, applies the change. Positions are block coordinates in "world".
 */
final class Console {
    private final StandInServer server;
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    Console(StandInServer server) { this.server = server; }

    void handle(String line) throws Exception {
        String[] a = line.strip().split("\\s+");
        if (a[0].isEmpty()) return;
        if (server.getPluginCommand(a[0]) != null) {
            server.runCommand(server.consoleSender, line.strip());
            return;
        }
        StandInPlayer p = a.length > 1 && !a[0].equals("op") && !a[0].equals("tab")
                && server.getPlayerExact(a[1]) instanceof StandInPlayer online ? online : null;
        switch (a[0].toLowerCase()) {
            // ─── Sessions, chat, commands ───
            case "join" -> {
                StandInPlayer joining = server.player(a[1]);
                if (joining.online) throw new IllegalArgumentException(a[1] + " is already online");
                InetAddress ip = InetAddress.getByName(a.length > 2 ? a[2] : "127.0.0.1");
                // Every session gets port 50000, where a real connection carries the client's own
                // port.
                joining.address = new InetSocketAddress(ip, 50000);
                // This stub's PlayerLoginEvent has no result, so the player always joins; on Paper
                // a handler calling disallow stops the login.
                server.callEvent(new PlayerLoginEvent(joining, ip));
                joining.online = true;
                server.callEvent(new PlayerJoinEvent(joining,
                        Component.text(joining.getName() + " joined the game", NamedTextColor.YELLOW)));
                server.println(joining.getName() + " joined the game");
            }
            case "quit" -> quit(online(p, a), QuitReason.DISCONNECTED);
            case "kick" -> {
                if (fire(new PlayerKickEvent(online(p, a), tail(line, 2), PlayerKickEvent.Cause.KICK_COMMAND))) {
                    quit(p, QuitReason.KICKED);
                }
            }
            case "chat" -> {
                String message = tail(line, 2);
                // The chat event is fired synchronously on the calling thread, whereas Paper fires
                // AsyncChatEvent for player chat off the main thread.
                if (fire(new AsyncChatEvent(online(p, a), Component.text(message)))) {
                    server.println("<" + p.getName() + "> " + message);
                }
            }
            case "run" -> {
                String command = tail(line, 2).replaceFirst("^/", "");
                if (fire(new PlayerCommandPreprocessEvent(online(p, a), "/" + command))) server.runCommand(p, command);
            }
            case "op" -> {
                server.player(a[1]).op = true;
                server.println("Made " + a[1] + " a server operator");
            }
            case "tab" -> {
                CommandSender sender = a[1].equalsIgnoreCase("console") ? server.consoleSender
                        : online((StandInPlayer) server.getPlayerExact(a[1]), a);
                server.println("[tab] " + String.join(", ", server.tabComplete(sender, tail(line, 2))));
            }
            // ─── Deaths, teleports, signs, stats ───
            case "die" -> die(online(p, a), a.length > 2 ? a[2] : null);
            case "teleport" -> {
                Location to = new Location(online(p, a).getWorld(), i(a[2]), i(a[3]), i(a[4]));
                TeleportCause cause = a.length > 5 ? TeleportCause.valueOf(a[5].toUpperCase()) : TeleportCause.COMMAND;
                // The location set is the one given on the line, not read back from the event, so
                // a handler cannot redirect the teleport as it can on Paper.
                if (fire(new PlayerTeleportEvent(p, p.location, to, cause))) p.location = to;
            }
            case "sign" -> {
                String[] lines = Arrays.copyOf(tail(line, 5).split("\\|", -1), 4);
                StandInBlock sign = at(a, 2).as(Material.OAK_SIGN);
                if (fire(new SignChangeEvent(sign, online(p, a),
                        Arrays.stream(lines).<Component>map(l -> Component.text(Objects.requireNonNullElse(l, ""))).toList()))) {
                    set(sign, Material.OAK_SIGN);
                }
            }
            case "level" -> {
                int level = i(a[2]);
                fire(new PlayerLevelChangeEvent(online(p, a), p.level, level));
                p.level = level;
            }
            case "gamemode" -> {
                GameMode mode = GameMode.valueOf(a[2].toUpperCase());
                if (fire(new PlayerGameModeChangeEvent(online(p, a), mode))) p.gameMode = mode;
            }
            // ─── Blocks ───
            case "break" -> {
                StandInBlock b = at(a, 2).as(material(a[5]));
                if (fire(new BlockBreakEvent(b, online(p, a)))) set(b, Material.AIR);
            }
            case "place" -> {
                StandInBlock b = at(a, 2).as(material(a[5]));
                if (fire(new BlockPlaceEvent(b, online(p, a)))) set(b, b.type());
            }
            case "ignite" -> {
                Player igniter = a[1].equalsIgnoreCase("none") ? null : online(p, a);
                StandInBlock b = at(a, 2).as(material(a[5]));
                if (fire(new BlockIgniteEvent(b, igniter))) set(b, Material.FIRE);
            }
            case "burn" -> {
                StandInBlock b = at(a, 1).as(material(a[4]));
                if (fire(new BlockBurnEvent(b))) set(b, Material.AIR);
            }
            case "explode" -> {
                StandInBlock center = at(a, 1);
                List<Block> destroyed = around(center);
                if (fire(new BlockExplodeEvent(center, destroyed))) destroyed.forEach(b -> set((StandInBlock) b, Material.AIR));
            }
            case "fade" -> {
                StandInBlock b = at(a, 1).as(material(a[4]));
                if (fire(new BlockFadeEvent(b))) set(b, Material.AIR);
            }
            case "grow" -> {
                StandInBlock b = at(a, 1).as(material(a[4]));
                if (fire(new BlockGrowEvent(b))) set(b, b.type());
            }
            // Only the event fires: no item is taken from a dispenser or dropped, as a Paper
            // server would do.
            case "dispense" -> fire(new BlockDispenseEvent(at(a, 1).as(Material.DISPENSER), new ItemStack(material(a[4]))));
            // ─── Entities ───
            case "spawn" -> {
                StandInEntity e = StandInEntity.create(EntityType.valueOf(a[1].toUpperCase()),
                        new Location(main(), i(a[2]), i(a[3]), i(a[4])), a.length > 5 ? tail(line, 5) : null);
                // A living entity spawned from the console spawns as by a command.
                if (fire(e instanceof LivingEntity living ? new CreatureSpawnEvent(living, SpawnReason.COMMAND)
                        : new EntitySpawnEvent(e))) {
                    entities.add(e);
                    server.println("Spawned " + e.getType() + " " + e.getUniqueId());
                }
            }
            case "kill" -> {
                Player killer = a[1].equalsIgnoreCase("none") ? null : online(p, a);
                Living victim = living(a[2]);
                victim.killer = killer;
                victim.lastDamageCause = killer != null
                        ? new EntityDamageByEntityEvent(killer, victim, DamageCause.ENTITY_ATTACK, victim.health) : null;
                // Drops are always empty and the experience is always 5, where a Paper server
                // derives both from the entity that died.
                if (fire(new EntityDeathEvent(victim, new ArrayList<>(), 5))) entities.remove(victim);
            }
            case "hit" -> {
                Entity target = server.getPlayerExact(a[2]) != null ? server.getPlayerExact(a[2]) : entity(a[2]);
                double damage = Double.parseDouble(a[3]);
                EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(online(p, a), target, DamageCause.ENTITY_ATTACK, damage);
                // Health loses the raw damage given on the line: the code reads nothing back from
                // the event, and no armour reduces it, as both would on a Paper server.
                if (fire(hit) && target instanceof Living l) {
                    l.health = Math.max(0, l.health - damage);
                    l.lastDamageCause = hit;
                }
            }
            case "tame" -> fire(new EntityTameEvent(living(a[2]), online(p, a)));
            case "breed" -> {
                EntityType type = EntityType.valueOf(a[2].toUpperCase());
                Location l = online(p, a).location;
                Living child = (Living) StandInEntity.create(type, l, null);
                // Both parents are created fresh for the event rather than taken from spawned
                // entities, so handlers never see mobs the console spawned.
                if (fire(new EntityBreedEvent(child, (Living) StandInEntity.create(type, l, null),
                        (Living) StandInEntity.create(type, l, null), p, p.inventory.contents[0]))) entities.add(child);
            }
            case "creeper" -> {
                StandInBlock center = at(a, 1);
                List<Block> destroyed = around(center);
                if (fire(new EntityExplodeEvent(StandInEntity.create(EntityType.CREEPER, center.getLocation(), null),
                        destroyed, 1f))) destroyed.forEach(b -> set((StandInBlock) b, Material.AIR));
            }
            // ─── Inventories ───
            case "give" -> online(p, a).inventory.contents[0] = new ItemStack(material(a[2]), a.length > 3 ? i(a[3]) : 1);
            case "pickup" -> {
                var item = new StandInEntity.ItemEntity(new ItemStack(material(a[2]), a.length > 3 ? i(a[3]) : 1),
                        online(p, a).location);
                if (fire(new EntityPickupItemEvent(p, item))) p.inventory.add(item.getItemStack());
            }
            case "drop" -> {
                ItemStack hand = online(p, a).inventory.contents[0];
                if (hand == null) throw new IllegalArgumentException(a[1] + " has nothing in the main hand");
                if (fire(new PlayerDropItemEvent(p, new StandInEntity.ItemEntity(hand, p.location)))) {
                    p.inventory.contents[0] = null;
                }
            }
            case "click" -> {
                int slot = i(a[2]);
                fire(new InventoryClickEvent(online(p, a), p.inventory, slot < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER,
                        slot, p.inventory.contents[slot]));
            }
            case "craft" -> {
                ItemStack result = new ItemStack(material(a[2]));
                if (fire(new CraftItemEvent(() -> result, online(p, a), new StandInInventory(InventoryType.WORKBENCH), 0))) {
                    p.inventory.add(result);
                }
            }
            case "enchant" -> {
                ItemStack item = online(p, a).inventory.contents[0];
                Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(a[2].toLowerCase()));
                if (item == null || enchantment == null) throw new IllegalArgumentException("needs an item in the main hand and a known enchantment");
                Map<Enchantment, Integer> add = new HashMap<>(Map.of(enchantment, i(a[3])));
                if (fire(new EnchantItemEvent(p, new StandInInventory(InventoryType.ENCHANTING), item, i(a[3]), add))) {
                    add.forEach(item::addUnsafeEnchantment);
                }
            }
            case "anvil" -> {
                ItemStack result = new ItemStack(material(a[2]));
                var anvil = new StandInInventory.Anvil(a.length > 3 ? i(a[3]) : 1);
                // The result is added without charging the anvil's repair cost in levels, which a
                // Paper server takes from the player.
                if (fire(new InventoryClickEvent(online(p, a), anvil, SlotType.RESULT, 2, result))) p.inventory.add(result);
            }
            case "trade" -> {
                MerchantRecipe recipe = new MerchantRecipe(new ItemStack(material(a[2])));
                recipe.addIngredient(new ItemStack(Material.EMERALD));
                // The emerald ingredient is never taken from the player's inventory, whereas a
                // real trade consumes it.
                if (fire(new InventoryClickEvent(online(p, a), new StandInInventory.Merchant(recipe), SlotType.RESULT, 2,
                        recipe.getResult()))) p.inventory.add(recipe.getResult());
            }
            // ─── Worlds ───
            case "load" -> {
                if (server.worlds.containsKey(a[1])) throw new IllegalArgumentException(a[1] + " is already loaded");
                StandInWorld w = new StandInWorld(a[1]);
                server.worlds.put(a[1], w);
                fire(new WorldLoadEvent(w));
            }
            case "unload" -> {
                if (fire(new WorldUnloadEvent(world(a[1])))) server.worlds.remove(a[1]);
            }
            // Only the event fires: the world's weather is left as it was even when no handler
            // cancels, whereas Paper would start or stop the storm.
            case "weather" -> fire(new WeatherChangeEvent(world(a[1]), switch (a[2]) {
                case "rain" -> true;
                case "clear" -> false;
                default -> throw new IllegalArgumentException("weather is rain or clear");
            }));
            // The bolt is passed to the event but never added to the world or to the spawned
            // entities, so it strikes nothing.
            case "lightning" -> fire(new LightningStrikeEvent(world(a[1]),
                    new StandInEntity.Lightning(new Location(world(a[1]), i(a[2]), i(a[3]), i(a[4]))),
                    LightningStrikeEvent.Cause.COMMAND));
            case "portal" -> {
                StandInWorld w = world(a[1]);
                List<BlockState> frame = new ArrayList<>();
                for (int dx = 0; dx < 2; dx++) {
                    for (int dy = 0; dy < 3; dy++) frame.add(w.blockAt(i(a[2]) + dx, i(a[3]) + dy, i(a[4])).as(Material.NETHER_PORTAL));
                }
                if (fire(new PortalCreateEvent(frame, w, PortalCreateEvent.CreateReason.FIRE))) {
                    frame.forEach(b -> set((StandInBlock) b, Material.NETHER_PORTAL));
                }
            }
            default -> server.println("Unknown command or verb: " + a[0]);
        }
    }

    private void quit(StandInPlayer p, QuitReason reason) {
        server.callEvent(new PlayerQuitEvent(p, reason));
        p.online = false;
        p.playedBefore = true;
        server.println(p.getName() + " left the game");
    }

    /** The killer is an online player or an entity type; the inventory drops. */
    private void die(StandInPlayer p, String killerName) {
        Entity killer = killerName == null ? null : server.getPlayerExact(killerName) != null
                ? server.getPlayerExact(killerName) : StandInEntity.create(EntityType.valueOf(killerName.toUpperCase()), p.location, null);
        p.killer = killer instanceof Player k ? k : null;
        p.lastDamageCause = killer != null ? new EntityDamageByEntityEvent(killer, p, DamageCause.ENTITY_ATTACK, p.health) : null;
        String message = killer == null ? p.getName() + " died" : p.getName() + " was slain by "
                + (killer instanceof Player k ? k.getName() : killer.getType().name());
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(p.inventory.contents).filter(Objects::nonNull).toList());
        if (fire(new PlayerDeathEvent(p, drops, Math.min(100, p.level * 7), Component.text(message)))) {
            Arrays.fill(p.inventory.contents, null);
            p.level = 0;
            p.killer = null;
            server.println(message);
        }
    }

    /** Fires the event; true unless a handler cancelled it. */
    private boolean fire(Event event) {
        return !server.callEvent(event).isCancelled();
    }

    private static StandInPlayer online(StandInPlayer p, String[] a) {
        if (p == null) throw new IllegalArgumentException(a[1] + " is not online");
        return p;
    }

    /** The rest of the line after the first n words, spacing kept. */
    private static String tail(String line, int n) {
        String rest = line.stripLeading();
        for (int k = 0; k < n; k++) rest = rest.replaceFirst("^\\S+\\s?", "");
        return rest;
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private static Material material(String name) { return Material.valueOf(name.toUpperCase()); }

    private StandInWorld main() { return world("world"); }

    private StandInWorld world(String name) {
        StandInWorld w = server.worlds.get(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private StandInBlock at(String[] a, int from) { return main().blockAt(i(a[from]), i(a[from + 1]), i(a[from + 2])); }

    private void set(StandInBlock b, Material type) { b.world().set(b.x(), b.y(), b.z(), type); }

    /** The blocks an explosion at the centre destroys: the centre and its six neighbours, where not AIR. */
    private List<Block> around(StandInBlock c) {
        List<Block> blocks = new ArrayList<>();
        // The seven positions are fixed, whereas a Paper explosion chooses blocks by its power and
        // so reaches much farther.
        int[][] offsets = {{0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] o : offsets) {
            StandInBlock b = c.world().blockAt(c.x() + o[0], c.y() + o[1], c.z() + o[2]);
            if (b.type() != Material.AIR) blocks.add(b);
        }
        return blocks;
    }

    /** The latest spawned entity with that custom name or type. */
    private StandInEntity entity(String ref) {
        for (int k = entities.size() - 1; k >= 0; k--) {
            StandInEntity e = entities.get(k);
            String name = e.customName() != null ? StandInServer.plain(e.customName()) : null;
            if (ref.equalsIgnoreCase(name) || ref.equalsIgnoreCase(e.getType().name())) return e;
        }
        throw new IllegalArgumentException("no entity " + ref + "; spawn one first");
    }

    private Living living(String ref) {
        if (entity(ref) instanceof Living l) return l;
        throw new IllegalArgumentException(ref + " is not a living entity");
    }
}
