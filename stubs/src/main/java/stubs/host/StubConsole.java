/* Stand-in for a Minecraft server's console sender: NOT the real thing. Prints and keeps every message. */
package stubs.host;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class StubConsole implements ConsoleCommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    /** Every message sent to the console, as sent (with § codes). */
    public List<String> messages() { return messages; }

    @Override public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(StubPlayer.strip(message));
    }

    @Override public boolean hasPermission(String name) { return true; }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) {}
}
