/*
 * Holds the mode, microphone kind and time of one take, and saves or loads them as a Java
 * properties file. write stores the enum constant name, not its JSON name, and read parses it back
 * with valueOf, so the two must keep using the same form. read returns null, rather than throwing,
 * for a missing, unreadable or malformed file.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The per-recording metadata that sits aside every recorded WAV file — when it
 * was taken, how, and with which microphone.
 * <p>
 * It is written in Java properties format, with three fixed keys.
 */
final class RecordingInfo {

    /** How a take was started: the plain button, or hands-free mode. */
    enum Mode {
        BUTTON("button"),
        HANDS_FREE("handsFree");

        /** The name of the mode in the JSON metadata. */
        final String json;

        Mode(String json) {
            this.json = json;
        }
    }

    private static final String MODE = "mode";
    private static final String BLUETOOTH = "bluetooth";
    private static final String RECORDED_AT = "recordedAt";

    final Mode mode;
    final boolean bluetooth;
    /** Milliseconds since the epoch. */
    final long recordedAt;

    RecordingInfo(Mode mode, boolean bluetooth, long recordedAt) {
        this.mode = mode;
        this.bluetooth = bluetooth;
        this.recordedAt = recordedAt;
    }

    void write(File info) throws IOException {
        Properties properties = new Properties();
        // Stored as BUTTON or HANDS_FREE, the form that Mode.valueOf reads back.
        properties.setProperty(MODE, mode.name());
        properties.setProperty(BLUETOOTH, String.valueOf(bluetooth));
        properties.setProperty(RECORDED_AT, String.valueOf(recordedAt));
        try (OutputStream out = new FileOutputStream(info)) {
            properties.store(out, null);
        }
    }

    /**
     * Reads a recording's metadata, or null when the file is missing or
     * cannot be read or parsed.
     */
    static RecordingInfo read(File info) {
        if (!info.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(info)) {
            properties.load(in);
            return new RecordingInfo(
                    Mode.valueOf(properties.getProperty(MODE, "")),
                    Boolean.parseBoolean(properties.getProperty(BLUETOOTH)),
                    Long.parseLong(properties.getProperty(RECORDED_AT, "")));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
