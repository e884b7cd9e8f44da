package org.jalrenor.mc.init.changelogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * This class executes scripts required to run before the main migration scripts.
 * For now it is used to check the current database schema and rename the current flyway table to allow flyway to run on a newer database.
 */
@Slf4j
final class PostgresPreMigrationExecutor {

    private static final String DEFAULT_SCHEMA = "jfmc_server";

    static void execute(DataSource dataSource) throws SQLException {
        // All checks and the rename share this one connection, which is closed when execute
        // returns or throws.
        try (Connection connection = dataSource.getConnection()) {
            // Schema problems only lead to a warning, because checkSchema catches SQLException, so
            // the steps below run regardless.
            checkSchema(connection);

            // Returning early leaves an already renamed table, constraint and index untouched on
            // later startups.
            if (isFlywayTableFullyMigrated(connection)) {
                // the flyway table is already fully migrated, so nothing further needs to be done
                return;
            }
            // Runs when the table, constraint or index under the new name is missing, including on
            // a database with no flyway table at all.
            migrateFlywayTable(connection);
        }
    }

    /**
     * Method to check the currently configured schema. If the deprecated default schema exists but is not the current
     * schema, a warning is logged.
     */
    private static void checkSchema(Connection connection) {
        try {
            boolean defaultSchemaExists = defaultSchemaExists(connection);
            Optional<String> optionalCurrentSchema = getCurrentSchema(connection);

            optionalCurrentSchema.ifPresent(currentSchema -> {
                // No warning is logged when current_schema() returns no row or NULL, since the
                // Optional is then empty.
                if (defaultSchemaExists && !DEFAULT_SCHEMA.equals(currentSchema)) {
                    log.warn("The current schema is '{}', but the deprecated default schema '{}' was found. To use this schema " +
                            "add the query parameter 'currentSchema={}' to the jdbc url.", currentSchema, DEFAULT_SCHEMA, DEFAULT_SCHEMA);
                }
            });
        } catch (SQLException e) {
            log.warn("Error occurred while checking the schema.", e);
        }
    }

    /**
     * Method to return the current schema.
     *
     * @param connection database connection
     * @return the current schema.
     */
    private static Optional<String> getCurrentSchema(Connection connection) throws SQLException {
        String query = "SELECT current_schema()";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return Optional.ofNullable(rs.getString(1));
                }
                return Optional.empty();
            }
        }
    }

    /**
     * Method to check if the default schema exists.
     *
     * @param connection database connection
     * @return true if the default schema exists, false otherwise
     */
    private static boolean defaultSchemaExists(Connection connection) throws SQLException {
        // This literal has to match DEFAULT_SCHEMA, because the constant is not used in the query.
        String query = "SELECT count(*) FROM information_schema.schemata WHERE schema_name = 'jfmc_server'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
                return false;
            }
        }
    }

    /**
     * Method to check if the flyway default table, its associated constraint and indexed are all present. If any
     * one of these elements are missing then only partial state migration of the flyway table happened.
     * <p>
     * The presence of each element is checked and if any one of them is missing, then false is returned.
     *
     * @param connection database connection
     * @return true if the flyway default table, its associated constraint and indexed are all present, false otherwise.
     */
    private static boolean isFlywayTableFullyMigrated(Connection connection) throws SQLException {
        String tableExistsQuery =
                "SELECT EXISTS (SELECT 1 FROM pg_tables WHERE tablename = 'mc_schema_version');";

        String constraintExistsQuery =
                "SELECT EXISTS " +
                        "(SELECT 1 FROM pg_constraint WHERE conrelid = 'mc_schema_version'::regclass AND conname = " +
                        "'mc_schema_version_pk');";

        String indexExistsQuery =
                "SELECT EXISTS " +
                        "(SELECT 1 FROM pg_indexes WHERE tablename = 'mc_schema_version' AND indexname = " +
                        "'mc_schema_version_s_idx' );";

        boolean result = resultSetExists(connection, tableExistsQuery);
        log.debug("Flyway table present: {}", result);

        // The constraint and index are checked only when the table exists, because the
        // '::regclass' cast in the constraint query raises an error for a missing table.
        if (result) {
            result = resultSetExists(connection, constraintExistsQuery);
            log.debug("Flyway table constraint present: {}", result);
        }

        if (result) {
            result = resultSetExists(connection, indexExistsQuery);
            log.debug("Flyway table index present: {}", result);
        }

        log.info("Flyway table fully migrated: {}", result);

        return result;
    }

    /**
     * Method to execute a query which returns a boolean and then return that boolean. Used for queries of the form SELECT EXISTS...
     *
     * @param connection database connection
     * @param query      query to run
     * @return true if the query returned a true result, false otherwise.
     */
    private static boolean resultSetExists(Connection connection, String query) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                // Both an empty result and an SQL NULL yield false.
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    /**
     * Method to make sure that flyway schema table is renamed.
     *
     * @param connection database connection
     */
    private static void migrateFlywayTable(Connection connection) throws SQLException {
        // The constraint is renamed while the table still has its old name, because that statement
        // addresses flyway_schema_history. Each statement uses IF EXISTS, so one whose target is
        // missing is skipped instead of failing.
        String query = "ALTER TABLE IF EXISTS flyway_schema_history RENAME CONSTRAINT flyway_schema_history_pk TO " +
                "mc_schema_version_pk;" +
                "ALTER TABLE IF EXISTS flyway_schema_history RENAME TO mc_schema_version;" +
                "ALTER INDEX IF EXISTS flyway_schema_history_s_idx RENAME TO mc_schema_version_s_idx;";

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.execute();
        }
    }

    private PostgresPreMigrationExecutor() {
        // Throws so that even reflective instantiation fails.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
