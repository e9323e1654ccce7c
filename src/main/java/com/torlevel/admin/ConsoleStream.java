/*
 * Collects console output by hanging a handler on the root java.util.logging logger, then sends it
 * to every site as plugin/console on an async Bukkit timer. The handler formats each record and
 * appends it to the shared buffer under that buffer's lock. push copies and clears the buffer
 * under the same lock, then sends. start adds the handler and the timer, and stop removes both, so
 * the two are meant to be called as a pair.
 */
package com.torlevel.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * 控制台推送：在根日志上挂一个 Handler 收集控制台输出，每 console-stream.interval 秒推送到面板。
 */
public class ConsoleStream {

    private final McswAdminPlugin plugin;
    private final List<String> buffer = new ArrayList<>();
    /**
     * At most 200 lines wait between pushes. Once the buffer is full, new records are dropped
     * rather than replacing old ones, so the earliest lines of a burst are the ones kept.
     */
    private static final int MAX_BUFFER = 200;
    private final SimpleFormatter formatter = new SimpleFormatter();
    private BukkitTask task;

    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            String name = record.getLoggerName();
            // A record from logger mcswadmin at INFO comes out as "[HH:MM:SS INFO]: [mcswadmin]
            // text". A null or empty logger name leaves out the bracketed name.
            String line = String.format("[%tT %s]: %s%s", record.getMillis(), record.getLevel(),
                    name == null || name.isEmpty() ? "" : "[" + name + "] ", formatter.formatMessage(record));
            synchronized (buffer) {
                if (buffer.size() < MAX_BUFFER) {
                    buffer.add(line);
                }
            }
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };

    public ConsoleStream(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        Logger.getLogger("").addHandler(handler);
        // The interval is in seconds and defaults to 2. Multiplying by 20 turns it into ticks, so
        // 2 s becomes 40 ticks, used for both the first delay and the period.
        int interval = plugin.getConfig().getInt("console-stream.interval", 2);
        task = new BukkitRunnable() {
            @Override
            public void run() {
                push();
            }
        }.runTaskTimerAsynchronously(plugin, interval * 20L, interval * 20L);
    }

    public void stop() {
        Logger.getLogger("").removeHandler(handler);
        if (task != null) {
            task.cancel();
        }
    }

    private void push() {
        JsonArray lines = new JsonArray();
        synchronized (buffer) {
            // Returning here on an empty buffer means no request is made when nothing was logged
            // since the last push.
            if (buffer.isEmpty()) return;
            buffer.forEach(lines::add);
            buffer.clear();
        }
        JsonObject body = new JsonObject();
        body.add("lines", lines);
        // The send happens after the synchronized block, so logging threads only ever wait for the
        // copy and clear, never for the network call.
        plugin.pushToAll("plugin/console", body.toString());
    }
}
