/*
 * Collects in-game chat, console "say" commands and player "/say" commands into a shared buffer as
 * they happen. Each time the task runs, it empties the buffer and sends everything collected as
 * one JSON batch to the "plugin/chat-sync" endpoint. The buffer is guarded by its own lock because
 * chat events can fire off the main thread. Between runs at most 200 messages are kept, and any
 * beyond that are dropped.
 */
package com.torlevel.admin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class ChatSyncTask extends BukkitRunnable implements Listener {

    private final McswAdminPlugin plugin;
    private final List<ChatMsg> buffer = new ArrayList<>();
    /**
     * Once the buffer holds 200 messages, new ones are silently discarded until the next run
     * empties it.
     */
    private static final int MAX_BUFFER = 200;

    public ChatSyncTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player player = e.getPlayer();
        String uid = plugin.getUidCache().get(player.getUniqueId());
        // Players with no cached uid are sent with an empty uid.
        if (uid == null) uid = "";

        synchronized (buffer) {
            if (buffer.size() < MAX_BUFFER) {
                buffer.add(new ChatMsg(uid, player.getName(), e.getMessage()));
            }
        }
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent e) {
        String cmd = e.getCommand().trim();
        // Needs "say " (any case) followed by text. For example "say hi" sends "hi", while "say"
        // alone or "say   " is ignored.
        if (cmd.length() <= 4 || !cmd.toLowerCase().startsWith("say ")) return;
        String msg = cmd.substring(4).trim();
        if (msg.isEmpty()) return;

        synchronized (buffer) {
            if (buffer.size() < MAX_BUFFER) {
                buffer.add(new ChatMsg("", "Server", msg));
            }
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        String cmd = e.getMessage().trim();
        // Same rule as console "say", but the prefix is "/say ", five characters long.
        if (cmd.length() <= 5 || !cmd.toLowerCase().startsWith("/say ")) return;
        String msg = cmd.substring(5).trim();
        if (msg.isEmpty()) return;

        Player player = e.getPlayer();
        String uid = plugin.getUidCache().get(player.getUniqueId());
        if (uid == null) uid = "";

        synchronized (buffer) {
            if (buffer.size() < MAX_BUFFER) {
                buffer.add(new ChatMsg(uid, player.getName(), msg));
            }
        }
    }

    @Override
    public void run() {
        List<ChatMsg> toSend;
        // The batch is copied and the buffer cleared under the lock, so the JSON building and
        // pushing below do not block event handlers.
        synchronized (buffer) {
            // An empty buffer sends nothing.
            if (buffer.isEmpty()) return;
            toSend = new ArrayList<>(buffer);
            buffer.clear();
        }

        // Builds output such as {"messages":[{"uid":"7","username":"Steve","message":"hi"}]}, in
        // the order the messages arrived.
        StringBuilder sb = new StringBuilder("{\"messages\":[");
        boolean first = true;
        for (ChatMsg msg : toSend) {
            if (!first) sb.append(",");
            first = false;
            sb.append("{\"uid\":\"").append(escape(msg.uid)).append("\"");
            sb.append(",\"username\":\"").append(escape(msg.username)).append("\"");
            sb.append(",\"message\":\"").append(escape(msg.message)).append("\"}");
        }
        sb.append("]}");
        plugin.pushToAll("plugin/chat-sync", sb.toString());
    }

    private String escape(String s) {
        // A null field becomes an empty string instead of the text "null".
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static class ChatMsg {
        final String uid;
        final String username;
        final String message;
        ChatMsg(String uid, String username, String message) {
            this.uid = uid;
            this.username = username;
            this.message = message;
        }
    }
}
