/*
 * Shows an action-bar countdown once per second to a player who has not yet logged in through
 * AuthMe. start reads the login timeout from AuthMe by reflection, falling back to 300 seconds,
 * and schedules the task. Each run stops the task if the player has left, has logged in or has no
 * time left; otherwise it shows the remaining time and decrements it. The AuthMe API method is
 * looked up once and cached in static fields shared by all tasks.
 */
package com.torlevel.admin;

import java.lang.reflect.Method;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * 登录倒计时Action bar显示
 * 从AuthMe读取登录超时时间，每秒刷新
 */
public class LoginCountdownTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;
    private final Player player;
    private int remaining;

    /**
     * Shared by every task; authMeChecked ensures the reflection lookup is attempted only once,
     * even when it fails.
     */
    private static Method isAuthenticatedMethod = null;
    private static boolean authMeChecked = false;

    public LoginCountdownTask(McswAdminPlugin plugin, Player player, int timeoutSeconds) {
        this.plugin = plugin;
        this.player = player;
        this.remaining = timeoutSeconds;
    }

    @Override
    public void run() {
        if (!player.isOnline()) {
            cancel();
            return;
        }

        // 如果已登录，取消倒计时
        if (isAuthenticated(player)) {
            cancel();
            return;
        }

        // With a timeout of 3 the bar shows 0:03, 0:02 and 0:01, then the task cancels; 0:00 is
        // never shown.
        if (remaining <= 0) {
            cancel();
            return;
        }

        // For example, 125 seconds gives 2 and 5, shown as 2:05.
        int minutes = remaining / 60;
        int seconds = remaining % 60;
        String time = String.format("%d:%02d", minutes, seconds);
        String msg = plugin.getLang().get("login.countdown", "time", time);

        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
            TextComponent.fromLegacyText(msg));

        remaining--;
    }

    private boolean isAuthenticated(Player player) {
        if (!authMeChecked) {
            authMeChecked = true;
            try {
                Class<?> apiClass = Class.forName("fr.xephi.authme.api.v3.AuthMeApi");
                isAuthenticatedMethod = apiClass.getMethod("isAuthenticated", Player.class);
            } catch (Exception e) {
                isAuthenticatedMethod = null;
            }
        }
        // Without the AuthMe API every player counts as logged in, so the countdown stops at its
        // first run.
        if (isAuthenticatedMethod == null) return true;
        try {
            Class<?> apiClass = isAuthenticatedMethod.getDeclaringClass();
            // The API instance is fetched on every check; any reflection failure also counts as
            // logged in.
            Object api = apiClass.getMethod("getInstance").invoke(null);
            return (boolean) isAuthenticatedMethod.invoke(api, player);
        } catch (Exception e) {
            return true;
        }
    }

    // 从AuthMe配置读取超时并启动任务
    public static void start(McswAdminPlugin plugin, Player player) {
        if (!plugin.getConfig().getBoolean("login-countdown.enabled", true)) return;

        // 检查AuthMe存在
        if (Bukkit.getPluginManager().getPlugin("AuthMe") == null) return;

        int timeout = 300; // 默认5分钟

        try {
            // 从AuthMe Settings类读取
            Plugin authMe = Bukkit.getPluginManager().getPlugin("AuthMe");
            Object settings = authMe.getClass().getMethod("getSettings").invoke(authMe);
            Object pluginSettings = settings.getClass().getMethod("getPluginSettings").invoke(settings);
            timeout = (int) pluginSettings.getClass().getMethod("getLoginTimeout").invoke(pluginSettings);
        } catch (Exception e) {
            // 读取失败用默认值
            plugin.getLogger().info("使用默认登录超时: " + timeout + "s");
        }

        // A zero or negative timeout means no task is scheduled.
        if (timeout <= 0) return;

        // 每20tick=1秒执行
        new LoginCountdownTask(plugin, player, timeout).runTaskTimer(plugin, 20L, 20L);
    }
}
