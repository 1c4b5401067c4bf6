/*
 * Supplies the bot token, the API URL, the database credentials and the UDP reply host. Each
 * getter re-reads its environment variable on every call and falls back to a fixed value when the
 * variable is unset.
 */
package DataLayer;

import discord4j.rest.route.Routes;

/**
 * the settings, read from environment variables; each default works on this machine
 */
public class settings {

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        // Only an unset variable, for which getenv returns null, falls back; a variable that is
        // set is returned as it is.
        return value == null ? fallback : value;
    }

    public String getDiscordToken() {
        return env("DISCORD_TOKEN", "");
    }

    public String getDiscordApiUrl() {
        return env("DISCORD_API_URL", Routes.BASE_URL);
    }

    public String getMysqlUrl() {
        return env("MYSQL_URL", "jdbc:mariadb://127.0.0.1:3306/test");
    }

    public String getMysqlUser() {
        return env("MYSQL_USER", "root");
    }

    public String getMysqlPassword() {
        return env("MYSQL_PASSWORD", "");
    }

    public String getUdpReplyHost() {
        return env("UDP_REPLY_HOST", "127.0.0.1");
    }
}
