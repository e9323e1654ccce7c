/* Stand-in for the server API (Bukkit/Paper): only what the plugin calls; not the real API. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
