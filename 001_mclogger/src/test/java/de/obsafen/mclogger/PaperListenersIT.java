/*
 * Drives one shared Paper host through scripted console commands, with one test per listener area,
 * and checks the rows the logger writes for them. The host starts once before all tests and has a
 * blocking listener added. Because every test writes under the same server name, each keeps its
 * rows apart by names from Host.name or by a random x coordinate from someX. Each test runs
 * commands, waits on Db for the expected rows, and then compares them column by column or as a set
 * of strings built by joined.
 */
package de.obsafen.mclogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Players acting on the stand-in server, and the rows each Paper listener writes for them. */
class PaperListenersIT {

    /**
     * All tests share this server name, so server_events queries also filter by a player-specific
     * message prefix.
     */
    static final String SERVER = Host.name("it-ev-");
    static Host host;

    /** Another plug-in that forbids breaking obsidian. */
    public static class NoObsidian implements Listener {
        /**
         * LOWEST priority runs this handler before handlers at higher priorities, so the break is
         * already cancelled when the logger sees it. everyBlockEventType therefore expects no row
         * for the obsidian break at y 72.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onBreak(BlockBreakEvent event) {
            if (event.getBlock().getType() == Material.OBSIDIAN) event.setCancelled(true);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        host = Host.paper(SERVER);
        // registerEvents takes an owning plug-in, and this one is owned by LuckPerms rather than
        // MCLogger. It stays registered for every test in this class.
        host.server.registerEvents(new NoObsidian(), host.server.getPlugin("LuckPerms"));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * The random x lies between 1,000,000 and 1,999,999. It keeps the block and entity rows of one
     * run apart from earlier rows in the same tables, because those queries filter by x rather
     * than by player.
     */
    static int someX() {
        return ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000);
    }

    /**
     * Each row becomes its values joined by spaces, with SQL NULL written as null; for example
     * {event_type=player_join, f=1, r=null, c=null} gives "player_join 1 null null". The result is
     * a set, so row order does not matter and identical rows count once. The words follow the
     * map's column order, as do the tests that compare values() lists.
     */
    static Set<String> joined(List<Map<String, Object>> rows) {
        return rows.stream().map(r -> r.values().stream().map(String::valueOf).collect(Collectors.joining(" ")))
                .collect(Collectors.toSet());
    }

    @Test
    void sessions() {
        String p = Host.name("Se");
        host.run("join " + p + " 10.1.2.3");
        Map<String, Object> player = Db.await("SELECT ip_address, locale, is_op FROM players WHERE username = ?", p);
        // The join gives an IP but no locale, yet the row must hold en-US and is_op false. This
        // list comparison relies on values() keeping the SELECT column order.
        assertEquals(List.of("10.1.2.3", "en-US", false), new ArrayList<>(player.values()));
        // This pause between the first join and the quit lets playtime_sec reach at least 1, which
        // the last assertion checks.
        Db.sleep(1100);
        host.run("quit " + p, "join " + p, "kick " + p + " too loud");

        // The message starts with the player name, so LIKE p + ' %' ties shared server_events rows
        // to this player.
        assertEquals(p + " joined the game", Db.await("SELECT JSON_VALUE(details, '$.join_message') m FROM server_events "
                + "WHERE server_name = ? AND event_type = 'player_join' AND message LIKE ?", SERVER, p + " %").get("m"));
        String events = "SELECT event_type, JSON_VALUE(details, '$.first_join') f, JSON_VALUE(details, '$.reason') r, "
                + "JSON_VALUE(details, '$.cause') c FROM server_events WHERE server_name = ? AND message LIKE ?";
        // The two joins give first_join 1 and then 0. The quit and the kick each give a
        // player_quit row, with reasons DISCONNECTED and KICKED. The kick also gives its own row
        // with the given reason and cause KICK_COMMAND, making five rows in all.
        assertEquals(Set.of("player_join 1 null null", "player_join 0 null null", "player_quit null DISCONNECTED null",
                        "player_quit null KICKED null", "player_kick null too loud KICK_COMMAND"),
                joined(Db.await(5, events, SERVER, p + " %")));
        Object playtime = Db.await("SELECT JSON_VALUE(details, '$.playtime_sec') t FROM server_events WHERE server_name = ? "
                + "AND event_type = 'player_quit' AND JSON_VALUE(details, '$.reason') = 'DISCONNECTED' AND message LIKE ?", SERVER, p + " %").get("t");
        assertTrue(Integer.parseInt((String) playtime) >= 1, "playtime " + playtime);
    }

