/*
 * Turns the app, device and settings fields plus the per-sentence recording state into one JSON
 * document. The caller fills the fields, then toJson writes the global sections. For each
 * sentence, in list order, writeSentence asks Recordings for the image, audio and info files. It
 * also reads the WAV through AudioLevels to add its peak and loudness. A missing image or info
 * file, or an IOException while reading the audio, becomes a JSON null.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serializes the list of recordings with their metadata to JSON.
 * <p>
 * The structure is split into global information, about the source of the data
 * collection (app, speaker, device), and particular information, about every
 * sentence and recording (see {@link #toJson}). Timestamps are in UTC with
 * ISO&#8209;8601. The audio levels are computed from the WAV files themselves.
 */
final class Metadata {

    /** The version of the JSON format. */
    static final int FORMAT_VERSION = 1;

    /**
     * Milliseconds since the epoch, written through isoTime.
     */
    long createdAt;
    /**
     * Strings default to empty, so the JSON carries "" instead of null when a field is never set.
     */
    String appVersion = "";
    long appVersionCode;

    String manufacturer = "";
    String model = "";
    String androidVersion = "";
    int androidSdk;

    boolean handsFree;
    boolean endOnSilence;
    String voiceLanguage = "";
    boolean bluetoothMicrophone;

    /** Serializes the metadata and the recorded audios of {@code recordings}. */
    String toJson(Recordings recordings, List<Sentence> sentences) {
        JsonWriter json = new JsonWriter().beginObject();

        // The int constant is written through the long overload.
        json.name("formatVersion").value(FORMAT_VERSION);
        json.name("createdAt").value(isoTime(createdAt));

        json.name("app").beginObject()
                .name("name").value("Read4SpeechExperiments")
                .name("version").value(appVersion)
                .name("versionCode").value(appVersionCode)
                .endObject();

        json.name("speaker").value(recordings.speaker);
        json.name("installId").value(recordings.installId);

        json.name("device").beginObject()
                .name("manufacturer").value(manufacturer)
                .name("model").value(model)
                .name("android").value(androidVersion)
                .name("sdk").value(androidSdk)
                .endObject();

        // The format that WavRecorder writes, matching the 1600-byte, 50 ms windows that
        // AudioLevels assumes.
        json.name("audio").beginObject()
                .name("format").value("wav")
                .name("encoding").value("pcm")
                .name("sampleRate").value(WavRecorder.SAMPLE_RATE)
                .name("bitsPerSample").value(WavRecorder.BITS_PER_SAMPLE)
                .name("channels").value(WavRecorder.CHANNELS)
                .endObject();

        json.name("settings").beginObject()
                .name("handsFree").value(handsFree)
                .name("endOnSilence").value(endOnSilence)
                .name("voiceLanguage").value(voiceLanguage)
                .name("bluetoothMicrophone").value(bluetoothMicrophone)
                .endObject();

        json.name("sentences").beginArray();
        for (Sentence s : sentences) {
            writeSentence(json, recordings, s);
        }
        json.endArray();

        // Closes the root object opened at the start before rendering the text.
        return json.endObject().toString();
    }

    private static void writeSentence(JsonWriter json, Recordings recordings,
                                      Sentence s) {
        json.beginObject();
        json.name("id").value(s.id);
        json.name("text").value(s.text);

        File image = recordings.imageFile(s);
        // Only the file name is stored, and the value is null when no such file exists.
        json.name("image").value(image.isFile() ? image.getName() : null);

        // The name is written before the branch, so both the null case and the object case attach
        // to it.
        json.name("recording");
        if (!recordings.isRecorded(s)) {
            // nullValue fills the recording slot, and endObject closes the sentence object.
            json.nullValue().endObject();
            return;
        }

        File wav = recordings.audioFile(s);
        json.beginObject();
        json.name("file").value(wav.getName());
        // Taken from the file size through WavRecorder, not from reading the audio.
        json.name("durationMs").value(WavRecorder.durationMs(wav.length()));

        RecordingInfo info = recordings.readInfo(s);
        // Without an info file all three of these fields become null, while file and duration
        // still come from the WAV.
        json.name("recordedAt").value(info != null ? isoTime(info.recordedAt) : null);
        json.name("mode").value(info != null ? info.mode.json : null);
        json.name("microphone").value(info != null
                ? (info.bluetooth ? "bluetooth" : "phone") : null);

        // The whole WAV is read here for every recorded sentence. A read failure sets both level
        // fields to null, and the rest of the document is still written.
        try {
            AudioLevels levels = AudioLevels.of(wav);
            // An all-silent or empty take gives negative infinity, which JsonWriter writes as
            // null.
            json.name("peakDb").value(levels.peakDb());
            json.name("loudness").value(loudnessName(levels.loudness()));
        } catch (IOException e) {
            json.name("peakDb").nullValue();
            json.name("loudness").nullValue();
        }
        // The first call closes the recording object, the second the sentence.
        json.endObject();
        json.endObject();
    }

    /** The JSON name of a loudness judgement. */
    static String loudnessName(AudioLevels.Loudness loudness) {
        switch (loudness) {
            case TOO_QUIET:
                return "tooQuiet";
            case CLIPPED:
                return "clipped";
            default:
                // OK, and any other value, maps to ok.
                return "ok";
        }
    }

    /** @return the ISO&#8209;8601 UTC representation of {@code millis} */
    static String isoTime(long millis) {
        // Gives seconds precision only, so milliseconds are dropped. The Z is a literal, made
        // correct by setting the zone to UTC next. A new formatter per call means no
        // SimpleDateFormat, which is not thread-safe, is ever shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
