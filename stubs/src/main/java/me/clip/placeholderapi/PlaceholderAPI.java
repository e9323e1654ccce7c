/* Stand-in for PlaceholderAPI: fills a few %player_…% values from the player; not the real plugin. */
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    /**
     * Only lowercase letters and underscores form a placeholder here; PlaceholderAPI itself
     * matches any characters but percent signs between them.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-z_]+)%");

    private PlaceholderAPI() {}

    /** Unknown placeholders stay as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = value(player, m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String value(OfflinePlayer player, String key) {
        if (key.equals("player_name")) return player.getName();
        if (!(player instanceof Player p)) return null;
        return switch (key) {
            case "player_level" -> String.valueOf(p.getLevel());
            case "player_health" -> String.valueOf(p.getHealth());
            case "statistic_deaths" -> String.valueOf(p.getStatistic(Statistic.DEATHS));
            case "statistic_mob_kills" -> String.valueOf(p.getStatistic(Statistic.MOB_KILLS));
            default -> null;
        };
    }
}