    @Test
    void chatAndCommands() {
        String p = Host.name("Cc");
        host.run("join " + p, "chat " + p + " hello there");
        assertEquals(List.of("world", "hello there", "global", SERVER),
                new ArrayList<>(Db.await("SELECT world, message, channel, server_name FROM player_chat WHERE player_name = ?", p).values()));
        Object uuid = Db.await("SELECT uuid FROM players WHERE username = ?", p).get("uuid");
        // The teleport sets the position that the command row records: 5, 70, -3 in world. The
        // output must also show the command sent on mclogger:logged as uuid|command, the same form
        // VelocityProxyIT sends on that channel.
        String out = host.run("teleport " + p + " 5 70 -3", "run " + p + " spawn home");
        assertEquals(List.of("/spawn home", "world", 5.0, 70.0, -3.0),
                new ArrayList<>(Db.await("SELECT command, world, x, y, z FROM player_commands WHERE player_name = ?", p).values()));
        assertTrue(out.contains("[plugin message mclogger:logged via " + p + "] " + uuid + "|/spawn home"), out);
    }

    @Test
    void deaths() {
        String killer = Host.name("Ki");
        String victim = Host.name("Vi");
        // The victim dies twice: first at level 4 holding 3 diamonds and killed by the killer,
        // then with no killer.
        host.run("join " + killer, "join " + victim, "give " + victim + " DIAMOND 3", "level " + victim + " 4",
                "die " + victim + " " + killer, "die " + victim);
        // Ordering by exp_level DESC puts the level-4 death first. The second row is expected with
        // level 0 and null items_lost.
        List<Map<String, Object>> deaths = Db.await(2, "SELECT cause, killer_name, killer_type, exp_level, items_lost, death_message "
                + "FROM player_deaths WHERE player_name = ? ORDER BY exp_level DESC", victim);
        assertEquals(List.of("ENTITY_ATTACK", killer, "PLAYER", 4, "{\"DIAMOND\":3}", victim + " was slain by " + killer),
                new ArrayList<>(deaths.get(0).values()));
        // The killer is checked by uuid against the killer's players row, not only by name.
        assertEquals(Db.await("SELECT uuid FROM players WHERE username = ?", killer).get("uuid"),
                Db.await("SELECT killer_uuid FROM player_deaths WHERE player_name = ? AND killer_uuid IS NOT NULL", victim).get("killer_uuid"));
        assertEquals(Arrays.asList("UNKNOWN", null, null, 0, null, victim + " died"), new ArrayList<>(deaths.get(1).values()));
        // A player's death must not also be written to entity_events under that player's uuid.
        Db.none("SELECT e.id FROM entity_events e JOIN players p ON p.uuid = e.entity_uuid WHERE p.username = ?", victim);
    }

    @Test
    void teleportsSignsAndStats() {
        String p = Host.name("Tp");
        host.run("join " + p, "teleport " + p + " 100 70 -20 ENDER_PEARL", "sign " + p + " 1 65 2 Hello|World||!",
                "level " + p + " 5", "gamemode " + p + " creative");
        // The teleport starts from 0, 64, 0 in world, where the joined player stands. The sign
        // text splits on | into four lines, and the third is empty.
        assertEquals(List.of("world", 0.0, 64.0, 0.0, "world", 100.0, 70.0, -20.0, "ENDER_PEARL"), new ArrayList<>(Db.await(
                "SELECT from_world, from_x, from_y, from_z, to_world, to_x, to_y, to_z, cause FROM player_teleports WHERE player_name = ?", p).values()));
        assertEquals(List.of(1, 65, 2, "Hello", "World", "", "!"), new ArrayList<>(Db.await(
                "SELECT x, y, z, line1, line2, line3, line4 FROM sign_edits WHERE player_name = ?", p).values()));
        // Two stat rows are expected: level 0 to 5 and gamemode SURVIVAL to CREATIVE.
        assertEquals(Set.of("level_change 0 5", "gamemode_change SURVIVAL CREATIVE"), joined(Db.await(2,
                "SELECT event_type, old_value, new_value FROM player_stats WHERE player_name = ?", p)));
    }

