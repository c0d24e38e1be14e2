/*
 * Drives MainActivity under Robolectric the way a user would and checks what it leaves on screen,
 * in preferences and in the external files folder. Each test first writes a sentence list into the
 * Lines folder, sets a speaker and a fake microphone where needed, and then calls start(). start()
 * clears static state that Robolectric and Material carry from one test to the next. The tests
 * then act through tap(), menu(), record() and dialog buttons. The main looper only advances when
 * idle() is called, so each step is followed by an explicit amount of virtual time. Takes, by
 * contrast, are captured in real time, which is why record() and some tests call sleep().
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The jobs of MainActivity, run under Robolectric as a user would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The Robolectric application, from which the tests reach preferences, the permission shadow
     * and system services.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's external files folder: Lines/lines.txt and its pictures sit in a subfolder, and
     * transcriptions, takes, info files and zips are written directly here.
     */
    final File root = app.getExternalFilesDir(null);
    /**
     * Set by each start() call; the tests use it to pause, stop and destroy the activity before
     * starting it again.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Nothing is written before start(), so the activity works from its bundled example set, whose
     * first of five sentences is shown.
     */
    @Test
    public void freshInstallShowsFirstExampleSentence()
    {
        start();
        assertEquals("1 / 5", text(R.id.sentenceNumber));
        assertEquals("The sun rises in the east every morning.", text(R.id.sentence));
    }

    /**
     * This test checks first-start behaviour, and then a second start once a speaker is set.
     */
    @Test
    public void startCopiesExampleSetShowsMessageAndRemembersInstructionsBox()
    {
        start();
        // The example set has been copied into the Lines folder.
        assertTrue(new File(root, "Lines/lines.txt").isFile());
        assertEquals(app.getString(R.string.statusNotRecorded), text(R.id.status));
        assertEquals(app.getString(R.string.senteceFileNeeded), snackbarText());
        // No speaker yet: no transcriptions.
        assertEquals(0, rootFiles().length);
        // The instructions dialog appears on first start with its "show again" box ticked;
        // clicking the box stores show=false in the "Preferences" file.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CheckBox box = dialog.findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(app.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .getBoolean("show", true));
        // The first activity is torn down fully so that the next start() builds a new one and
        // reads the stored preferences afresh.
        controller.pause().stop().destroy();

        // The second start: a speaker is set, the set is already there, no instructions.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("name", "Ana").apply();
        // The latest dialog is noted before starting so the test can prove that no new
        // instructions dialog appears.
        Dialog before = ShadowDialog.getLatestDialog();
        start();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertNull(snackbarText());
        // With a speaker set, start writes one transcriptions file named with the speaker prefix
        // and the _transcriptions.txt ending; the Lines folder is not counted by rootFiles().
        assertEquals(1, rootFiles().length);
        assertTrue(rootFiles()[0].getName().startsWith("Ana_")
                && rootFiles()[0].getName().endsWith("_transcriptions.txt"));
    }

    /**
     * There are three sentences: a line with only an id ("a2") gives an empty text, and a2 is the
     * only one with a picture.
     */
    @Test
    public void browsingMovesOnePageAndShowsPicturesAndProgress() throws IOException
    {
        writeLines("a1 First\na2\na3 Third\n");
        // An app drawable is copied as a2.png so that sentence has a real image to decode.
        Files.copy(Paths.get("src/main/res/drawable/ic_play.png"), new File(root, "Lines/a2.png").toPath());
        start();
        assertEquals("1 / 3", text(R.id.sentenceNumber));
        assertEquals("0 of 3 recorded", text(R.id.progress));
        // On the first page, Previous is disabled; on the last page, Next is disabled.
        assertFalse(page().findViewById(R.id.previous_button).isEnabled());
        assertEquals(View.GONE, page().findViewById(R.id.imageSentence).getVisibility());
        tap(R.id.next_button);
        assertEquals("2 / 3", text(R.id.sentenceNumber));
        assertEquals("", text(R.id.sentence));
        assertEquals(View.VISIBLE, page().findViewById(R.id.imageSentence).getVisibility());
        tap(R.id.next_button);
        assertEquals("3 / 3", text(R.id.sentenceNumber));
        assertFalse(page().findViewById(R.id.next_button).isEnabled());
        // The picture preference is turned off, then the settings round trip makes the activity
        // reload, so the picture on page 2 is hidden.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("images", false).apply();
        closeSettings();
        tap(R.id.previous_button);
        assertEquals("2 / 3", text(R.id.sentenceNumber));
        assertEquals(View.GONE, page().findViewById(R.id.imageSentence).getVisibility());
    }

    /**
     * autoNext is left at its default here, so after a kept take the pager moves to the next
     * sentence by itself.
     */
    @Test
    public void recordingEachSentenceWritesWavAndInfoMovesOnAndRaisesAllRecorded() throws IOException
    {
        writeLines("a1 First\na2 Second\n");
        speakerWithMicrophone(10_000);
        start();
        // This click has no idle, so the status can be read while the take is running.
        page().findViewById(R.id.rec_button).performClick();
        idle(Duration.ofMillis(300));
        assertTrue(text(R.id.status).startsWith("Recording 0:0"));
        assertEquals(View.VISIBLE, page().findViewById(R.id.level).getVisibility());
        // Next is disabled while recording, so the pager cannot leave the sentence being recorded.
        assertFalse(page().findViewById(R.id.next_button).isEnabled());
        record();
        File wav = new File(root, prefix() + "a1.wav");
        byte[] data = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(data, 0, 4, StandardCharsets.US_ASCII));
        // This reads the standard 44-byte WAV header. Offset 24 holds the sample rate (16000) and
        // offset 40 the data size, which must equal the file length minus the 44 header bytes.
        assertEquals(16000, ByteBuffer.wrap(data, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(data.length - 44, ByteBuffer.wrap(data, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertTrue(data.length > 44);
        // Each kept take gets an info file beside the wav, naming how it was started and whether
        // Bluetooth was used.
        RecordingInfo info = RecordingInfo.read(new File(root, prefix() + "a1.info"));
        assertEquals(RecordingInfo.Mode.BUTTON, info.mode);
        assertFalse(info.bluetooth);
        assertEquals(app.getString(R.string.statusRecorded), text(R.id.status));
        assertEquals("1 of 2 recorded", text(R.id.progress));
        // The 10 ms from record() plus these 700 ms are enough for the automatic move to page 2.
        idle(Duration.ofMillis(700));
        assertEquals("2 / 2", text(R.id.sentenceNumber));
        tap(R.id.rec_button);
        record();
        // After the last sentence is recorded, an "all recorded" dialog appears; accepting it
        // opens a share chooser.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.allRecordedTitle), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(10));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * This test walks through the checks that run before a take can start, then takes that are too
     * quiet, too loud or failing.
     */
    @Test
    public void recordAsksForSpeakerAndPermissionAndReportsBadTakes()
    {
        writeLinesQuietly("a1 First\n");
        start();
        // No speaker: an ID that cleans to nothing is refused, a good one is stored and recorded.
        tap(R.id.rec_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.speakerIDTitle), title(dialog));
        EditText field = (EditText) findClass(dialog.getWindow().getDecorView(), EditText.class);
        // "!!" has no characters left after cleaning, so the ID is refused and the name preference
        // stays empty.
        field.setText("!!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(1100));
        assertEquals(app.getString(R.string.setSpeakerID), snackbarText());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("name", ""));
        tap(R.id.rec_button);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findClass(dialog.getWindow().getDecorView(), EditText.class)).setText("Ana!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(10));
        assertEquals("Ana", PreferenceManager.getDefaultSharedPreferences(app).getString("name", ""));

        // No permission: it is asked; refused for good, a dialog opens the app's settings.
        assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is answered as permanent, so instead of asking again the activity shows a
        // dialog whose button opens this app's system settings.
        answerPermission(false);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.microphoneNeeded), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(10));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Granted: the tap is repeated.
        tap(R.id.rec_button);
        // A silent microphone is installed before the grant, so the take that starts on the grant
        // records silence.
        microphone(0);
        // Granting does not need a new tap: the pending record request goes ahead once the
        // permission arrives.
        answerPermission(true);
        assertTrue(text(R.id.status).startsWith("Recording"));
        record();
        assertEquals(app.getString(R.string.statusTooQuiet), text(R.id.status));
        assertEquals(app.getString(R.string.tooQuiet), snackbarText());

        // Amplitude 32767 is full scale, so the tone counts as too loud.
        microphone(32767);
        tap(R.id.rec_button);
        record();
        assertEquals(app.getString(R.string.statusTooLoud), text(R.id.status));
        // The "too loud" message times out, so the next one does not queue behind it.
        idle(Duration.ofMillis(3000));

        // A failing microphone: the message, and the take is not kept.
        microphone(-1);
        // The earlier take is deleted first; otherwise the final exists() check would find that
        // old file rather than test the failed one.
        new File(root, prefix() + "a1.wav").delete();
        tap(R.id.rec_button);
        // The microphone source fails on its first read, which happens in real time; the looper
        // idle afterwards lets the failure message post.
        sleep(200);
        idle(Duration.ofMillis(1100));
        assertEquals(app.getString(R.string.recordFailed), snackbarText());
        assertFalse(new File(root, prefix() + "a1.wav").exists());
        assertEquals(app.getString(R.string.statusNotRecorded), text(R.id.status));
    }

    /**
     * The take is marked as Bluetooth only with both the app's Bluetooth preference on and SCO
     * reported on by AudioManager.
     */
    @Test
    public void bluetoothTakeSaysSoInItsInfo()
    {
        writeLinesQuietly("a1 First\n");
        speakerWithMicrophone(10_000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Bluetooth", true).apply();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(true);
        start();
        tap(R.id.rec_button);
        record();
        assertTrue(RecordingInfo.read(new File(root, prefix() + "a1.info")).bluetooth);
    }

    /**
     * autoNext is off so every take stays on sentence a1 and the backup of the previous take can
     * be followed.
     */
    @Test
    public void reRecordingKeepsOldTakeAsideUntilUndoneOrDropped() throws IOException
    {
        writeLines("a1 First\na2 Second\n");
        speakerWithMicrophone(10_000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoNext", false).apply();
        start();
        tap(R.id.rec_button);
        record();
        File wav = new File(root, prefix() + "a1.wav");
        File backup = new File(root, prefix() + "a1.wav.prev");
        byte[] first = Files.readAllBytes(wav.toPath());
        // The second take is full scale, so it is too loud. The old take has been moved to a .prev
        // backup while the message bar offers to bring it back.
        microphone(32767);
        tap(R.id.rec_button);
        record();
        assertTrue(backup.isFile());
        assertEquals(app.getString(R.string.tooLoud), snackbarText());
        // Pressing the bar's action puts the first take back byte for byte and removes the backup.
        find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action).performClick();
        idle(Duration.ofMillis(10));
        assertArrayEquals(first, Files.readAllBytes(wav.toPath()));
        assertFalse(backup.exists());
        assertEquals(app.getString(R.string.statusRecorded), text(R.id.status));

        // The bar goes away: the new take stays and the old one is dropped.
        microphone(12_000);
        tap(R.id.rec_button);
        record();
        assertEquals(app.getString(R.string.recordingReplaced), snackbarText());
        // After 7 s the bar has timed out, which drops the backup and keeps the new take.
        idle(Duration.ofMillis(7000));
        assertFalse(backup.exists());
        assertFalse(Arrays.equals(first, Files.readAllBytes(wav.toPath())));

        // A take that is not kept brings the old one back at once.
        byte[] second = Files.readAllBytes(wav.toPath());
        microphone(-1);
        tap(R.id.rec_button);
        sleep(200);
        idle(Duration.ofMillis(10));
        assertArrayEquals(second, Files.readAllBytes(wav.toPath()));
        assertFalse(backup.exists());
        assertEquals(app.getString(R.string.statusRecorded), text(R.id.status));

        // Backups left by an interruption are settled at the next load.
        Files.copy(wav.toPath(), backup.toPath());
        File wav2 = new File(root, prefix() + "a2.wav");
        Files.copy(wav.toPath(), new File(root, prefix() + "a2.wav.prev").toPath());
        closeSettings();
        assertFalse(backup.exists());
        assertTrue(wav2.isFile());
        assertFalse(new File(root, prefix() + "a2.wav.prev").exists());
    }

    /**
     * The player is given a 2000 ms duration for the take, since Robolectric's MediaPlayer has no
     * real audio to measure.
     */
    @Test
    public void playingATakeShowsTimeAndLevelAndEndsIdle() throws IOException
    {
        writeLines("a1 First\na2 Second\n");
        speakerWithMicrophone(10_000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoNext", false).apply();
        start();
        tap(R.id.rec_button);
        record();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(root, prefix() + "a1.wav").getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        tap(R.id.play_button);
        assertEquals("Playing 0:00", text(R.id.status));
        // The 10000-amplitude tone is expected to show as more than half on the level bar during
        // playback.
        assertTrue(((LinearProgressIndicator) page().findViewById(R.id.level)).getProgress() > 50);
        // While playing, recording and swiping are both disabled.
        assertFalse(page().findViewById(R.id.rec_button).isEnabled());
        assertFalse(activity.isSwipeEnabled());
        // Tapping play again stops playback; after a new start, tapping the sentence text stops it
        // as well.
        tap(R.id.play_button);
        assertEquals(app.getString(R.string.statusRecorded), text(R.id.status));
        tap(R.id.play_button);
        tap(R.id.sentence);
        assertEquals(app.getString(R.string.statusRecorded), text(R.id.status));
        tap(R.id.play_button);
        // The 500 ms idle in tap() plus these 1600 ms gives 2100 ms, which is past the 2000 ms
        // duration, so playback has ended by itself.
        idle(Duration.ofMillis(1600));
        assertEquals(View.GONE, page().findViewById(R.id.level).getVisibility());
        assertEquals(app.getString(R.string.statusRecorded), text(R.id.status));
        assertTrue(activity.isSwipeEnabled());
        tap(R.id.next_button);
        // Page 2 has no take, so its play button is disabled.
        assertFalse(page().findViewById(R.id.play_button).isEnabled());
    }

    /**
     * Only Locale.US is made available to the text-to-speech shadow, so en_US has a voice and
     * fr_FR later does not.
     */
    @Test
    public void handsFreeSpeaksPausesRecordsAndMovesOnUntilTheLastSentence() throws IOException
    {
        writeLines("a1 First\na2 Second\n");
        speakerWithMicrophone(10_000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("handsFree", true)
                .putString("languageTTS", "en_US").apply();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        start();
        // The engine reports that it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // This click has no idle, so the "listen" status can be seen while the sentence is being
        // spoken.
        page().findViewById(R.id.rec_button).performClick();
        assertEquals(app.getString(R.string.statusListen), text(R.id.status));
        assertEquals("First", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
        idle(Duration.ofMillis(10));
        assertEquals(app.getString(R.string.statusGetReady), text(R.id.status));
        assertFalse(activity.isSwipeEnabled());
        idle(Duration.ofMillis(1000));
        assertEquals("Read now: 10 s", text(R.id.status));
        // Speech, then 1.5 s of silence ends the take.
        sleep(300);
        idle(Duration.ofMillis(500));
        microphone(0);
        sleep(100);
        idle(Duration.ofMillis(1800));
        assertEquals(RecordingInfo.Mode.HANDS_FREE, RecordingInfo.read(new File(root, prefix() + "a1.info")).mode);
        assertEquals("2 / 2", text(R.id.sentenceNumber));
        assertEquals("Second", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Without stopOnSilence the take runs to 10 s; after the last sentence the sequence stops.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stopOnSilence", false).apply();
        // Setting the field directly changes the tone of the installed source without resetting
        // its phase.
        amplitude = 10_000;
        // 6 s into the second sentence is still short of the 10 s limit, so no take is written.
        // After 7 s more (13 s in all), the take has been kept and the sequence stops, because
        // this was the last sentence.
        idle(Duration.ofMillis(1000 + 5000));
        assertFalse(new File(root, prefix() + "a2.wav").exists());
        idle(Duration.ofMillis(7000));
        assertTrue(new File(root, prefix() + "a2.wav").isFile());
        assertTrue(activity.isSwipeEnabled());
        assertEquals(app.getString(R.string.statusRecorded), text(R.id.status));

        // A language with no voice: the message, and the sequence still runs until a tap stops it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("languageTTS", "fr_FR").apply();
        closeSettings();
        new File(root, prefix() + "a1.wav").delete();
        // The test goes back to page 1 with its take deleted, so the hands-free run there starts
        // from an unrecorded sentence.
        activity.showSentence(0);
        tap(R.id.rec_button);
        idle(Duration.ofMillis(1000));
        assertEquals(app.getString(R.string.voiceNotAvailable), snackbarText());
        assertTrue(text(R.id.status).startsWith("Read now"));
        // A tap on the sentence stops the hands-free run; the real-time sleep lets the running
        // take end, and it is not kept.
        tap(R.id.sentence);
        sleep(200);
        assertFalse(activity.isHandsFree());
        assertTrue(activity.isSwipeEnabled());
        assertFalse(new File(root, prefix() + "a1.wav").exists());
    }

    /**
     * Sending with no takes gives a message, and the 5 s idle lets that bar time out before the
     * real send.
     */
    @Test
    public void sendPacksTranscriptionsMetadataAndTakesIntoOneSharedZip() throws IOException
    {
        writeLines("a1 First\na2 Second\n");
        speakerWithMicrophone(10_000);
        start();
        menu(R.id.send);
        assertEquals(app.getString(R.string.noRecords), snackbarText());
        idle(Duration.ofMillis(5000));
        tap(R.id.rec_button);
        record();
        // The zip path is taken by a folder: the zip cannot be written.
        File zipFile = new File(root, prefix().replaceAll("_$", "") + ".zip");
        assertTrue(zipFile.mkdir());
        menu(R.id.send);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sendTitle), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.sendFailed), snackbarText());
        assertTrue(zipFile.delete());
        menu(R.id.send);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(10));

        // The share intent is wrapped in a chooser and carries the zip as a FileProvider URI, in
        // both the stream extra and the clip data, with read permission granted.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Acquisition from Ana"));
        assertEquals(app.getString(R.string.sendText, "Ana"), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(
                app.getContentResolver().openInputStream(uri)))
        {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        // The zip order is transcriptions, metadata, then takes. Only a1.wav appears because a2
        // was never recorded.
        assertEquals(Arrays.asList(prefix() + "transcriptions.txt", prefix() + "metadata.json",
                prefix() + "a1.wav"), names);
    }

    /**
     * Clearing with no takes only shows a message; after one take it needs a confirmation.
     */
    @Test
    public void clearDeletesTakesAndSpeakerThenStartsOverOnPageOne() throws IOException
    {
        writeLines("a1 First\na2 Second\n");
        speakerWithMicrophone(10_000);
        start();
        menu(R.id.clear);
        assertEquals(app.getString(R.string.noRecordToDelete), snackbarText());
        tap(R.id.rec_button);
        record();
        activity.showSentence(1);
        idle(Duration.ofMillis(500));
        menu(R.id.clear);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cleanTitle), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(10));
        // After clearing, the root folder has no files left, the Lines folder is kept, and the
        // speaker name is reset to empty.
        assertEquals(0, rootFiles().length);
        assertTrue(new File(root, "Lines/lines.txt").isFile());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("name", null));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.thanksTitle), title(dialog));
        // Confirming the thanks dialog returns to page 1, and the next record tap asks for a
        // speaker again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(500));
        assertEquals("1 / 2", text(R.id.sentenceNumber));
        assertEquals(app.getString(R.string.statusNotRecorded), text(R.id.status));
        tap(R.id.rec_button);
        assertEquals(app.getString(R.string.speakerIDTitle), title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void instructionsFromMenuStepBackNextAndStart()
    {
        // With show=false stored, the activity starts without the instructions dialog, which is
        // then opened from the menu.
        app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("show", false).apply();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        menu(R.id.instructions);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView step = dialog.findViewById(R.id.instructionsStep);
        TextView instruction = dialog.findViewById(R.id.instructionsText);
        ImageView icon = dialog.findViewById(R.id.instructionsIcon);
        assertEquals("Step 1 of 3", step.getText().toString());
        assertEquals(R.drawable.ic_record, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.instructions1), instruction.getText().toString());
        // Back is invisible on step 1. Next moves forward one step, and on step 3 it reads "Start"
        // and closes the dialog.
        assertEquals(View.INVISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Step 3 of 3", step.getText().toString());
        assertEquals(app.getString(R.string.instructions3), instruction.getText().toString());
        assertEquals(R.drawable.ic_send, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Start", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Step 2 of 3", step.getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    void start()
    {
        // Both resets must come before the activity is built, because that is when FileProvider
        // roots and the first message bar are set up.
        forgetFileProviderRoots();
        forgetMessages();
        // setup() takes the activity through create, start, resume and visible. The 1.1 s idle
        // then runs the work that start-up posts to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(Duration.ofMillis(1100));
    }

    /** FileProvider keeps the roots of the first test's folders; each test has its own. */
    static void forgetFileProviderRoots()
    {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(
                FileProvider.class, "sCache")).clear();
    }

    /**
     * Material's SnackbarManager outlives each test with its last message still current; a new
     * message queues behind it, held only weakly, and a garbage collection can drop it unshown.
     */
    static void forgetMessages()
    {
        // The manager's singleton field is set to null so a new instance, with no current message,
        // is created on next use.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(MainActivityTest.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    static void idle(Duration duration)
    {
        // Only the main looper's clock advances; threads run by the app and the microphone source
        // work in real time.
        ShadowLooper.idleMainLooper(duration.toMillis(), TimeUnit.MILLISECONDS);
    }

    void menu(int id)
    {
        // Fetching the decor view makes the window create it if it has not yet.
        controller.get().getWindow().getDecorView();
        // The menu item is handed straight to onOptionsItemSelected, so no menu needs to be
        // inflated or shown.
        RoboMenuItem item = new RoboMenuItem(id);
        activity.onOptionsItemSelected(item);
        idle(Duration.ofMillis(10));
    }

    /** Opens the settings from the menu and closes them again. */
    void closeSettings()
    {
        menu(R.id.settings);
        // The settings activity is never really run. The start request is read back and answered
        // with RESULT_CANCELED, and the tests rely on that answer to make the activity reload its
        // sentences and settings.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle(Duration.ofMillis(500));
    }

    /** The view of the page that the pager shows. */
    View page()
    {
        // Several sentence fragments can be attached at once; only the one whose "index" argument
        // equals the current sentence and that has a view counts.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof SentenceFragment && fragment.getView() != null
                    && fragment.requireArguments().getInt("index") == activity.getCurrentSentence())
                return fragment.getView();
        throw new AssertionError("No page shown");
    }

    String text(int id)
    {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    void tap(int id)
    {
        page().findViewById(id).performClick();
        // 500 ms of looper time follows each tap so the delayed results of the click have run.
        idle(Duration.ofMillis(500));
    }

    /** The text of the message bar that is up, or null. */
    String snackbarText()
    {
        View text = find(activity.getWindow().getDecorView(),
                com.google.android.material.R.id.snackbar_text);
        return text != null ? ((TextView) text).getText().toString() : null;
    }

    static View find(View view, int id)
    {
        // isShown requires the view and all its parents to be visible, so hidden leftover views
        // are skipped.
        if (view.getId() == id && view.isShown()) return view;
        // Children are searched from last to first, so the most recently added matching view wins.
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--)
            {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    File[] rootFiles()
    {
        // Only plain files are listed, so the Lines folder is never among them.
        return root.listFiles(File::isFile);
    }

    /** Lets the microphone run, then taps the record button again to stop and keep the take. */
    void record()
    {
        // The take is captured in real time, which looper idling does not advance, so the test
        // waits 300 ms before stopping it.
        sleep(300);
        page().findViewById(R.id.rec_button).performClick();
        idle(Duration.ofMillis(10));
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // An interrupt turns into an AssertionError, so the test fails instead of going on
            // with a short wait.
            throw new AssertionError(e);
        }
    }

    /**
     * Sets a speaker, grants the microphone and feeds it a 440 Hz tone of the given amplitude; a
     * negative amplitude makes the microphone fail.
     */
    void speakerWithMicrophone(int amplitude)
    {
        // The name is stored in the default preferences, which is where prefix() and the activity
        // read the speaker from.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("name", "Ana").apply();
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        microphone(amplitude);
    }

    /** The amplitude of the tone that the microphone hears; it may change during a take. */
    static volatile int amplitude;

    /**
     * Each call installs a new source, so the wave restarts at sample 0. A later change to the
     * amplitude field alone keeps the running source.
     */
    static void microphone(int amplitude)
    {
        MainActivityTest.amplitude = amplitude;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            // The counter runs across reads, so the sine wave continues smoothly from one buffer
            // to the next.
            int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
            {
                // The 5 ms pause per read paces the fake microphone so a take does not fill up
                // instantly.
                sleep(5);
                int amplitude = MainActivityTest.amplitude;
                // A negative amplitude makes every read return -1, which the recorder sees as a
                // failed microphone.
                if (amplitude < 0) return -1;
                // Each pass writes one 16-bit sample. With a trailing odd byte, i + 1 < size stops
                // before it and leaves it untouched.
                for (int i = 0; i + 1 < size; i += 2, sample++)
                {
                    // At 16000 samples per second, the phase advances 440/16000 of a cycle per
                    // sample, about 36.4 samples per cycle. With amplitude 10000, the values swing
                    // between -10000 and 10000.
                    short value = (short) (amplitude * Math.sin(sample * 2 * Math.PI * 440 / 16000));
                    // Little-endian order: the low byte is written first, then the high byte.
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    void answerPermission(boolean granted)
    {
        // The permission is granted in the shadow before the result is sent, so a later permission
        // check by the activity agrees with the answer.
        if (granted) shadowOf(app).grantPermissions(RECORD_AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answered the way the system answers, which also ends the pending request.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {
                                granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED})));
        // The looper runs so the activity's response to the result, a dialog or a take, has
        // happened before the test checks.
        idle(Duration.ofMillis(10));
    }

    /** The start of the file names of speaker Ana on this installation. */
    String prefix()
    {
        // installId is read from the default preferences, with "" if it is not set, so file names
        // match the ones the activity builds.
        return "Ana_" + PreferenceManager.getDefaultSharedPreferences(app).getString("installId", "") + "_";
    }

    static String title(Dialog dialog)
    {
        // AppCompat alert dialogs show their title in the alertTitle view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static View findClass(View view, Class<?> type)
    {
        // Depth-first, in child order; the first view of the type is returned, or null if there is
        // none.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findClass(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * This lets tests that declare no IOException write a sentence list, turning an I/O failure
     * into a failed test.
     */
    void writeLinesQuietly(String lines)
    {
        try
        {
            writeLines(lines);
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Each line is an id, optionally followed by its text. The file is replaced in UTF-8, and the
     * Lines folder is created if needed.
     */
    void writeLines(String lines) throws IOException
    {
        File dir = new File(root, "Lines");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "lines.txt")))
        {
            out.write(lines.getBytes(StandardCharsets.UTF_8));
        }
    }
}
