/*
 * Mirrors LuckPerms action-log entries into the plugin database. Constructing the class subscribes
 * onLogPublish to LogPublishEvent on the LuckPerms event bus, with the plugin as the owner, so no
 * separate register call is needed. Each published entry is split into an actor, a target type and
 * id, an affected-player pair for user targets, and an event type derived from the entry's
 * description. All of this is then written with one insertPluginEvent call.
 */
package de.obsafen.mclogger.paper.listeners;

import de.obsafen.mclogger.paper.PaperLoggerPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.actionlog.Action;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.log.LogPublishEvent;

/**
 * Captures all LuckPerms actions (permission changes, group edits,
 * track changes, metadata updates) via LuckPerms' log publish event
 * and mirrors them into the plugin database.
 */
public class LuckPermsListener {

    private final PaperLoggerPlugin plugin;

    public LuckPermsListener(PaperLoggerPlugin plugin, LuckPerms luckPerms) {
        this.plugin = plugin;

        registerEvents(luckPerms.getEventBus());

        plugin.getLogger().info("[MCLogger] LuckPerms listener registered.");
    }

    private void registerEvents(EventBus bus) {
        // The plugin instance is passed as the owner of the subscription.
        bus.subscribe(plugin, LogPublishEvent.class, this::onLogPublish);
    }

    private void onLogPublish(LogPublishEvent event) {
        Action entry = event.getEntry();

        String actorUuid     = entry.getSource().getUniqueId().toString();
        String actorName     = entry.getSource().getName();
        String targetType    = formatTargetType(entry.getTarget().getType()); // user | group | track
        String targetId      = formatTargetId(entry.getTarget());
        String actionStr     = entry.getDescription();

        // Map to affected player where possible (user targets)
        String targetPlayerUuid = null;
        String targetPlayerName = null;
        // Only user targets have a player to attach; group and track entries leave both
        // target-player fields null but still store their id as target_id.
        if (entry.getTarget().getType() == Action.Target.Type.USER) {
            // A user target without a UUID yields null here instead of throwing.
            targetPlayerUuid = entry.getTarget().getUniqueId().map(UUID::toString).orElse(null);
            targetPlayerName = entry.getTarget().getName();
        }

        String eventType = deriveEventType(actionStr);

        Map<String, Object> details = new HashMap<>();
        details.put("actor_uuid",  actorUuid);
        details.put("actor_name",  actorName);
        details.put("target_type", targetType);
        details.put("target_id",   targetId);
        details.put("action_raw",  actionStr);
        // Stored as whole epoch seconds, so sub-second precision of the LuckPerms timestamp is
        // dropped.
        details.put("timestamp_luckperms", entry.getTimestamp().getEpochSecond());

        plugin.getDb().insertPluginEvent(
                eventType,
                "LuckPerms",
                targetPlayerUuid,
                targetPlayerName,
                actorUuid,
                actorName,
                targetType,
                targetId,
                actionStr, // human-readable summary
                details
        );
    }

    private String formatTargetType(Action.Target.Type type) {
        return switch (type) {
            case USER  -> "user";
            case GROUP -> "group";
            case TRACK -> "track";
        };
    }

    private String formatTargetId(Action.Target target) {
        // Returns the UUID string when the target has one, otherwise the target's name.
        if (target.getUniqueId().isPresent()) {
            return target.getUniqueId().get().toString();
        }
        return target.getName();
    }

    private String deriveEventType(String action) {
        // A missing description maps to luckperms_unknown, which is kept apart from the
        // luckperms_action fallback for unmatched text.
        if (action == null) return "luckperms_unknown";
        // Lowercasing once makes matching case-insensitive; prefixes are then tested in order and
        // the first match wins. For example, "Parent add admin" becomes "parent add admin" and
        // maps to luckperms_parent_add, while text matching no prefix maps to luckperms_action.
        String a = action.toLowerCase();
        if (a.startsWith("permission set"))    return "luckperms_permission_set";
        if (a.startsWith("permission unset"))  return "luckperms_permission_unset";
        if (a.startsWith("parent add"))        return "luckperms_parent_add";
        if (a.startsWith("parent remove"))     return "luckperms_parent_remove";
        if (a.startsWith("meta set"))          return "luckperms_meta_set";
        if (a.startsWith("meta unset"))        return "luckperms_meta_unset";
        if (a.startsWith("group create"))      return "luckperms_group_create";
        if (a.startsWith("group delete"))      return "luckperms_group_delete";
        if (a.startsWith("track create"))      return "luckperms_track_create";
        if (a.startsWith("track delete"))      return "luckperms_track_delete";
        if (a.startsWith("track add"))         return "luckperms_track_add";
        if (a.startsWith("track remove"))      return "luckperms_track_remove";
        return "luckperms_action";
    }
}