    @Test
    void everyBlockEventType() {
        String p = Host.name("Bl");
        int x = someX();
        host.run("join " + p, "give " + p + " DIAMOND_PICKAXE", "enchant " + p + " silk_touch 1",
                "break " + p + " " + x + " 64 0 STONE", "place " + p + " " + x + " 65 0 OAK_LOG",
                "ignite " + p + " " + x + " 66 0 AIR", "ignite none " + x + " 67 0 AIR", "burn " + x + " 65 0 OAK_LOG",
                "place " + p + " " + x + " 70 0 RED_BED", "place " + p + " " + (x + 1) + " 70 0 STONE", "explode " + x + " 70 0",
                "fade " + x + " 68 0 ICE", "grow " + x + " 69 0 WHEAT", "dispense " + x + " 71 0 ARROW",
                "break " + p + " " + x + " 72 0 OBSIDIAN");
        String byType = "SELECT event_type, COUNT(*) n, COUNT(player_name) players, MAX(tool) tool, MAX(is_silk) silk "
                + "FROM block_events WHERE x IN (?, ?) AND z = 0 GROUP BY event_type";
        // Twelve rows are expected: break 1, place 3, ignite 2, burn 1, explode 2, fade 1, grow 1
        // and dispense 1. x + 1 is queried for the stone placed beside the bed, which the
        // explosion at x, 70 also destroys.
        Db.await(12, "SELECT id FROM block_events WHERE x IN (?, ?) AND z = 0", x, x + 1);
        // COUNT(player_name) counts only rows with a player, so ignite has 2 rows but 1 player,
        // since "ignite none" has none. The tool is set only for the silk-touch pickaxe on break
        // and the dispensed arrow, and is_silk only on that break.
        assertEquals(Set.of("break 1 1 DIAMOND_PICKAXE 1", "place 3 3 null 0", "ignite 2 1 null 0", "burn 1 0 null 0",
                "explode 2 0 null 0", "fade 1 0 null 0", "grow 1 0 null 0", "dispense 1 0 ARROW 0"),
                joined(Db.rows(byType, x, x + 1)));
        // Of the two explode rows, the one at x is the bed.
        assertEquals("minecraft:red_bed", Db.await("SELECT block_data FROM block_events WHERE event_type = 'explode' AND x = ?", x).get("block_data"));
        // NoObsidian cancelled the obsidian break at y 72, so that break must leave no row.
        Db.none("SELECT id FROM block_events WHERE x = ? AND y = 72", x);
    }

