/*
 * Keeps the observer's settings in one Properties object, loaded from observer.properties in the
 * program's directory when the object is built. Each Setting reads its key from that shared
 * object, falls back to its default text, and converts the text with its parse function.
 * Setting.set changes the shared object and then rewrites the whole file, so every setting changed
 * so far is saved together.
 */
package uk.org.minerio.observer;

import java.io.*;
import java.util.Properties;
import java.util.function.Function;

/** The settings file, ~/.minerio/observer.properties: read at start, written by each set. */
final class ObserverProperties {
    /** One setting, with its default. */
    final class Setting<T> {
        private final String key;
        private final String defaultValue;
        private final Function<String, T> parse;

        Setting(String key, String defaultValue, Function<String, T> parse) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.parse = parse;
        }

        T get() {
            // A key absent from the file yields the default text, so parLogDirectory starts as the
            // user's home directory and showStreetAddress as false.
            return parse.apply(properties.getProperty(key, defaultValue));
        }

        void set(T value) {
            properties.setProperty(key, value.toString());
            // The parent directory is created first, in case the file has never been written; an
            // IOException while writing is only printed, and the value stays changed in memory.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private final Properties properties = new Properties();
    private final File file = new File(MineRioObserVer.directory(), "observer.properties");
    /**
     * Declared before the settings below, because field initializers run in order and the two
     * directory defaults read home.
     */
    private final String home = System.getProperty("user.home");

    final Setting<Boolean> showStreetAddress = new Setting<>("showStreetAddress", "false", Boolean::valueOf);
    final Setting<File> parLogDirectory = new Setting<>("parLogDirectory", home, File::new);
    final Setting<File> videoDirectory = new Setting<>("videoDirectory", home, File::new);

    ObserverProperties() {
        // Without a file every setting keeps its default; a read error is only printed.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
