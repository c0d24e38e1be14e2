/*
 * Hosts the app's preference screen in a container built in code, padded clear of the system bars,
 * with an up button that closes the screen. The nested fragment inflates the preferences and wires
 * them up. The speaker ID field is restricted and cleaned before it is stored, the speech language
 * gets a default from the device locale, and theme changes are applied at once. The sentence set
 * is imported through the system content picker, and the report entry opens a browser. After an
 * import and on each resume, the sentence-set entry's summary is refreshed from the files on disk.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    /** Text input for the speaker ID, without keyboard suggestions. */
    static final int SPEAKER_ID_INPUT_TYPE =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction below places the settings into this id, so the container must
        // have it before the commit.
        container.setId(R.id.settings_container);
        setContentView(container);
        // Drawn edge-to-edge; the container pads itself out of the system bars.
        EdgeToEdge.enable(this);
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, windowInsets) -> {
            int bars = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets insets = windowInsets.getInsets(bars);
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Returning the insets unconsumed leaves them available to child views.
            return windowInsets;
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only create once — the fragment manager restores it on rotation.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow just finishes this activity, returning to the screen beneath it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Configure the speaker-ID EditText: single line, whitelisted chars, max 20. */
    static void setUpSpeakerIdField(EditText editText) {
        editText.setSingleLine(true);
        editText.setHint(R.string.speakerIDHint);
        // Only the characters that a speaker ID may hold can be typed.
        editText.setKeyListener(DigitsKeyListener.getInstance(Recordings.SPEAKER_ID_CHARACTERS));
        // setRawInputType, unlike setInputType, keeps the digits key listener set above instead of
        // replacing it.
        editText.setRawInputType(SPEAKER_ID_INPUT_TYPE);
        editText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(Recordings.SPEAKER_ID_MAX_LENGTH)
        });
        editText.setMinHeight(editText.getResources()
                .getDimensionPixelSize(R.dimen.min_touch_target));
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        // Single picker for the mandatory sentence set: a plain sentences
        // file or a zip — see SentenceFiles.
        private final ActivityResultLauncher<String> pickSentenceFile =
                registerForActivityResult(new ActivityResultContracts.GetContent(), this::importSentenceFile);

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);

            EditTextPreference nameEdit = findPreference("name");
            if (nameEdit != null) {
                nameEdit.setOnBindEditTextListener(editText -> {
                    setUpSpeakerIdField(editText);
                    editText.setSelection(editText.getText().length());//leaves cursor at the end
                });
                // shows the ID, or a note when it is not set
                nameEdit.setSummaryProvider(preference -> {
                    String value = ((EditTextPreference) preference).getText();
                    // Both a null value and an empty value show the not-set note.
                    return value == null || value.isEmpty() ? getString(R.string.speakerIdNotSet) : value;
                });

                // Stores the cleaned ID instead when the entered one needed cleaning.
                nameEdit.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Returning false rejects the raw value, and setText stores the cleaned one
                    // directly. setText does not go back through this listener, so there is no
                    // loop.
                    String sanitized = Recordings.cleanSpeakerId(String.valueOf(newValue));
                    if (sanitized.equals(newValue)) return true;
                    nameEdit.setText(sanitized);
                    return false;
                });
            }

            ListPreference languageTTS = findPreference("languageTTS");
            // A default is filled in only when no value has been stored yet, so an existing choice
            // is kept.
            if (languageTTS != null && languageTTS.getValue() == null) {
                languageTTS.setValue(SentenceSpeaker.defaultLanguage(
                        Locale.getDefault(), getResources().getStringArray(R.array.langValues)));
            }

            Preference theme = findPreference("theme");
            if (theme != null) {
                theme.setOnPreferenceChangeListener((preference, newValue) -> {
                    Read4SpeechApplication.applyTheme(String.valueOf(newValue));
                    // Returning true lets the preference also save the new value.
                    return true;
                });
            }

            // opens the system file picker; needs no storage permission
            Preference fileSentences = findPreference("mandatoryFile");
            if (fileSentences != null) {
                fileSentences.setOnPreferenceClickListener(preference -> {
                    try {
                        pickSentenceFile.launch("*/*");
                    } catch (ActivityNotFoundException e) {
                        // launch throws this when no app can handle picking content.
                        Toast.makeText(requireContext(), R.string.noFileManager,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }
            Preference report = findPreference("report");
            if (report != null) {
                report.setOnPreferenceClickListener(preference -> {
                    openIssueTracker();
                    return true;
                });
            }
        }

        /** Opens the issue tracker, or shows its address when no browser can. */
        private void openIssueTracker() {
            String url = getString(R.string.issuesUrl);
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.reportTitle)
                        .setMessage(getString(R.string.noBrowser, url))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }

        /** Imports the picked sentence set and reports what was loaded. */
        private void importSentenceFile(Uri uri) {
            if (uri == null || getContext() == null) {
                return;  // picker dismissed
            }
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                // A null stream is handled like any read failure and ends in the generic error
                // dialog.
                if (in == null) throw new IOException("Cannot open " + uri);
                // Imports the set under the app's sentence root directory. The returned counts
                // feed the confirmation message.
                SentenceFiles.Summary summary = SentenceFiles.importInto(
                        SentenceFiles.rootDir(requireContext()), in, isZip(uri));
                // The first count picks the plural form, and the next two fill the format
                // arguments. For example, 12 sentences with 5 images selects the plural form and
                // inserts 12 and 5.
                String message = getResources().getQuantityString(R.plurals.fileLoaded,
                        summary.sentences, summary.sentences, summary.withImage);
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                showSentenceSet();
            } catch (SentenceFiles.InvalidFileException e) {
                Log.e(MainActivity.TAG, "Invalid sentence file " + uri, e);
                showLoadError(getString(R.string.loadErrorReason, reason(e)));
            } catch (IOException | SecurityException e) {
                Log.e(MainActivity.TAG, "Cannot load " + uri, e);
                showLoadError(getString(R.string.loadError));
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshed on every resume, so the summary reflects the files on disk whenever the
            // screen is shown.
            showSentenceSet();
        }

        /** Shows how many sentences and images are loaded. */
        private void showSentenceSet() {
            Preference fileSentences = findPreference("mandatoryFile");
            if (fileSentences == null) return;
            try {
                SentenceFiles.Summary summary = SentenceFiles.summarize(
                        SentenceFiles.rootDir(requireContext()));
                fileSentences.setSummary(getResources().getQuantityString(
                        R.plurals.sentenceSetSummary, summary.sentences,
                        summary.sentences, summary.withImage));
            } catch (IOException e) {
                Log.e(MainActivity.TAG, "Cannot read the sentence set", e);
                // Clears the summary instead of leaving counts that could not be read.
                fileSentences.setSummary(null);
            }
        }

        private void showLoadError(String message) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.mandatorySentencesTitle)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        /** Wording for each problem of an invalid file. */
        private String reason(SentenceFiles.InvalidFileException e) {
            // Known problems map to their own wording; any other value falls to default, which
            // uses the nothing-to-show text with the sentence id.
            switch (e.problem) {
                case NO_LINES_FILE: return getString(R.string.invalidNoLinesFile);
                case NO_SENTENCES: return getString(R.string.invalidNoSentences);
                case INVALID_ID: return getString(R.string.invalidId, e.sentenceId);
                case DUPLICATE_ID: return getString(R.string.invalidDuplicateId, e.sentenceId);
                default: return getString(R.string.invalidNothingToShow, e.sentenceId);
            }
        }

        /** A zip by its mime type, else by its display name. */
        private boolean isZip(Uri uri) {
            // getType may be null. Any type containing "zip", such as "application/zip", counts as
            // a zip.
            String type = requireContext().getContentResolver().getType(uri);
            if (type != null && type.contains("zip")) return true;
            try (Cursor cursor = requireContext().getContentResolver().query(uri,
                    new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A null cursor or an empty result falls through to false.
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);  // names can be absent
                    // Lowercasing with Locale.ROOT makes "SET.ZIP" match whatever the device
                    // language.
                    return name != null && name.toLowerCase(Locale.ROOT).endsWith(".zip");
                }
            }
            return false;
        }

    }
}