    @Test
    void entityEvents() {
        String p = Host.name("En");
        String q = Host.name("Pv");
        String zombie = Host.name("Z");
        String wolf = Host.name("W");
        int x = someX();
        host.run("join " + p, "join " + q, "spawn ZOMBIE " + x + " 64 0 " + zombie, "spawn ARMOR_STAND " + x + " 64 0",
                "spawn ITEM " + x + " 64 0", "spawn EXPERIENCE_ORB " + x + " 64 0", "spawn ARROW " + x + " 64 0",
                "hit " + p + " " + zombie + " 4", "hit " + p + " " + q + " 6.5", "kill " + p + " " + zombie,
                "spawn WOLF " + x + " 64 0 " + wolf, "tame " + p + " " + wolf, "give " + p + " WHEAT", "breed " + p + " COW",
                "place " + p + " " + x + " 60 0 TNT", "creeper " + x + " 60 0");
        String atX = "SELECT event_type, entity_type, player_name, cause, damage, JSON_VALUE(details, '$.has_ai') ai, "
                + "JSON_VALUE(details, '$.blocks_destroyed') blocks, JSON_VALUE(details, '$.spawn_reason') reason "
                + "FROM entity_events WHERE x = ? AND z = 0";
        // Seven rows at x are expected, and the item, orb and arrow spawns are not among them.
        // Once seven rows are there, the pause gives any extra row time to arrive before the exact
        // set comparison.
        Db.await(7, atX, x);
        Db.sleep(1000);
        // has_ai is 1 for the zombie and the wolf and 0 for the armor stand. The creeper explosion
        // at x, 60 reports 1 destroyed block, the TNT placed there.
        assertEquals(Set.of("spawn ZOMBIE null null 0.0 1 null COMMAND", "spawn ARMOR_STAND null null 0.0 0 null COMMAND",
                "damage ZOMBIE " + p + " ENTITY_ATTACK 4.0 null null null", "death ZOMBIE " + p + " ENTITY_ATTACK 0.0 null null null",
                "spawn WOLF null null 0.0 1 null COMMAND", "tame WOLF " + p + " null 0.0 null null null",
                "explode CREEPER null null 0.0 null 1 null"), joined(Db.rows(atX, x)));
        assertEquals(zombie, Db.await("SELECT entity_name FROM entity_events WHERE event_type = 'death' AND x = ?", x).get("entity_name"));
        // The breed row is found by player because it is not filtered by x.
        assertEquals(List.of("COW", "COW", "WHEAT"), new ArrayList<>(Db.await("SELECT JSON_VALUE(details, '$.mother') m, "
                + "JSON_VALUE(details, '$.father') f, JSON_VALUE(details, '$.bred_with') w FROM entity_events "
                + "WHERE event_type = 'breed' AND player_name = ?", p).values()));
        // A hit on a player goes to player_stats as pvp_hit, with old_value holding the victim's
        // uuid and new_value the name. 13.5 is 20 health minus the 6.5 damage.
        assertEquals(List.of(Db.await("SELECT uuid FROM players WHERE username = ?", q).get("uuid"), q, "13.5"),
                new ArrayList<>(Db.await("SELECT old_value, new_value, JSON_VALUE(details, '$.victim_health_after') h "
                + "FROM player_stats WHERE event_type = 'pvp_hit' AND player_name = ?", p).values()));
        // The hit on q must not also appear in entity_events.
        Db.none("SELECT e.id FROM entity_events e JOIN players p ON p.uuid = e.entity_uuid WHERE p.username = ?", q);
    }

    @Test
    void everyInventoryEventTypeOnce() {
        String p = Host.name("In");
        host.run("join " + p, "pickup " + p + " APPLE 5", "give " + p + " IRON_SWORD", "drop " + p, "give " + p + " BOOK",
                "click " + p + " 0", "craft " + p + " CRAFTING_TABLE", "give " + p + " DIAMOND_SWORD", "enchant " + p + " sharpness 3",
                "anvil " + p + " IRON_PICKAXE 4", "trade " + p + " BREAD");
        String rows = "SELECT event_type, item_type, item_amount, slot, inventory_type, item_meta FROM inventory_events WHERE player_name = ?";
        // Seven rows are expected, one per event type, and the give commands only supply items.
        // The pause then lets any extra row show up in the exact comparison.
        Db.await(7, rows, p);
        Db.sleep(1000);
        // Slot -1 stands where no slot applies. item_meta holds JSON per type: cost and
        // enchantments for enchant, repair_cost for anvil, and ingredients for trade.
        assertEquals(Set.of("pickup APPLE 5 -1 PLAYER null", "drop IRON_SWORD 1 -1 PLAYER null", "click BOOK 1 0 PLAYER null",
                "craft CRAFTING_TABLE 1 0 WORKBENCH null",
                "enchant DIAMOND_SWORD 1 -1 ENCHANTING {\"cost\":3,\"enchantments\":{\"sharpness\":3}}",
                "anvil IRON_PICKAXE 1 2 ANVIL {\"repair_cost\":4}", "trade BREAD 1 2 MERCHANT {\"ingredients\":{\"EMERALD\":1}}"),
                joined(Db.rows(rows, p)));
    }

    @Test
    void worldEventsWithAndWithoutPosition() {
        String w = Host.name("w");
        // world_events is filtered by this world name. The load and unload rows carry no position,
        // while lightning and portal carry one.
        host.run("load " + w, "weather " + w + " rain", "lightning " + w + " 3 64 4", "portal " + w + " 10 64 10", "unload " + w);
        assertEquals(Set.of("world_load null null null null", "weather_change null null null {\"weather\":\"rain\"}",
                        "lightning_strike 3.0 64.0 4.0 {\"cause\":\"COMMAND\"}",
                        "portal_create 10.0 64.0 10.0 {\"reason\":\"FIRE\",\"blocks\":6}", "world_unload null null null null"),
                joined(Db.await(5, "SELECT event_type, x, y, z, details FROM world_events WHERE world = ?", w)));
    }
}
