/*
 * Writes one Media object as UTF-8 JSON to the given file, making missing parent folders first; a
 * write failure goes to App.reportException instead of reaching the caller.
 */
package lib.core.storage.feed;

import com.ralnovik.instagramapi.gson.SimpleJsonDeserializer;
import com.ralnovik.lottogram.app.App;

import app.api.model.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps each listed post on disk as JSON.
 */
public final class TimelineStore {

    private TimelineStore() {
    }

    public static void store(Media media, File file) {
        // If the folder cannot be made, opening the stream fails and the catch reports it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(SimpleJsonDeserializer.getInstance().toJsonString(media).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            App.reportException(e);
        }
    }
}
