/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit.command;

import java.util.Set;

import org.bukkit.permissions.PermissionAttachmentInfo;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
    boolean isOp();
    void setOp(boolean value);
}
