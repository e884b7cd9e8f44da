/*
 * Integration tests that run DatabaseInitializer.main against a fresh PostgreSQL database per
 * test, on the server from 'test.db.url', and check the outcome through plain JDBC queries and
 * through log events captured on the root logback logger. start sets the system properties main
 * reads before each run, so calling it twice reruns the initializer on the same database and key
 * file.
 */
package org.jalrenor.mc.init.changelogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.flywaydb.core.Flyway;
import org.jalrenor.mc.init.masterkey.MasterKeyInitializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Runs the start against a database of its own per test, on the server named by the 'test.db.url' property.
 */
class DatabaseInitializerTest {

    /**
     * The URL ends in a slash so that a database name can be appended to it; USER connects with an
     * empty password.
     */
    private static final String SERVER = System.getProperty("test.db.url", "jdbc:postgresql://localhost:5432/");
    private static final String USER = "postgres";

    private final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    private final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    @TempDir
    Path dir;
    private String url;

    @BeforeEach
    void createDatabase() throws SQLException {
        // Hyphens are dropped from the UUID because an unquoted identifier can't contain them; a
        // separate database per test keeps history tables from leaking between tests.
        String name = "test_" + UUID.randomUUID().toString().replace("-", "");
        // CREATE DATABASE needs a connection to a database that already exists, so this connects
        // to the 'postgres' one.
        try (Connection connection = DriverManager.getConnection(SERVER + "postgres", USER, "")) {
            connection.createStatement().execute("CREATE DATABASE " + name);
        }
        url = SERVER + name;
        // The appender must be started to record events, and it is detached after each test
        // because the root logger is shared.
        logs.start();
        root.addAppender(logs);
    }

    @AfterEach
    void detachLogs() {
        root.detachAppender(logs);
    }

    @Test
    void newDatabaseGetsChangelogsAndRenamedHistoryTable() throws Exception {
        start();

        assertEquals(2, query("SELECT count(*) FROM mc_schema_version WHERE success"));
        assertEquals(1, query("SELECT count(*) FROM pg_constraint WHERE conname = ?", "mc_schema_version_pk"));
        assertEquals(1, query("SELECT count(*) FROM pg_indexes WHERE indexname = ?", "mc_schema_version_s_idx"));
    }

    @Test
    void legacyHistoryTableIsRenamedAndKept() throws Exception {
        // Applies only version 1 with flyway's default history table, like a database migrated
        // before the rename; start then runs twice to check that a rerun neither renames again nor
        // duplicates rows.
        Flyway.configure().dataSource(url, USER, "").locations("classpath:changelogs").target("1").load().migrate();

        start();
        start();

        assertEquals(0, query("SELECT count(*) FROM pg_tables WHERE tablename = ?", "flyway_schema_history"));
        assertEquals(1, query("SELECT count(*) FROM pg_constraint WHERE conname = ?", "mc_schema_version_pk"));
        assertEquals(1, query("SELECT count(*) FROM pg_indexes WHERE indexname = ?", "mc_schema_version_s_idx"));
        // Two rows: version 1 from the legacy run plus version 2 applied by start.
        assertEquals(2, query("SELECT count(*) FROM mc_schema_version"));
        assertEquals(1, query("SELECT count(*) FROM mc_schema_version WHERE version = ?", "2"));
    }

    @Test
    void deprecatedDefaultSchemaIsWarnedAbout() throws Exception {
        // query returns 0 when the statement yields no result set, so it also runs DDL.
        query("CREATE SCHEMA jfmc_server");

        start();

        assertTrue(logs.list.stream().anyMatch(e -> e.getLevel() == Level.WARN
                && e.getFormattedMessage().contains("'currentSchema=jfmc_server'")));
        assertEquals(2, query("SELECT count(*) FROM mc_schema_version WHERE success"));
    }

    @Test
    void masterKeyIsCreatedOnceAndMustBeHex() throws Exception {
        Path masterKey = dir.resolve("master.key");

        start();
        String key = Files.readString(masterKey);
        // The second start must find the existing file and leave it unchanged; 64 hex digits
        // encode the 32-byte key.
        start();

        assertTrue(key.matches("[0-9a-f]{64}"), key);
        assertEquals(key, Files.readString(masterKey));
        Files.writeString(masterKey, "not a hex key");
        assertThrows(IllegalStateException.class, () -> new MasterKeyInitializer(masterKey.toString()).init());
    }

    @Test
    void changelogVersionIsInTheMdcWhileItRuns() throws Exception {
        start();

        List<String> messages = logs.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
        // indexOf gives -1 for a missing message, which the 0 <= applying check rejects.
        int applying = messages.indexOf("Applying changelog: 1 (create users)");
        int migrating = messages.indexOf("Migrating schema \"public\" to version \"1 - create users\"");
        int applied = messages.indexOf("Applied changelog: 1 (create users)");
        assertTrue(0 <= applying && applying < migrating && migrating < applied, messages::toString);
        // The version is set in the MDC while flyway migrates and is gone by the time the applied
        // message is logged.
        assertEquals("1", logs.list.get(migrating).getMDCPropertyMap().get("changelog.version"));
        assertNull(logs.list.get(applied).getMDCPropertyMap().get("changelog.version"));
    }

    private void start() throws SQLException {
        // System properties stay set for the whole JVM, so each run overwrites them with this
        // test's database URL and key path.
        System.setProperty("flyway.url", url + "?currentSchema=public");
        System.setProperty("flyway.user", USER);
        System.setProperty("flyway.locations", "classpath:changelogs");
        System.setProperty("master.key", dir.resolve("master.key").toString());
        DatabaseInitializer.main(new String[0]);
    }

    /**
     * Returns the first column of the first row as a long; a statement that yields a result set
     * must return at least one row.
     */
    private long query(String sql, Object... params) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, USER, "");
             PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (!ps.execute()) {
                return 0;
            }
            try (ResultSet rs = ps.getResultSet()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
