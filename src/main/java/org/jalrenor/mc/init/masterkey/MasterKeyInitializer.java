package org.jalrenor.mc.init.masterkey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;

import lombok.extern.slf4j.Slf4j;

/**
 * Makes sure the master key file is there and holds a valid key. A missing file is created with a new random 256-bit
 * key written as hex, an existing one is read and decoded.
 */
@Slf4j
public class MasterKeyInitializer {

    private static final int KEY_LENGTH_BYTES = 32;

    private final Path masterKeyFile;

    public MasterKeyInitializer(String masterKeyFile) {
        this.masterKeyFile = Path.of(masterKeyFile);
    }

    /**
     * Creates the master key file if it is missing, otherwise loads the key it holds. The key itself is never logged.
     *
     * @throws IllegalStateException if the file can't be read or written, or holds no hex key
     */
    public void init() {
        try {
            if (Files.exists(masterKeyFile)) {
                byte[] key = HexFormat.of().parseHex(Files.readString(masterKeyFile).trim());
                if (key.length != KEY_LENGTH_BYTES) {
                    throw new IllegalArgumentException("expected a key of " + KEY_LENGTH_BYTES + " bytes");
                }
                log.info("Master key loaded from {}", masterKeyFile);
            } else {
                byte[] key = new byte[KEY_LENGTH_BYTES];
                new SecureRandom().nextBytes(key);
                Files.writeString(masterKeyFile, HexFormat.of().formatHex(key));
                log.info("Master key created at {}", masterKeyFile);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not initialize the master key file " + masterKeyFile, e);
        }
    }
}
