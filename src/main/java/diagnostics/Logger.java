package diagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import core.AppContext;

/**
 * Saves diagnostic records (time, title, text) to a file in the app's files directory.
 */
public final class Logger {

    /**
     * Name of the file, in the app's files directory, that records are appended to.
     */
    public static final String FILE_NAME = "diagnostics.log";

    private Logger() {
    }

    private static File getFile() {
        return new File(AppContext.getContext().getFilesDir(), FILE_NAME);
    }

    /**
     * One record: created with its title and text, written by save().
     */
    public static final class Builder {
        private final long time;
        private final String title;
        private final String text;

        private Builder(String title, String text) {
            this.time = System.currentTimeMillis();
            this.title = title;
            this.text = text;
        }

        public static Builder create(String title, String text) {
            return new Builder(title, text);
        }

        /**
         * Appends the record to the file: a header line with the time and the title, then the text.
         */
        public void save() throws IOException {
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
            synchronized (Logger.class) {
                try (Writer out = new OutputStreamWriter(new FileOutputStream(getFile(), true), StandardCharsets.UTF_8)) {
                    out.write("--- " + stamp + " " + title + "\n");
                    out.write(text);
                    if (!text.endsWith("\n")) out.write("\n");
                }
            }
        }
    }
}
