package com.galvobex.aemus.Read4SpeechExperiments;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The jobs of MainActivity, run under Robolectric as a user would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    final Application app = RuntimeEnvironment.getApplication();
    final File root = app.getExternalFilesDir(null);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Test
    public void freshInstallShowsFirstExampleSentence()
    {
        start();
        assertEquals("1 / 5", text(R.id.sentenceNumber));
        assertEquals("The sun rises in the east every morning.", text(R.id.sentence));
    }

    @Test
    public void startCopiesExampleSetShowsMessageAndRemembersInstructionsBox()
    {
        start();
        assertTrue(new File(root, "Lines/lines.txt").isFile());
        assertEquals(app.getString(R.string.statusNotRecorded), text(R.id.status));
        assertEquals(app.getString(R.string.senteceFileNeeded), snackbarText());
        // No speaker yet: no transcriptions.
        assertEquals(0, rootFiles().length);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CheckBox box = dialog.findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(app.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .getBoolean("show", true));
        controller.pause().stop().destroy();

        // The second start: a speaker is set, the set is already there, no instructions.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("name", "Ana").apply();
        Dialog before = ShadowDialog.getLatestDialog();
        start();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertNull(snackbarText());
        assertEquals(1, rootFiles().length);
        assertTrue(rootFiles()[0].getName().startsWith("Ana_")
                && rootFiles()[0].getName().endsWith("_transcriptions.txt"));
    }

    @Test
    public void browsingMovesOnePageAndShowsPicturesAndProgress() throws IOException
    {
        writeLines("a1 First\na2\na3 Third\n");
        Files.copy(Paths.get("src/main/res/drawable/ic_play.png"), new File(root, "Lines/a2.png").toPath());
        start();
        assertEquals("1 / 3", text(R.id.sentenceNumber));
        assertEquals("0 of 3 recorded", text(R.id.progress));
        assertFalse(page().findViewById(R.id.previous_button).isEnabled());
        assertEquals(View.GONE, page().findViewById(R.id.imageSentence).getVisibility());
        tap(R.id.next_button);
        assertEquals("2 / 3", text(R.id.sentenceNumber));
        assertEquals("", text(R.id.sentence));
        assertEquals(View.VISIBLE, page().findViewById(R.id.imageSentence).getVisibility());
        tap(R.id.next_button);
        assertEquals("3 / 3", text(R.id.sentenceNumber));
        assertFalse(page().findViewById(R.id.next_button).isEnabled());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("images", false).apply();
        closeSettings();
        tap(R.id.previous_button);
        assertEquals("2 / 3", text(R.id.sentenceNumber));
        assertEquals(View.GONE, page().findViewById(R.id.imageSentence).getVisibility());
    }

    @Test
    public void instructionsFromMenuStepBackNextAndStart()
    {
        app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("show", false).apply();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        menu(R.id.instructions);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView step = dialog.findViewById(R.id.instructionsStep);
        TextView instruction = dialog.findViewById(R.id.instructionsText);
        assertEquals("Step 1 of 3", step.getText().toString());
        assertEquals(app.getString(R.string.instructions1), instruction.getText().toString());
        assertEquals(View.INVISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Step 3 of 3", step.getText().toString());
        assertEquals(app.getString(R.string.instructions3), instruction.getText().toString());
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
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(Duration.ofMillis(1100));
    }

    static void idle(Duration duration)
    {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    void menu(int id)
    {
        controller.get().getWindow().getDecorView();
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(id);
        activity.onOptionsItemSelected(item);
        idle(Duration.ofMillis(10));
    }

    /** Opens the settings from the menu and closes them again. */
    void closeSettings()
    {
        menu(R.id.settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle(Duration.ofMillis(500));
    }

    /** The view of the page that the pager shows. */
    View page()
    {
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
        if (view.getId() == id && view.isShown()) return view;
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
        return root.listFiles(File::isFile);
    }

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
