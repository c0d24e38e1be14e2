package com.galvobex.aemus.Read4SpeechExperiments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.app.Application;
import androidx.appcompat.app.AppCompatDelegate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The rules that the jobs rest on, one group per part of the app. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sentenceFilesParseIdsMacZipFoldersAndSeedOnlyWithoutLinesFile() throws IOException
    {
        List<Sentence> sentences = SentenceFiles.parse(new StringReader(
                "\uFEFFs01   Hola  mundo\n\n   \n p2\n"));
        assertEquals(2, sentences.size());
        assertEquals("s01", sentences.get(0).id);
        assertEquals("Hola  mundo", sentences.get(0).text);
        assertEquals("p2", sentences.get(1).id);
        assertEquals("", sentences.get(1).text);

        char[] id = new char[100];
        Arrays.fill(id, 'a');
        assertTrue(SentenceFiles.isValidId(new String(id)));
        assertFalse(SentenceFiles.isValidId(new String(id) + "a"));
        assertTrue(SentenceFiles.isValidId("a\u00f1o_1-b"));

        File root = folder.newFolder();
        SentenceFiles.Summary summary = SentenceFiles.importInto(root, new ByteArrayInputStream(
                SettingsActivityTest.zip("__MACOSX/lines.txt", "", "__MACOSX/._p2.png", "x",
                        "lines.txt", "s01 Hola\np2\n", "p2.png", "png")), true);
        assertEquals(2, summary.sentences);
        assertEquals(1, summary.withImage);
        assertFalse(new File(SentenceFiles.linesDir(root), "__MACOSX").exists());
        assertFalse(new File(root, "Lines.tmp").exists());

        // A Lines folder with pictures but no lines.txt is replaced by the example set, once.
        Application app = RuntimeEnvironment.getApplication();
        File lines = SentenceFiles.linesDir(SentenceFiles.rootDir(app));
        assertTrue(lines.mkdirs());
        assertTrue(new File(lines, "x.png").createNewFile());
        assertTrue(SentenceFiles.ensureLoaded(app));
        assertFalse(new File(lines, "x.png").exists());
        assertFalse(SentenceFiles.read(SentenceFiles.rootDir(app)).isEmpty());
        Files.write(new File(lines, SentenceFiles.LINES_FILE).toPath(), "m1 Mine\n".getBytes());
        assertFalse(SentenceFiles.ensureLoaded(app));
        assertEquals("m1", SentenceFiles.read(SentenceFiles.rootDir(app)).get(0).id);
    }

    @Test
    public void recordingsBackUpRestoreCleanIdAndDeleteAll() throws IOException
    {
        File dir = folder.newFolder();
        Recordings recordings = new Recordings(dir, "Ana", "x1");
        Sentence a1 = new Sentence("a1", "Uno");
        assertEquals(new File(dir, "Ana_x1_a1.wav"), recordings.audioFile(a1));

        // Nothing to back up: false, and a stale backup goes.
        write(recordings.backupFile(a1), "stale");
        assertFalse(recordings.backUp(a1));
        assertFalse(recordings.backupFile(a1).exists());
        assertFalse(recordings.restoreBackup(a1));

        // A take without info is backed up; the new take's info goes when the old take comes back.
        write(recordings.audioFile(a1), "old");
        assertTrue(recordings.backUp(a1));
        assertFalse(recordings.audioFile(a1).exists());
        write(recordings.audioFile(a1), "new");
        recordings.writeInfo(a1, new RecordingInfo(RecordingInfo.Mode.BUTTON, false, 1));
        assertTrue(recordings.restoreBackup(a1));
        assertEquals("old", new String(Files.readAllBytes(recordings.audioFile(a1).toPath())));
        assertFalse(recordings.infoFile(a1).exists());
        assertFalse(recordings.backupFile(a1).exists());

        assertEquals("Jos\u00e9Mar\u00eda", Recordings.cleanSpeakerId("Jos\u00e9 Mar\u00eda!"));
        assertEquals("abcdefghijabcdefghij",
                Recordings.cleanSpeakerId("a.b.c.d.e.f.g.h.i.j.abcdefghijXYZ"));

        assertTrue(new File(dir, "Lines").mkdir());
        assertEquals(Arrays.asList(), Recordings.deleteAll(dir));
        assertArrayEquals(new String[] {"Lines"}, dir.list());
        assertEquals(Arrays.asList(), Recordings.deleteAll(new File(dir, "missing")));
    }

    @Test
    public void recordingInfoOfAMissingOrMalformedFileIsNull() throws IOException
    {
        File info = new File(folder.getRoot(), "a.info");
        assertNull(RecordingInfo.read(info));
        write(info, "mode=LOUD\nbluetooth=true\nrecordedAt=1\n");
        assertNull(RecordingInfo.read(info));
        write(info, "mode=BUTTON\nbluetooth=true\nrecordedAt=soon\n");
        assertNull(RecordingInfo.read(info));
    }

    @Test
    public void zipHoldsTakesOnlyAndMetadataGivesNullsForWhatIsMissing() throws Exception
    {
        File dir = folder.newFolder();
        Recordings recordings = new Recordings(dir, "Ana", "x1");
        List<Sentence> sentences = Arrays.asList(new Sentence("a1", "Say \"hi\"\tnow \\ \u0001"),
                new Sentence("a2", "Two"), new Sentence("a3", ""));
        wav(recordings.audioFile(sentences.get(0)), 3200, 16384);
        recordings.writeInfo(sentences.get(0), new RecordingInfo(RecordingInfo.Mode.HANDS_FREE, true, 0));
        write(recordings.backupFile(sentences.get(0)), "old");
        wav(recordings.audioFile(sentences.get(1)), 1600, 0);
        assertTrue(SentenceFiles.linesDir(dir).mkdir());
        write(SentenceFiles.imageFile(dir, sentences.get(2)), "png");
        Metadata metadata = new Metadata();
        metadata.createdAt = 1000;

        File zip = recordings.zip(sentences, metadata);
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
        {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) names.add(entry.getName());
        }
        assertEquals(Arrays.asList("Ana_x1_transcriptions.txt", "Ana_x1_metadata.json",
                "Ana_x1_a1.wav", "Ana_x1_a2.wav"), names);
        assertEquals("Ana_x1_a1 Say \"hi\"\tnow \\ \u0001\nAna_x1_a2 Two\nAna_x1_a3 \n",
                new String(Files.readAllBytes(recordings.transcriptionsFile().toPath()),
                        StandardCharsets.UTF_8));

        JSONObject json = new JSONObject(new String(
                Files.readAllBytes(recordings.metadataFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(1, json.getInt("formatVersion"));
        assertEquals("1970-01-01T00:00:01Z", json.getString("createdAt"));
        assertEquals("Ana", json.getString("speaker"));
        assertEquals("", json.getJSONObject("device").getString("model"));
        JSONArray list = json.getJSONArray("sentences");
        JSONObject first = list.getJSONObject(0);
        assertEquals(sentences.get(0).text, first.getString("text"));
        assertTrue(first.isNull("image"));
        JSONObject take = first.getJSONObject("recording");
        assertEquals(100, take.getInt("durationMs"));
        assertEquals("1970-01-01T00:00:00Z", take.getString("recordedAt"));
        assertEquals("handsFree", take.getString("mode"));
        assertEquals("bluetooth", take.getString("microphone"));
        assertEquals(-6.0, take.getDouble("peakDb"), 0);
        assertEquals("ok", take.getString("loudness"));
        take = list.getJSONObject(1).getJSONObject("recording");
        assertTrue(take.isNull("recordedAt") && take.isNull("mode") && take.isNull("microphone"));
        assertTrue(take.isNull("peakDb"));
        assertEquals("tooQuiet", take.getString("loudness"));
        assertEquals("a3.png", list.getJSONObject(2).getString("image"));
        assertTrue(list.getJSONObject(2).isNull("recording"));

        assertEquals("{\n  \"a\": 1,\n  \"e\": {},\n  \"l\": [\n    true,\n    -6.0,\n    null\n  ]\n}\n",
                new JsonWriter().beginObject().name("a").value(1).name("e").beginObject().endObject()
                        .name("l").beginArray().value(true).value(-6.0206).value(Double.NaN)
                        .endArray().endObject().toString());
    }

    @Test
    public void audioLevelsWindowsPeakLoudnessAndLevelAt() throws IOException
    {
        // Window 0 peaks at half scale, window 1 is silent, window 2 holds one byte.
        byte[] data = new byte[44 + 3201];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putShort(44 + 10, (short) -16384);
        AudioLevels levels = AudioLevels.of(new ByteArrayInputStream(data), data.length);
        assertEquals(-6.02, levels.peakDb(), 0.01);
        assertEquals(0, levels.levelAt(-1));
        assertEquals(WavRecorder.levelPercent(16384), levels.levelAt(49));
        assertEquals(0, levels.levelAt(50));
        assertEquals(0, levels.levelAt(150));
        assertEquals(AudioLevels.Loudness.OK, levels.loudness());

        // A stream shorter than promised, and silence: no windows peak, too quiet.
        levels = AudioLevels.of(new ByteArrayInputStream(new byte[100]), 44 + 16000);
        assertEquals(Double.NEGATIVE_INFINITY, levels.peakDb(), 0);
        assertEquals(AudioLevels.Loudness.TOO_QUIET, levels.loudness());

        // Five samples at the limits clip, -32768 included; four do not.
        ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4; i++) samples.putShort(44 + 2 * i, (short) (i % 2 == 0 ? 32700 : -32768));
        assertEquals(AudioLevels.Loudness.OK,
                AudioLevels.of(new ByteArrayInputStream(data), data.length).loudness());
        samples.putShort(44 + 1700, (short) 32767);
        assertEquals(AudioLevels.Loudness.CLIPPED,
                AudioLevels.of(new ByteArrayInputStream(data), data.length).loudness());
    }

    @Test
    public void wavRecorderHeaderLevelsAndStopCancelOrFailure() throws IOException
    {
        ByteBuffer header = ByteBuffer.wrap(WavRecorder.header(32000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(WavRecorder.header(32000), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(32036, header.getInt(4));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals(32000, header.getInt(40));
        assertEquals(1000, WavRecorder.durationMs(32044));
        assertEquals(0, WavRecorder.durationMs(10));
        assertEquals(0, WavRecorder.levelPercent(0));
        assertEquals(0, WavRecorder.levelPercent(32));
        assertEquals(33, WavRecorder.levelPercent(328));
        assertEquals(100, WavRecorder.levelPercent(32768));

        AtomicInteger failures = new AtomicInteger();
        File kept = new File(folder.getRoot(), "kept.wav");
        WavRecorder recorder = WavRecorder.start(input(false), 320, kept, failures::incrementAndGet);
        MainActivityTest.sleep(50);
        assertTrue(recorder.stop());
        byte[] wav = Files.readAllBytes(kept.toPath());
        assertTrue(wav.length > 44);
        assertEquals(0, (wav.length - 44) % 320);
        assertArrayEquals(WavRecorder.header(wav.length - 44), Arrays.copyOf(wav, 44));
        assertFalse(new File(kept + ".part").exists());

        File dropped = new File(folder.getRoot(), "dropped.wav");
        recorder = WavRecorder.start(input(false), 320, dropped, failures::incrementAndGet);
        MainActivityTest.sleep(50);
        recorder.cancel();
        assertFalse(dropped.exists());
        assertFalse(new File(dropped + ".part").exists());
        assertEquals(0, failures.get());

        File failed = new File(folder.getRoot(), "failed.wav");
        recorder = WavRecorder.start(input(true), 320, failed, failures::incrementAndGet);
        MainActivityTest.sleep(50);
        assertFalse(recorder.stop());
        assertEquals(1, failures.get());
        assertFalse(failed.exists());
        assertFalse(new File(failed + ".part").exists());
    }

    @Test
    public void handsFreeIgnoresStaleStepsWaitsForSpeechThenSilenceAndStopsWhenRecordingFails()
    {
        Host host = new Host();
        HandsFree handsFree = new HandsFree(host);
        handsFree.start(0);
        Runnable staleSpeech = host.spoken;
        handsFree.stop();
        staleSpeech.run();
        assertEquals(HandsFree.Phase.OFF, handsFree.phase());
        assertNull(host.pending);

        handsFree.start(0);
        handsFree.start(0);
        assertEquals(Arrays.asList("show 0", "speak s0", "stopSpeaking", "stop false", "stopped",
                "show 0", "speak s0"), host.calls);
        host.spoken.run();
        assertEquals(HandsFree.Phase.PAUSE, handsFree.phase());
        assertEquals(HandsFree.PAUSE_MS, host.delay);
        host.tick();
        assertEquals(HandsFree.Phase.RECORDING, handsFree.phase());
        // Silence before any speech does not end the take; 1.5 s after speech does.
        for (int i = 0; i < 20; i++) host.tick();
        host.level = HandsFree.SPEECH_LEVEL;
        host.tick();
        host.level = 0;
        for (int i = 0; i < 14; i++) host.tick();
        Runnable staleTick = host.pending;
        host.calls.clear();
        host.tick();
        assertEquals(Arrays.asList("stop true", "show 1", "speak s1"), host.calls);

        // A take that cannot start stops the sequence; a tick left from before does nothing.
        host.spoken.run();
        host.startOk = false;
        host.calls.clear();
        host.tick();
        assertEquals(Arrays.asList("record 1", "stopSpeaking", "stop false", "stopped"), host.calls);
        assertFalse(handsFree.isRunning());
        staleTick.run();
        assertEquals(4, host.calls.size());
    }

    @Test
    public void defaultLanguageSampleSizeAndNightMode()
    {
        String[] languages = {"fr_FR", "en_US", "es_ES"};
        assertEquals("es_ES", SentenceSpeaker.defaultLanguage(new Locale("es", "MX"), languages));
        assertEquals("en_US", SentenceSpeaker.defaultLanguage(Locale.GERMAN, languages));
        assertEquals("fr_FR", SentenceSpeaker.defaultLanguage(Locale.GERMAN, new String[] {"fr_FR", "it_IT"}));

        assertEquals(4, SentenceImages.sampleSize(4000, 3000, 1000, 1000));
        assertEquals(2, SentenceImages.sampleSize(3900, 100, 1000, 1000));
        assertEquals(1, SentenceImages.sampleSize(500, 500, 1000, 1000));
        assertEquals(1, SentenceImages.sampleSize(4000, 3000, 0, 1000));

        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, Read4SpeechApplication.nightMode("light"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, Read4SpeechApplication.nightMode("dark"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, Read4SpeechApplication.nightMode(null));
    }

    /** A hands-free host that notes what it is asked and runs one scheduled step at a time. */
    static class Host implements HandsFree.Host
    {
        final List<String> calls = new ArrayList<>();
        Runnable spoken;
        Runnable pending;
        long delay;
        int level;
        boolean startOk = true;

        void tick()
        {
            Runnable step = pending;
            pending = null;
            step.run();
        }

        @Override public int sentenceCount() { return 2; }
        @Override public String sentenceText(int sentence) { return "s" + sentence; }
        @Override public void speak(String text, Runnable done) { calls.add("speak " + text); spoken = done; }
        @Override public void stopSpeaking() { calls.add("stopSpeaking"); }
        @Override public boolean startRecording(int sentence) { calls.add("record " + sentence); return startOk; }
        @Override public void stopRecording(boolean keep) { calls.add("stop " + keep); }
        @Override public int recordingLevel() { return level; }
        @Override public boolean stopOnSilence() { return true; }
        @Override public void showSentence(int sentence) { calls.add("show " + sentence); }
        @Override public void schedule(Runnable action, long delayMs) { pending = action; delay = delayMs; }
        @Override public void cancelScheduled() { pending = null; }
        @Override public void onPhaseChanged() {}
        @Override public void onHandsFreeStopped() { calls.add("stopped"); }
    }

    /** A microphone of a quiet tone, or one that fails at once. */
    static WavRecorder.AudioInput input(boolean failing)
    {
        return new WavRecorder.AudioInput()
        {
            @Override
            public int read(byte[] buffer, int length)
            {
                MainActivityTest.sleep(2);
                Arrays.fill(buffer, 0, length, (byte) 3);
                return failing ? -1 : length;
            }

            @Override
            public void close() {}
        };
    }

    /** A WAV file of the given audio bytes, peaking once at the given amplitude. */
    static void wav(File file, int audioBytes, int peak) throws IOException
    {
        byte[] data = Arrays.copyOf(WavRecorder.header(audioBytes), 44 + audioBytes);
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putShort(44, (short) peak);
        Files.write(file.toPath(), data);
    }

    static void write(File file, String text) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
