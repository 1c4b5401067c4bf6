/*
 * Stores and reads the learned sentences in one SQL table, Sentences, which pairs an
 * auto-increment id with a utf8mb4 text column. Each method opens its own connection from the URL,
 * user and password that settings returns, and closes it through try-with-resources. Any
 * SQLException is wrapped in CustomError with a short message. getAllStrings and
 * InsertMYSQLStrings assume createTables has already run, since both name the table directly.
 */
package DataLayer;

import QuareNor.CustomError;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * stores the learned sentences in MYSQL
 */
public class DataMapper {

    /**
     * A new connection is opened on every call and nothing is pooled, so the caller owns it and
     * must close it.
     */
    private static Connection getConnection() throws SQLException {
        settings s = new settings();
        return DriverManager.getConnection(s.getMysqlUrl(), s.getMysqlUser(), s.getMysqlPassword());
    }

    public static void createTables() throws CustomError {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS makes repeated calls harmless, which Bot.clearTable and the tests rely
            // on. utf8mb4 keeps four-byte characters such as emoji.
            statement.execute("CREATE TABLE IF NOT EXISTS Sentences (id INT AUTO_INCREMENT PRIMARY KEY, "
                    + "Strings TEXT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci NOT NULL)");
        } catch (SQLException ex) {
            throw new CustomError("failed creating the tables", ex);
        }
    }

    public static Map<Integer, String> getAllStrings() throws CustomError {
        // LinkedHashMap keeps the ORDER BY id order, so callers get the rows in ascending id
        // order; the ids may have gaps.
        Map<Integer, String> allStrings = new LinkedHashMap<>();
        try (Connection connection = getConnection(); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT id, Strings FROM Sentences ORDER BY id")) {
            while (resultSet.next()) {
                allStrings.put(resultSet.getInt(1), resultSet.getString(2));
            }
        } catch (SQLException ex) {
            throw new CustomError("failed reading the stored strings", ex);
        }
        return allStrings;
    }

    public static void InsertMYSQLStrings(ConcurrentMap<Integer, String> str) throws CustomError {
        // An empty map returns before any connection is opened, so no database call is made.
        if (str.isEmpty()) {
            return;
        }
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO Sentences (Strings) VALUES (?)")) {
            // Only the values are stored: the map keys are discarded and the table assigns new
            // ids. Every value goes into one batch, so two strings give one executeBatch carrying
            // two inserts.
            for (String s : str.values()) {
                statement.setString(1, s);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException ex) {
            throw new CustomError("failed storing the strings", ex);
        }
    }
}
