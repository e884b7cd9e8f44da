package org.jalrenor.mc.init.changelogs;

import java.sql.SQLException;

import org.flywaydb.core.Flyway;
import org.jalrenor.mc.init.masterkey.MasterKeyInitializer;

/**
 * Prepares the database on startup: runs the pre-migration checks and applies the changelogs with flyway.
 * Settings are read from the system properties: flyway's own keys and 'master.key', the path of the master key file.
 */
public final class DatabaseInitializer {

    public static void main(String[] args) throws SQLException {
        Flyway flyway = Flyway.configure()
                .configuration(System.getProperties())
                .table("mc_schema_version")
                .callbacks(new MigrationCallback(new MasterKeyInitializer(System.getProperty("master.key", "master.key"))))
                .load();
        PostgresPreMigrationExecutor.execute(flyway.getConfiguration().getDataSource());
        flyway.migrate();
    }

    private DatabaseInitializer() {
    }
}
