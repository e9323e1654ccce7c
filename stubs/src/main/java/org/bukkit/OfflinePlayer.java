/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    boolean isOp();
    void setOp(boolean value);
}
