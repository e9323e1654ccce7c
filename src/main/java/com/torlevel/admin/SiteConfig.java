/*
 * Holds one endpoint's fixed settings, which are name, URL, key and role, together with the
 * mutable connection status that pings write and the API client attached when the site is added.
 */
package com.torlevel.admin;

/**
 * Represents a single bridge endpoint.
 */
public class SiteConfig {
    private final String name;
    private final String url;
    private final String key;
    /**
     * The role is lower-cased, and null defaults to primary. Any other text matches none of the
     * three checks, so such a site is still pinged and registered but is never made active and
     * never gets monitor pushes.
     */
    private final String role;      // "primary", "backup", "monitor"

    // status (updated by pingAll)
    private volatile boolean connected = false;
    /**
     * Both timestamps are epoch milliseconds, and 0 means the event has not happened yet.
     */
    private volatile long lastSuccess = 0;
    private volatile long lastAttempt = 0;
    private volatile int failCount = 0;

    // runtime only
    private ApiClient client;

    public SiteConfig(String name, String url, String key, String role) {
        // When no name is given, the URL is used as the name.
        this.name = name != null ? name : url;
        this.url = url;
        this.key = key;
        this.role = role != null ? role.toLowerCase() : "primary";
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getKey() { return key; }
    public String getRole() { return role; }

    public boolean isConnected() { return connected; }
    public void setConnected(boolean v) { this.connected = v; }

    public long getLastSuccess() { return lastSuccess; }
    public void setLastSuccess(long v) { this.lastSuccess = v; }

    public long getLastAttempt() { return lastAttempt; }
    public void setLastAttempt(long v) { this.lastAttempt = v; }

    public int getFailCount() { return failCount; }
    /**
     * Counts consecutive failures, because each successful ping resets the count to zero.
     */
    public void incrementFailCount() { this.failCount++; }
    public void resetFailCount() { this.failCount = 0; }

    public ApiClient getClient() { return client; }
    public void setClient(ApiClient c) { this.client = c; }

    public boolean isPrimary() { return "primary".equalsIgnoreCase(role); }
    public boolean isBackup() { return "backup".equalsIgnoreCase(role); }
    public boolean isMonitor() { return "monitor".equalsIgnoreCase(role); }
}
