package uk.org.minerio.observer;

import java.io.*;
import java.util.Properties;
import java.util.function.Function;

/** The settings file, ~/.minerio/observer.properties: read at start, written by each set. */
final class ObserverProperties {
    /** One setting, with its default. */
    final class Setting<T> {
        private final String key;
        private final T defaultValue;
        private final Function<String, T> parse;

        Setting(String key, T defaultValue, Function<String, T> parse) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.parse = parse;
        }

        T get() {
            String value = properties.getProperty(key);
            return value == null ? defaultValue : parse.apply(value);
        }

        void set(T value) {
            properties.setProperty(key, value.toString());
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, "MineRio ObserVer");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private final Properties properties = new Properties();
    private final File file = new File(MineRioObserVer.directory(), "observer.properties");
    private final File home = new File(System.getProperty("user.home"));

    final Setting<Boolean> showStreetAddress = new Setting<Boolean>("showStreetAddress", false, Boolean::valueOf);
    final Setting<File> parLogDirectory = new Setting<File>("parLogDirectory", home, File::new);
    final Setting<File> videoDirectory = new Setting<File>("videoDirectory", home, File::new);

    ObserverProperties() {
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
