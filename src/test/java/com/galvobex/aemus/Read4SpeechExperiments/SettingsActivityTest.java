/*
 * Robolectric tests that reach the settings screen the way a user does, through MainActivity's
 * menu, and check what each preference stores and what the sentence-set import accepts or rejects.
 * Each test first calls openSettings, which fills the main, settingsIntent and settings fields;
 * preference, pick and closeSettings all read those fields. An import writes a file under the
 * app's external files folder and answers the content picker with a FileProvider URI for that
 * file. closeSettings hands MainActivity its result so that it reloads, which lets the tests then
 * check MainActivity's sentences, pictures and recordings.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The settings screen and the import of a sentence set, opened from MainActivity's menu under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    /**
     * The external files folder: picked files and test recordings are written here, and the
     * current set is read from Lines/lines.txt under it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final File root = app.getExternalFilesDir(null);
    /**
     * Set by openSettings and used by the other helpers, so they fail until it has run.
     */
    MainActivity main;
    Intent settingsIntent;
    SettingsActivity settings;

    @Test
    public void settingsStoreCleanIdLanguageThemeSwitchesAndMainReloadsOnReturn() throws IOException
    {
        Locale locale = Locale.getDefault();
        // The French locale is set only while the activities are built, and is restored in the
        // finally block so the other tests get the old default.
        Locale.setDefault(Locale.CANADA_FRENCH);
        try
        {
            openSettings();
        }
        finally
        {
            Locale.setDefault(locale);
        }
        // The default locale was fr_CA, yet the assertion expects fr_FR.
        assertEquals("fr_FR", this.<ListPreference>preference("languageTTS").getValue());

        // The speaker ID: at most 20 characters in the field, stored cleaned, shown as summary.
        EditTextPreference name = preference("name");
        // The summary stays at the not-set text until an ID is stored.
        assertEquals(app.getString(R.string.speakerIdNotSet), name.getSummary().toString());
        name.performClick();
        MainActivityTest.idle(Duration.ofMillis(10));
        // The tag under which androidx.preference shows its edit dialog.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        EditText field = dialog.findViewById(android.R.id.edit);
        // 26 letters go in and only 20 stay, so the field itself caps the length.
        field.setText("abcdefghijklmnopqrstuvwxyz");
        assertEquals(20, field.getText().length());
        field.setText("Bea Diaz!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle(Duration.ofMillis(10));
        // "Bea Diaz!" is stored as "BeaDiaz": the space and the '!' are dropped, and the summary
        // shows the stored form.
        assertEquals("BeaDiaz", PreferenceManager.getDefaultSharedPreferences(app).getString("name", null));
        assertEquals("BeaDiaz", name.getSummary().toString());

        // The theme applies at once, and at the next start of the app.
        assertTrue(this.<ListPreference>preference("theme").callChangeListener("dark"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        this.<ListPreference>preference("theme").setValue("dark");
        // The value is stored and the mode is reset, so only app.onCreate, rereading the stored
        // "dark", can set night mode back to yes.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Each switch starts at the default that the code reads and stores its key.
        String[] keys = {"autoNext", "handsFree", "stopOnSilence", "Bluetooth", "images"};
        // Paired by index with keys. After one click the stored value must be the opposite of the
        // default; a key that was never written would return the default and fail.
        boolean[] defaults = {true, false, true, false, true};
        for (int i = 0; i < keys.length; i++)
        {
            TwoStatePreference option = preference(keys[i]);
            assertEquals(keys[i], defaults[i], option.isChecked());
            option.performClick();
            assertEquals(keys[i], !defaults[i],
                    PreferenceManager.getDefaultSharedPreferences(app).getBoolean(keys[i], defaults[i]));
        }

        // Report: the browser, or the address in a dialog when there is none.
        preference("report").performClick();
        // The first click starts a browser view of the issues URL.
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.issuesUrl), view.getDataString());
        // From here on, startActivity fails when no activity matches, so the second click takes
        // the no-browser path and shows the URL in a dialog.
        shadowOf(app).checkActivities(true);
        preference("report").performClick();
        assertEquals(app.getString(R.string.noBrowser, app.getString(R.string.issuesUrl)), message());

        // Up closes the screen; MainActivity then loads the new speaker's files.
        Files.write(new File(root, "BeaDiaz_" + PreferenceManager.getDefaultSharedPreferences(app)
                .getString("installId", "") + "_s001.wav").toPath(), new byte[44]);
        closeSettings();
        assertTrue(settings.isFinishing());
        // This passes only if MainActivity reread the speaker ID after the settings closed.
        assertTrue(main.isRecorded(0));
    }

    @Test
    public void importReplacesTheSetFromALinesFileOrAZipWithPictures() throws IOException
    {
        openSettings();
        // Two "id text" lines give two sentences without pictures. The toast and the entry's
        // summary both report the counts.
        importFile("lines.txt", "b1 Uno\nb2 Dos\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("2 sentences loaded, 0 with a picture", ShadowToast.getTextOfLatestToast());
        assertEquals("2 sentences, 0 with a picture", preference("mandatoryFile").getSummary().toString());
        // c2 has no text but does have c2.png, so three sentences load and one of them has a
        // picture.
        importFile("set.zip", zip("lines.txt", "c1 Tres\nc2\nc3 Cuatro\n", "c2.png", "png"));
        assertEquals("3 sentences loaded, 1 with a picture", ShadowToast.getTextOfLatestToast());
        assertEquals("3 sentences, 1 with a picture", preference("mandatoryFile").getSummary().toString());
        closeSettings();
        assertEquals(3, main.getSentenceCount());
        // The stored sentence is the text without its ID.
        assertEquals("Tres", main.getSentence(0));
        assertTrue(main.getImageFile(1).isFile());
    }

    @Test
    public void importOfABadSetKeepsTheOldOneAndSaysWhy() throws IOException
    {
        openSettings();
        // Kept so the end of the test can check that no failed import touched the current set.
        byte[] lines = Files.readAllBytes(new File(root, "Lines/lines.txt").toPath());
        String[][] cases = {
                {"set.zip", null, app.getString(R.string.invalidNoLinesFile)},
                {"lines.txt", "\n", app.getString(R.string.invalidNoSentences)},
                {"lines.txt", "s.1 Uno\n", app.getString(R.string.invalidId, "s.1")},
                {"lines.txt", "d1 Uno\nD1 Dos\n", app.getString(R.string.invalidDuplicateId, "D1")},
                {"lines.txt", "n1\n", app.getString(R.string.invalidNothingToShow, "n1")}};
        // Each case is a name, a content (null means a zip with no lines.txt) and the reason the
        // dialog must give. "d1" and "D1" count as duplicates, and the message names the second
        // one.
        for (String[] bad : cases)
        {
            importFile(bad[0], bad[1] != null ? bad[1].getBytes(StandardCharsets.UTF_8)
                    : zip("notes.txt", "x", "a.png", "png"));
            assertEquals(app.getString(R.string.loadErrorReason, bad[2]), message());
        }
        // An entry named "../lines.txt", and below it a URI to a file that does not exist, both
        // get the general load error with no reason.
        importFile("set.zip", zip("../lines.txt", "e1 Uno\n", "lines.txt", "e1 Uno\n"));
        assertEquals(app.getString(R.string.loadError), message());
        pick(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider",
                new File(root, "missing.txt")));
        assertEquals(app.getString(R.string.loadError), message());
        assertArrayEquals(lines, Files.readAllBytes(new File(root, "Lines/lines.txt").toPath()));

        // With no activity to answer the picker, a click gives the no-file-manager toast instead.
        shadowOf(app).checkActivities(true);
        preference("mandatoryFile").performClick();
        assertEquals(app.getString(R.string.noFileManager), ShadowToast.getTextOfLatestToast());
    }

    /** Starts MainActivity, opens the settings from its menu and starts the screen it asked for. */
    void openSettings()
    {
        MainActivityTest.forgetFileProviderRoots();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs 1.1 s of pending work so MainActivity has finished starting before the menu is
        // used.
        MainActivityTest.idle(Duration.ofMillis(1100));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        // The settings screen is started for a result, and its intent is kept so closeSettings can
        // answer that same request.
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        MainActivityTest.idle(Duration.ofMillis(10));
    }

    /** The up arrow, then MainActivity gets the answer. */
    void closeSettings()
    {
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // RESULT_CANCELED with no data; the first test expects MainActivity to reload even so.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        MainActivityTest.idle(Duration.ofMillis(500));
    }

    <T extends Preference> T preference(String key)
    {
        // findPreference returns null for an unknown key. The cast to T is unchecked, so a wrong
        // type fails as a ClassCastException where the caller uses it.
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        return fragment.findPreference(key);
    }

    /** Picks a file of the given name and content, served by a content provider. */
    void importFile(String name, byte[] content) throws IOException
    {
        // Goes under root/picked; a file of the same name from an earlier call is overwritten.
        File file = new File(root, "picked/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        pick(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file));
    }

    /** Taps the sentence-set entry and answers the content picker with the given URI. */
    void pick(Uri uri)
    {
        preference("mandatoryFile").performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the GET_CONTENT request as the picker would, with RESULT_OK and the URI as data.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        MainActivityTest.idle(Duration.ofMillis(10));
    }

    /** A zip of the given names and contents, in pairs. */
    static byte[] zip(String... entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip must be closed before toByteArray so its central directory is written. An odd
        // number of arguments throws on entries[i + 1].
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (int i = 0; i < entries.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** The message of the dialog shown last. */
    static String message()
    {
        // Throws a NullPointerException if no dialog has been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }
}
