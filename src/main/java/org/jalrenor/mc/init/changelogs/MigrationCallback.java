/*
 * Flyway callback that runs the master key initializer before a migration run starts and logs each
 * changelog around its execution. It also tags log output with the changelog version through the
 * MDC. The key is set in the before-each hook and removed in the after-each hook, so anything
 * logged while a changelog runs carries its version.
 */
package org.jalrenor.mc.init.changelogs;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.callback.BaseCallback;
import org.flywaydb.core.api.callback.Context;
import org.flywaydb.core.api.callback.Event;
import org.jalrenor.mc.init.masterkey.MasterKeyInitializer;
import org.slf4j.MDC;

/**
 * Logs every changelog before execution and every successfully applied one, in addition to master.key initialization.
 */
@Slf4j
public class MigrationCallback extends BaseCallback {

    private static final String CHANGELOG_VERSION = "changelog.version";

    private MasterKeyInitializer masterKeyInitializer;

    MigrationCallback(MasterKeyInitializer masterKeyInitializer) {
        this.masterKeyInitializer = masterKeyInitializer;
    }

    @Override
    public boolean supports(Event event, Context context) {
        // Flyway calls handle only for events accepted here, so the switch needs no other cases.
        return event == Event.BEFORE_MIGRATE || event == Event.BEFORE_EACH_MIGRATE || event == Event.AFTER_EACH_MIGRATE;
    }

    @Override
    public void handle(Event event, Context context) {
        switch (event) {
            case BEFORE_MIGRATE:
                // Ensures MasterKey is loaded before Migration script are applied.
                initMasterKey();
                break;
            case BEFORE_EACH_MIGRATE:
                logChangelogBefore(context.getMigrationInfo());
                break;
            case AFTER_EACH_MIGRATE:
                logChangelogAfter(context.getMigrationInfo());
                break;
        }
    }

    private void logChangelogAfter(MigrationInfo info) {
        // The key is removed before logging, so the "Applied" line itself carries no version tag.
        MDC.remove(CHANGELOG_VERSION);
        log.info("Applied changelog: {} ({})", getVersion(info), info.getDescription());
    }

    private void logChangelogBefore(MigrationInfo info) {
        log.info("Applying changelog: {} ({})", getVersion(info), info.getDescription());
        // The key is set after logging, so the "Applying" line is untagged but output during the
        // script is tagged.
        MDC.put(CHANGELOG_VERSION, getVersion(info));
    }

    /**
     * Ensure MasterKey is initialized.
     */
    private void initMasterKey() {
        masterKeyInitializer.init();
    }

    private String getVersion(MigrationInfo info) {
        MigrationVersion version = info.getVersion();
        // Repeatable migrations have no version, so they are shown as "<repeat>", e.g. "Applying
        // changelog: <repeat> (views)".
        return version == null ? "<repeat>" : version.toString();
    }
}
