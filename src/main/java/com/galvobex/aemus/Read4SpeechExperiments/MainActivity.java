/*
 * Runs a sentence-reading recording session: it loads the sentence list for the speaker set in the
 * preferences, shows one sentence per page in a pager, and records, plays back, checks the
 * loudness of, and packs and sends the recordings. A manual recording goes from onRecordClicked
 * through startRecording and stopRecording to keepOrRestoreBackup. Hands-free mode drives the same
 * start and stop methods through HandsFreeHost. The pages read the shared state (recorder, player,
 * recordingIndex, playingIndex, recordedCount) through the package-private getters and are redrawn
 * by refreshPages and refreshStatus. All delayed work runs on the main-looper handler, and the
 * tokens AUTO_NEXT and HANDS_FREE_TASKS let each group be withdrawn on its own.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import static android.Manifest.permission.RECORD_AUDIO;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag, also placed in the subject of the email that sends the recordings.
     */
    static final String TAG = "Read4SpeechExperiments";
    /**
     * Passed as the Snackbar duration of the "recording replaced" message, so the undo action
     * stays available for six seconds.
     */
    private static final int UNDO_MS = 6_000;
    /**
     * Rough size of one recording; for example 500 sentences need 160000 kB, which loadSession
     * reports as 160000 / 1024 + 1 = 157 MB.
     */
    private static final long KB_PER_SENTENCE = 320;
    /**
     * Pause between saving a manual recording and moving to the next page.
     */
    private static final long AUTO_NEXT_DELAY_MS = 700;
    /**
     * About ten refreshes per second of the timers and level meters while recording or playing.
     */
    private static final long STATUS_TICK_MS = 100;
    /**
     * Longest time a queued message waits for the control area to be measured.
     */
    private static final long MESSAGE_WAIT_MS = 1_000;

    /**
     * Delayed callbacks that share this token, the pending hands-free steps,
     * are withdrawn as a group without touching any other scheduled work.
     */
    private static final Object HANDS_FREE_TASKS = new Object();
    /**
     * Token of the pending auto-advance, so that starting a recording, an undo or stopAll can
     * withdraw it with removeCallbacksAndMessages(AUTO_NEXT) without touching other work.
     */
    private static final Object AUTO_NEXT = new Object();

    /**
     * The step icons and texts shown by the "Instructions" dialog, indexed in step order.
     */
    private static final int[] INSTRUCTION_ICONS = {
            R.drawable.ic_record, R.drawable.ic_play, R.drawable.ic_send};
    /**
     * Must have the same length as INSTRUCTION_ICONS: the last step is taken from this array and
     * both arrays are indexed by the same step.
     */
    private static final int[] INSTRUCTION_TEXTS = {
            R.string.instructions1, R.string.instructions2, R.string.instructions3};

    // Pages.
    private final List<Sentence> sentences = new ArrayList<>();
    private ViewPager2 pager;
    private SentencePagerAdapter pagerAdapter;
    /**
     * Bumped with each load to give the pages of each load distinct IDs, so that obsolete
     * fragments are not kept between loads.
     */
    private int sentenceSetGeneration;
    /**
     * Holds only the sentences whose last saved audio failed the level check; a missing entry
     * means OK. The map is cleared on each load and an entry is removed when its sentence is
     * recorded again.
     */
    private final Map<Integer, AudioLevels.Loudness> loudness = new HashMap<>();
    /**
     * The index of the sentence being re-recorded whose previous audio is kept aside: dropped once
     * the new audio is definitive, restored when the new one is not saved or is undone.
     */
    private int backedUpIndex = -1;
    /**
     * The messages raised before the height of the control area was measured, shown once it is.
     */
    private final List<Integer> waitingMessages = new ArrayList<>();
    /**
     * Kept as a single instance so that handler.removeCallbacks can withdraw exactly the runnable
     * that was posted.
     */
    private final Runnable showWaiting = this::showWaitingMessages;
    /**
     * Same single instance posted by startRecording and onPlayClicked and removed by stopRecording
     * and stopPlaying.
     */
    private final Runnable statusTicker = this::tickStatus;
    /**
     * Becomes true once the message anchor has been lifted above the controls; until then
     * showMessage queues its texts.
     */
    private boolean controlsHeightKnown;

    /**
     * The working directory.
     */
    private File rootDir;
    // The speaker name, the installation ID and the recordings directory.
    private String speaker;
    /**
     * Rebuilt on each load for the current speaker and installation, so file paths change when the
     * speaker changes.
     */
    private Recordings recordings;
    /**
     * Set to -1 by each load so that refreshPages does not take the first count after a load for
     * the completion of the set.
     */
    private int recordedCount;
    /**
     * Share of recorded sentences, from 0 to 100, recomputed by refreshPages.
     */
    private float percentDone;
    /**
     * Built once in onCreate and shown again as needed; notSpaceDialog gets its message set each
     * time it is shown.
     */
    private AlertDialog.Builder sendDialog, cleanDialog, thanksDialog, notSpaceDialog;
    /**
     * The last dialog shown, dismissed in onDestroy.
     */
    private AlertDialog shownDialog;
    /**
     * Whatever the settings screen returns, the session is reloaded, because the speaker, language
     * or other options may have changed.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onSettingsClosed());
    /**
     * The answer goes to onMicrophonePermission, which retries the tap kept in pendingRecordIndex.
     */
    private final ActivityResultLauncher<String> microphonePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    this::onMicrophonePermission);
    /**
     * Every callback posted here runs on the main thread, the same thread as the UI handlers, so
     * the fields below are read and changed from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while recording; many checks use recorder == null to mean "not recording".
     */
    private WavRecorder recorder;
    /**
     * The index of the sentence being recorded, or -1.
     */
    private int recordingIndex = -1;
    /**
     * Whether the current recording was started in hands-free mode, stored with its information.
     */
    private boolean recordingHandsFree;
    /**
     * Non-null while playing, together with playingIndex >= 0; both are reset by stopPlaying.
     */
    private MediaPlayer player;
    private int playingIndex = -1;
    /**
     * May be null during playback when the levels could not be read, in which case
     * getPlaybackLevel returns 0.
     */
    private AudioLevels playingLevels;
    /**
     * Identifies the current recording, so that failures reported by earlier ones are ignored.
     */
    private int recordingNumber;
    /**
     * The Snackbar offering the undo; finishUndo sets it to null before dismissing it so that its
     * own dismiss callback leaves the backup alone.
     */
    private Snackbar undoBar;
    /**
     * Set only when this class started Bluetooth SCO, so stopBluetooth stops only what it started.
     */
    private boolean bluetoothStarted;
    /**
     * The host gives hands-free mode the pager, the voice, the recorder methods and the handler of
     * this activity.
     */
    private final HandsFree handsFree = new HandsFree(new HandsFreeHost());
    /**
     * Created in onCreate; loadSession updates its language on each reload.
     */
    private SentenceSpeaker voice;
    // A record tap waiting for a missing permission.
    private int pendingRecordIndex = -1;

    /**
     * Dialogs are built before loadSession, which may show notSpaceDialog, and the adapter is
     * created after it, so that the first load skips the adapter notification.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        buildDialogs();
        voice = new SentenceSpeaker(this, handler, ttsLanguage());
        pager = findViewById(R.id.pager);

        // Content is drawn edge to edge, and the root is padded by the system bars and the display
        // cutout so that nothing is hidden under them.
        EdgeToEdge.enable(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // Fills the sentence list before the adapter asks for its item count.
        loadSession();
        pagerAdapter = new SentencePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The "show" flag lives in the "Preferences" file, apart from the default preferences used
        // elsewhere.
        showInstructions(getSharedPreferences("Preferences", MODE_PRIVATE)
                .getBoolean("show", true));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAll(false);
        finishUndo();
    }

    /**
     * Dismissing the dialog keeps it from outliving the activity window, and a null token removes
     * every pending callback, including the ticker, the auto-advance and hands-free steps.
     */
    @Override
    protected void onDestroy() {
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        stopAll(false);
        handler.removeCallbacksAndMessages(null);
        voice.shutdown();
        super.onDestroy();
    }

    /**
     * Loads the sentences and pages associated with the speaker ID.
     */
    private void loadSession() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String speaker = speakerId();
        // An empty ID falls back to "user" for the recordings, but the local variable stays empty
        // so that no transcriptions are written for it.
        this.speaker = speaker.isEmpty() ? "user" : speaker;
        rootDir = SentenceFiles.rootDir(this);
        recordings = new Recordings(rootDir, this.speaker,
                installId(preferences));
        if (voice != null) {
            voice.setLanguage(ttsLanguage());
        }
        // Drops all per-load state: the sentences, the recorded count, the loudness flags and the
        // index of any kept backup.
        sentences.clear();
        recordedCount = -1;
        loudness.clear();
        backedUpIndex = -1;
        // A new generation gives every page a new ID in SentencePagerAdapter, so no fragment of
        // the earlier load is reused.
        sentenceSetGeneration++;
        try {
            if (SentenceFiles.ensureLoaded(this)) {
                showMessage(R.string.senteceFileNeeded);
            }
            sentences.addAll(SentenceFiles.read(rootDir));
            // The backups are checked against the newly read sentences before the pages are
            // counted.
            recordings.recoverBackups(sentences);
        } catch (IOException e) {
            Log.e(TAG, "Cannot load the sentences", e);
            showMessage(R.string.loadError);
        }
        // Tests the unmodified ID, so the "user" fallback never gets transcriptions.
        if (!speaker.isEmpty()) {
            writeTranscriptions();
        }
        // If the adapter already exists (i.e., method has not been called from onCreate)
        // notify it that the data set has changed.
        if (pagerAdapter != null) {
            notifySentenceSetChanged();
        }
        // With recordedCount at -1 this recount never raises the "all recorded" dialog, even when
        // every sentence is already recorded.
        refreshPages();
        // Estimate the space required by the recordings at 320 kB per sentence and check that
        // it is available (free space is given in bytes, hence the conversion to kB).
        long kB = KB_PER_SENTENCE * sentences.size();
        // getFreeSpace is in bytes, so dividing by 1024 compares kB with kB.
        if (rootDir.getFreeSpace() / 1024 < kB) {
            String message = getString(R.string.spaceNeeded, kB / 1024 + 1);
            Log.e(TAG, message);
            showDialog(notSpaceDialog.setMessage(message));
        }
    }

    /**
     * The generation bumped by loadSession changes every item ID, so the pager recreates all pages
     * rather than rebinding them.
     */
    private void notifySentenceSetChanged() {
        // The new generation gives every page a new ID, so all pages are recreated.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cleaned "name" preference; an empty result means that no speaker has been set.
     */
    private String speakerId() {
        return Recordings.cleanSpeakerId(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("name", ""));
    }

    /**
     * Returns this installation's ID, created the first time it is needed.
     */
    private static String installId(SharedPreferences preferences) {
        // Returns the stored ID if any; otherwise the first 16 hex digits of a random UUID, stored
        // so that later calls return the same value.
        String installId = preferences.getString("installId", "");
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString().replace("-", "")
                    .substring(0, 16);
            preferences.edit().putString("installId", installId).apply();
        }
        return installId;
    }

    /**
     * The path depends on the speaker held by recordings, so it changes after each load with
     * another speaker.
     */
    private File audioFile(int index) {
        return recordings.audioFile(sentences.get(index));
    }

    /**
     * A failure is only logged; the session goes on without the transcriptions file.
     */
    private void writeTranscriptions() {
        try {
            recordings.writeTranscriptions(sentences);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + recordings.transcriptionsFile(), e);
        }
    }

    /**
     * The getters below are read by the sentence pages to draw their content and status.
     */
    int getSentenceCount() {
        return sentences.size();
    }

    String getSentence(int index) {
        return sentences.get(index).text;
    }

    File getImageFile(int index) {
        return SentenceFiles.imageFile(rootDir, sentences.get(index));
    }

    boolean isRecorded(int index) {
        return recordings.isRecorded(sentences.get(index));
    }

    boolean isRecording(int index) {
        return recordingIndex == index;
    }

    boolean isPlaying(int index) {
        return playingIndex == index;
    }

    boolean isPlaying() {
        return playingIndex >= 0;
    }

    boolean isHandsFree() {
        return handsFree.isRunning();
    }

    /**
     * After a manually recorded sentence, moves to the next one after a short delay, unless this
     * was the last missing recording, the last sentence, or the speaker turned it off.
     */
    private void afterManualRecording(int index) {
        // Stops when all sentences are recorded (the "all recorded" dialog takes over), on the
        // last page, or when the "autoNext" preference is off.
        if (recordedCount == sentences.size() || index + 1 >= sentences.size()
                || !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "autoNext", true)) {
            return;
        }
        // Checked again when it fires: it moves only when nothing is recording, playing or running
        // hands-free and the speaker is still on the same page.
        handler.postAtTime(() -> {
            if (recorder == null && !handsFree.isRunning() && !isPlaying()
                    && pager.getCurrentItem() == index) {
                pager.setCurrentItem(index + 1, true);
            }
        }, AUTO_NEXT, SystemClock.uptimeMillis() + AUTO_NEXT_DELAY_MS);
    }

    /**
     * Shows the sentence with the given index, as requested by a button.
     * Ignored when the swipe is disabled, such as while recording or playing.
     */
    void showSentenceFromButton(int index) {
        // Ignores indexes outside the list, so buttons on the first and last pages can pass index
        // - 1 or index + 1 freely.
        if (isSwipeEnabled() && index >= 0 && index < sentences.size()) {
            pager.setCurrentItem(index, true);
        }
    }

    /**
     * Posted from refreshPages; skipped when the activity is closing, since the dialog would have
     * no window.
     */
    private void onAllRecorded() {
        if (isFinishing()) {
            return;
        }
        showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.allRecordedTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.allRecordedMessage)
                .setNegativeButton(R.string.later, null)
                .setPositiveButton(R.string.sendTitle, (dialog, which) -> sendData(true)));
    }

    int getRecordedCount() {
        return recordedCount;
    }

    HandsFree.Phase getHandsFreePhase() {
        return handsFree.phase();
    }

    /**
     * The getters below return 0 when nothing is recording or playing, which is what the pages
     * show when idle.
     */
    long getRecordingMs() {
        return recorder != null ? recorder.recordedMs() : 0;
    }

    long getPlaybackMs() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    int getPlaybackLevel() {
        return player != null && playingLevels != null
                ? playingLevels.levelAt(player.getCurrentPosition()) : 0;
    }

    int getRecordingLevel() {
        return recorder != null ? recorder.level() : 0;
    }

    /**
     * Refreshes the displayed timers and levels until there is nothing playing or recording.
     */
    private void tickStatus() {
        // Stops rescheduling itself once both the recorder and the player are gone, so the ticker
        // never outlives the activity it updates.
        if (recorder == null && player == null) {
            return;
        }
        refreshStatus();
        handler.postDelayed(statusTicker, STATUS_TICK_MS);
    }

    /**
     * Only fragments currently held by the fragment manager are updated; pages created later read
     * the state when they are built.
     */
    private void refreshStatus() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SentenceFragment) {
                ((SentenceFragment) fragment).updateStatus();
            }
        }
    }

    int getCurrentSentence() {
        return pager.getCurrentItem();
    }

    boolean isSwipeEnabled() {
        return pager.isUserInputEnabled();
    }

    /**
     * Jumps without animation, unlike showSentenceFromButton, and without checking whether swiping
     * is enabled.
     */
    void showSentence(int index) {
        pager.setCurrentItem(index, false);
    }

    float getPercentDone() {
        return percentDone;
    }

    private int countRecorded() {
        return recordings.countRecorded(sentences);
    }

    /**
     * Recounts the recorded sentences and refreshes the content of the pages.
     */
    private void refreshPages() {
        // Reports completion only on a transition: with 10 sentences, going from 9 to 10 posts the
        // dialog, while going from -1 (just loaded) to 10 does not.
        int wasRecorded = recordedCount;
        recordedCount = countRecorded();
        if (wasRecorded >= 0 && wasRecorded < sentences.size()
                && recordedCount == sentences.size() && !sentences.isEmpty()) {
            // The last missing sentence has just been recorded.
            handler.post(this::onAllRecorded);
        }
        // For example 3 recorded out of 8 gives 37.5; an empty list gives 0 rather than a division
        // by zero.
        percentDone = sentences.isEmpty() ? 0 : recordedCount * 100f / sentences.size();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SentenceFragment) {
                ((SentenceFragment) fragment).updateContent();
            }
        }
    }

    void onRecordClicked(int index) {
        // While hands-free mode runs, any record tap only stops it.
        if (handsFree.isRunning()) {
            handsFree.stop();
        } else if (recordingIndex == index) {
            if (stopRecording(true)) {
                afterManualRecording(index);
            }
        } else if (!isPlaying()) {
            handler.removeCallbacksAndMessages(AUTO_NEXT);
            // Without a speaker ID the dialog asks for one and then repeats this tap.
            if (speakerId().isEmpty()) {
                askSpeakerId(index);
            } else if (ContextCompat.checkSelfPermission(this, RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // The tap is kept until the permission answer arrives, which repeats it when
                // granted.
                pendingRecordIndex = index;
                microphonePermission.launch(RECORD_AUDIO);
            } else {
                // Makes the previous re-recording definitive first, because backedUpIndex can
                // track only one sentence at a time.
                finishUndo();
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                        "handsFree", false)) {
                    if (voice.isLanguageMissing()) {
                        showMessage(R.string.voiceNotAvailable);
                    }
                    // Swiping stays off until HandsFreeHost.onHandsFreeStopped turns it back on.
                    pager.setUserInputEnabled(false);
                    handsFree.start(index);
                } else {
                    // The previous audio is set aside before it is overwritten; backedUpIndex is
                    // set only when backUp reports that it did so.
                    if (recordings.backUp(sentences.get(index))) {
                        backedUpIndex = index;
                    }
                    if (!startRecording(index)) {
                        // Put the previous audio back, if any.
                        keepOrRestoreBackup(index, false, 0);
                    }
                }
            }
        }
    }

    /**
     * Decides what to do with the previous audio of a re-recording when it finishes: when the new
     * one was saved the replacement is reported and can be undone for a while, otherwise the
     * previous one is restored.
     */
    private void keepOrRestoreBackup(int index, boolean kept, int message) {
        // With no backup for this sentence there is nothing to keep or restore; only the loudness
        // message, if any, is shown.
        if (backedUpIndex != index) {
            if (message != 0) {
                showMessage(message);
            }
            return;
        }
        // The new audio was not kept, so the previous one is put back and no undo is offered.
        if (!kept) {
            recordings.restoreBackup(sentences.get(index));
            backedUpIndex = -1;
            return;
        }
        // A loudness warning replaces the "replaced" text, but the undo action is offered in both
        // cases.
        Snackbar snackbar = message(message != 0 ? message : R.string.recordingReplaced, UNDO_MS)
                .setAction(R.string.undo, view -> undoRecording(index));
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar bar, int event) {
                // The identity check skips bars that finishUndo has already cleared or a newer bar
                // has replaced, so one backup is never dropped twice.
                if (bar == undoBar) {
                    undoBar = null;
                    // DISMISS_EVENT_ACTION means the undo was tapped and undoRecording restored
                    // the audio; any other dismissal (timeout, swipe) makes the new audio
                    // definitive.
                    if (event != DISMISS_EVENT_ACTION && backedUpIndex == index) {
                        recordings.dropBackup(sentences.get(index));
                        backedUpIndex = -1;
                    }
                }
            }
        });
        undoBar = snackbar;
        snackbar.show();
    }

    /**
     * Takes back a re-recording kept recently, restoring the previous audio.
     */
    private void undoRecording(int index) {
        // Ignored while recording, or when the backup now belongs to another sentence.
        if (backedUpIndex != index || recorder != null) {
            return;
        }
        recordings.restoreBackup(sentences.get(index));
        backedUpIndex = -1;
        // The loudness flag belonged to the audio being undone, so it is removed with it.
        loudness.remove(index);
        // Goes back to the restored page and cancels any auto-advance that would move away from
        // it.
        handler.removeCallbacksAndMessages(AUTO_NEXT);
        pager.setCurrentItem(index, true);
        refreshPages();
    }

    /**
     * Makes the last re-recording definitive, dropping the backup of its previous audio.
     */
    private void finishUndo() {
        // undoBar is cleared before dismissing so that the bar's callback sees a mismatch and
        // leaves the backup to the step below.
        if (undoBar != null) {
            Snackbar bar = undoBar;
            undoBar = null;
            bar.dismiss();
        }
        if (backedUpIndex >= 0) {
            recordings.dropBackup(sentences.get(backedUpIndex));
            backedUpIndex = -1;
        }
    }

    /**
     * Measures the level of an audio that has just been saved and records the result of the check.
     *
     * @return the text to show to the speaker, or 0 if the level is fine.
     */
    private int checkLoudness(int index) {
        // A file that cannot be read is logged and treated as OK, with no message.
        AudioLevels.Loudness loudness;
        try {
            loudness = AudioLevels.of(audioFile(index)).loudness();
        } catch (IOException e) {
            Log.e(TAG, "Cannot check " + audioFile(index), e);
            return 0;
        }
        if (loudness == AudioLevels.Loudness.OK) {
            this.loudness.remove(index);
            return 0;
        }
        this.loudness.put(index, loudness);
        // Only TOO_QUIET and TOO_LOUD reach here; anything other than TOO_QUIET gets the "too
        // loud" text.
        return loudness == AudioLevels.Loudness.TOO_QUIET ? R.string.tooQuiet
                : R.string.tooLoud;
    }

    /**
     * Builds a message anchored above the control area.
     */
    private Snackbar message(int text, int duration) {
        // Anchoring keeps messages above the control area rather than over it; up to six lines are
        // shown.
        return Snackbar.make(pager, text, duration)
                .setAnchorView(R.id.messageAnchor)
                .setTextMaxLines(6);
    }

    /**
     * Lifts the anchor of the messages to the top of the control area and shows the messages
     * waiting for it. Ignored when the height is already known and unchanged.
     */
    void setControlsHeight(int height) {
        // The height is applied as the anchor's bottom margin, so the anchor sits at the top of
        // the control area.
        View anchor = findViewById(R.id.messageAnchor);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
        // Repeated calls with the same height do nothing once the first has been applied.
        if (controlsHeightKnown && params.bottomMargin == height) {
            return;
        }
        // The change and the flag are applied in a post on the anchor, so queued messages are
        // shown only after the new margin is set.
        anchor.post(() -> {
            params.bottomMargin = height;
            anchor.setLayoutParams(params);
            controlsHeightKnown = true;
            showWaitingMessages();
        });
    }

    /**
     * Shows a long message, or queues it while the control height is unknown.
     */
    private void showMessage(int text) {
        if (!controlsHeightKnown) {
            // Wait until the anchor is placed, or at most a second.
            if (waitingMessages.isEmpty()) {
                // Only the first queued message schedules the one-second fallback; later ones join
                // the same queue.
                handler.postDelayed(showWaiting, MESSAGE_WAIT_MS);
            }
            waitingMessages.add(text);
            return;
        }
        message(text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Also called by the fallback timer; removing the timer keeps the queue from being shown a
     * second time.
     */
    private void showWaitingMessages() {
        handler.removeCallbacks(showWaiting);
        // Works on a copy so that the queue is already empty while the messages are shown.
        List<Integer> messages = new ArrayList<>(waitingMessages);
        waitingMessages.clear();
        for (Integer message : messages) {
            message(message, Snackbar.LENGTH_LONG).show();
        }
    }

    AudioLevels.Loudness getLoudness(int index) {
        AudioLevels.Loudness loudness = this.loudness.get(index);
        return loudness != null ? loudness : AudioLevels.Loudness.OK;
    }

    private void onMicrophonePermission(boolean granted) {
        // The kept tap is consumed in every case, and its index is checked again because a reload
        // may have changed the list.
        int index = pendingRecordIndex;
        pendingRecordIndex = -1;
        if (granted) {
            if (index >= 0 && index < sentences.size()) {
                onRecordClicked(index);
            }
        } else if (shouldShowRequestPermissionRationale(RECORD_AUDIO)) {
            // The permission can still be asked for again.
            showMessage(R.string.microphoneNeeded);
        } else {
            showDialog(new AlertDialog.Builder(this)
                    .setTitle(R.string.microphoneNeeded)
                    .setMessage(R.string.microphoneDenied)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.openAppSettings, (dialog, which) -> startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null)))));
        }
    }

    /**
     * Asks for the speaker ID and then starts the recording that needed it.
     */
    private void askSpeakerId(int index) {
        // The field is padded inside a frame so that it lines up with the dialog's text margins.
        EditText idField = new EditText(this);
        SettingsActivity.setUpSpeakerIdField(idField);
        int margin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        FrameLayout container = new FrameLayout(this);
        container.setPadding(margin, 0, margin, 0);
        container.addView(idField);
        showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.speakerIDTitle)
                .setMessage(R.string.setSpeakerID)
                .setView(container)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // An ID that is empty after cleaning is refused and nothing is stored.
                    String speaker = Recordings.cleanSpeakerId(idField.getText().toString());
                    if (speaker.isEmpty()) {
                        showMessage(R.string.setSpeakerID);
                        return;
                    }
                    // The ID is stored, the session is reloaded for the new speaker's files, and
                    // the tap is repeated, now passing the speaker check.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("name", speaker).apply();
                    loadSession();
                    onRecordClicked(index);
                }));
    }

    /**
     * Starts recording the given sentence, returning whether the recording started.
     */
    private boolean startRecording(int index) {
        // Checked again here because hands-free mode reaches this method without going through
        // onRecordClicked.
        if (ContextCompat.checkSelfPermission(this, RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Bluetooth SCO is started before the recorder and stopped again if the recorder fails to
        // start.
        startBluetoothIfEnabled();
        // Each recording gets a new number; the failure callback keeps it so that
        // onRecordingFailed can ignore failures from earlier recordings.
        int recording = ++recordingNumber;
        try {
            // The failure callback is posted to the handler, so onRecordingFailed runs on the main
            // thread.
            recorder = WavRecorder.start(audioFile(index),
                    () -> handler.post(() -> onRecordingFailed(recording)));
        } catch (IOException e) {
            Log.e(TAG, "Cannot start recording", e);
            showMessage(R.string.recordError);
            stopBluetooth();
            return false;
        }
        // The state is set only after the recorder started, so a failed start leaves no
        // recordingIndex behind.
        recordingIndex = index;
        recordingHandsFree = handsFree.isRunning();
        // An earlier loudness flag no longer applies to the audio being recorded.
        loudness.remove(index);
        pager.setUserInputEnabled(false);
        refreshPages();
        handler.postDelayed(statusTicker, STATUS_TICK_MS);
        return true;
    }

    /**
     * Stops the current recording.
     *
     * @param save whether the audio should be kept.
     * @return whether the audio was kept.
     */
    private boolean stopRecording(boolean save) {
        // Returns false with no side effects when nothing is recording, which makes stopAll
        // harmless when idle.
        if (recorder == null) {
            return false;
        }
        boolean saved;
        if (!save) {
            recorder.cancel();
            saved = false;
        } else if (recorder.stop()) {
            saved = true;
        } else {
            Log.e(TAG, "The recording was not saved: " + audioFile(recordingIndex));
            showMessage(R.string.recordFailed);
            saved = false;
        }
        // The fields are cleared before the refresh below, so the pages show the not-recording
        // state.
        int index = recordingIndex;
        recorder = null;
        recordingIndex = -1;
        handler.removeCallbacks(statusTicker);
        if (saved) {
            // Runs before recordingHandsFree and the Bluetooth state are changed, since the info
            // file reads both.
            writeRecordingInfo(index);
        }
        stopBluetooth();
        // During hands-free mode swiping stays off between sentences.
        pager.setUserInputEnabled(!handsFree.isRunning());
        // Loudness is checked only for kept audio, and its message goes through the backup
        // handling so that only one message is shown.
        keepOrRestoreBackup(index, saved, saved ? checkLoudness(index) : 0);
        // Refreshed once any previous audio is back, so the count and the pages include it, and
        // the pages show the loudness flag that checkLoudness has just stored.
        refreshPages();
        return saved;
    }

    /**
     * Called when a recording fails on its own; ignored unless it is the current recording.
     */
    private void onRecordingFailed(int recording) {
        // Ignores stale reports from an earlier recording and reports arriving after the recording
        // has stopped.
        if (recording != recordingNumber || recorder == null) {
            return;
        }
        showMessage(R.string.recordFailed);
        // Hands-free mode is stopped as a whole; otherwise the recording is cancelled without
        // saving, which restores any backup.
        if (handsFree.isRunning()) {
            handsFree.stop();
        } else {
            stopRecording(false);
        }
    }

    /**
     * Writes how the recording was made: by button or hands-free, whether the Bluetooth microphone
     * was in use, and when.
     */
    private void writeRecordingInfo(int index) {
        RecordingInfo info = new RecordingInfo(
                recordingHandsFree ? RecordingInfo.Mode.HANDS_FREE : RecordingInfo.Mode.BUTTON,
                isBluetoothInUse(), System.currentTimeMillis());
        try {
            recordings.writeInfo(sentences.get(index), info);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + recordings.infoFile(sentences.get(index)), e);
        }
    }

    /**
     * Whether the Bluetooth microphone was started and its SCO link is on.
     */
    private boolean isBluetoothInUse() {
        // Requires both that this class started SCO and that the audio manager reports it on,
        // since starting it may not succeed.
        return bluetoothStarted
                && ((AudioManager) getSystemService(AUDIO_SERVICE)).isBluetoothScoOn();
    }

    /**
     * Starts capturing sound from the Bluetooth device, if enabled, for the current recording.
     */
    private void startBluetoothIfEnabled() {
        // Does nothing unless the "Bluetooth" preference is on; it is off by default.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Bluetooth", false)) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        Log.d(TAG, "Starting the Bluetooth microphone");
        audioManager.startBluetoothSco();
        bluetoothStarted = true;
    }

    /**
     * Stops SCO only when this class started it.
     */
    private void stopBluetooth() {
        if (!bluetoothStarted) {
            return;
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).stopBluetoothSco();
        bluetoothStarted = false;
    }

    /**
     * Plays the recording of the sentence known to have one, or stops it when it is the one being
     * played.
     */
    void onPlayClicked(int index) {
        // Tapping play on the sentence being played stops it.
        if (playingIndex == index) {
            stopPlaying();
        } else if (recorder == null && !handsFree.isRunning() && isRecorded(index)) {
            stopPlaying();
            MediaPlayer newPlayer = new MediaPlayer();
            try {
                newPlayer.setDataSource(audioFile(index).getPath());
                // When playback ends on its own, stopPlaying frees the player and re-enables
                // swiping.
                newPlayer.setOnCompletionListener(mediaPlayer -> stopPlaying());
                newPlayer.prepare();
                newPlayer.start();
            } catch (IOException e) {
                // The player is released on failure and the fields are left unchanged, so the
                // state still shows nothing playing.
                Log.e(TAG, "Cannot play " + audioFile(index), e);
                newPlayer.release();
                return;
            }
            player = newPlayer;
            playingIndex = index;
            try {
                // Playback goes on even when the levels cannot be read; the meter then shows 0.
                playingLevels = AudioLevels.of(audioFile(index));
            } catch (IOException e) {
                Log.e(TAG, "Cannot read the levels of " + audioFile(index), e);
                playingLevels = null;
            }
            pager.setUserInputEnabled(false);
            refreshPages();
            handler.postDelayed(statusTicker, STATUS_TICK_MS);
        }
    }

    /**
     * Swiping is re-enabled here in every case, as playback cannot start during recording or
     * hands-free mode.
     */
    private void stopPlaying() {
        if (player == null) {
            return;
        }
        player.release();
        player = null;
        playingIndex = -1;
        playingLevels = null;
        handler.removeCallbacks(statusTicker);
        pager.setUserInputEnabled(true);
        refreshPages();
    }

    /**
     * Returns the language of the text-to-speech synthesis, as chosen by the speaker or obtained
     * from the system default.
     */
    private String ttsLanguage() {
        // A stored "languageTTS" choice wins; otherwise the system locale is matched against the
        // languages listed in langValues.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "languageTTS", null);
        return language != null ? language : SentenceSpeaker.defaultLanguage(Locale.getDefault(),
                getResources().getStringArray(R.array.langValues));
    }

    /**
     * Stops hands-free mode and playback when the sentence is touched.
     */
    void onSentenceTouched() {
        handsFree.stop();
        stopPlaying();
    }

    /**
     * Stops whatever is happening: auto-advance, hands-free mode, recording and playback.
     */
    void stopAll(boolean saveRecording) {
        // The auto-advance is withdrawn first so that it cannot fire between the steps; hands-free
        // mode, any recording (saved or not as requested) and playback follow.
        handler.removeCallbacksAndMessages(AUTO_NEXT);
        handsFree.stop();
        stopRecording(saveRecording);
        stopPlaying();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing and sending both stop and save the current recording first, so it is counted
        // and included.
        int id = item.getItemId();
        if (id == R.id.clear) {
            stopAll(true);
            if (countRecorded() > 0) {
                showDialog(cleanDialog);
            } else {
                showMessage(R.string.noRecordToDelete);
            }
            return true;
        } else if (id == R.id.send) {
            stopAll(true);
            sendData(false);
            return true;
        } else if (id == R.id.settings) {
            openSettings();
            return true;
        } else if (id == R.id.instructions) {
            showInstructions(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The result goes to onSettingsClosed through settingsLauncher.
     */
    private void openSettings() {
        settingsLauncher.launch(new Intent(this, SettingsActivity.class));
    }

    private void onSettingsClosed() {
        loadSession();
    }

    /**
     * Keeps the shown dialog so that onDestroy can dismiss it.
     */
    private void showDialog(AlertDialog.Builder builder) {
        shownDialog = builder.show();
    }

    /**
     * Reloads, which also picks up an empty speaker ID after a clear, and shows the first
     * sentence.
     */
    private void startOver() {
        loadSession();
        pager.setCurrentItem(0, false);
    }

    /**
     * The send dialog's OK confirms sending an incomplete set; the clean dialog deletes everything
     * and leads to the thanks dialog, which starts over whether confirmed or cancelled.
     */
    private void buildDialogs() {
        sendDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sendTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.sendMessage)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> sendData(true));
        cleanDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.cleanTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.cleanMessage)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // Clear the speaker ID, so that the next speaker is asked for one.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("name", "").apply();
                    // Returns the files that could not be deleted; each is only logged.
                    for (File file : Recordings.deleteAll(rootDir)) {
                        Log.e(TAG, "Cannot delete file: " + file);
                    }
                    showDialog(thanksDialog);
                });
        thanksDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.thanksTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.thanksMessage)
                .setPositiveButton(R.string.newRecord, (dialog, which) -> startOver())
                .setOnCancelListener(dialog -> startOver());
        // Has no message of its own; loadSession sets the space message each time it is shown.
        notSpaceDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.notSpaceTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, null);
    }

    /**
     * Does nothing unless forced; onCreate passes the stored "show" flag and the menu passes true.
     */
    private void showInstructions(boolean force) {
        if (!force) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        View instructions = LayoutInflater.from(this).inflate(
                R.layout.instructions, null, false);
        CheckBox dontShow = instructions.findViewById(R.id.checkbox);
        // The box's checked state is stored as the "show" flag that onCreate reads at startup.
        dontShow.setChecked(preferences.getBoolean("show", true));
        dontShow.setOnCheckedChangeListener(
                (button, isChecked) -> preferences.edit().putBoolean("show", isChecked).apply());
        TextView stepText = instructions.findViewById(R.id.instructionsStep);
        ImageView icon = instructions.findViewById(R.id.instructionsIcon);
        TextView text = instructions.findViewById(R.id.instructionsText);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.intructionTitle)
                .setView(instructions)
                .setNegativeButton(R.string.back, null)
                .setPositiveButton(R.string.next, null)
                .create();
        // With three steps lastStep is 2, and the step counter shows 1 to 3 out of 3.
        int lastStep = INSTRUCTION_TEXTS.length - 1;
        // A one-element array so that the lambdas below can change the current step.
        int[] step = {0};
        // Back is made invisible rather than gone on the first step, so the layout does not shift;
        // the positive button reads "start" on the last step.
        Runnable showStep = () -> {
            stepText.setText(getString(R.string.instructionsStep, step[0] + 1, lastStep + 1));
            icon.setImageResource(INSTRUCTION_ICONS[step[0]]);
            text.setText(INSTRUCTION_TEXTS[step[0]]);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setVisibility(step[0] > 0 ? View.VISIBLE : View.INVISIBLE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setText(step[0] == lastStep ? R.string.start : R.string.next);
        };
        // The buttons exist only once the dialog is shown, so they are set up here; overriding
        // their listeners stops them from closing the dialog.
        dialog.setOnShowListener(shown -> {
            showStep.run();
            // The buttons dismiss the dialog unless they are overridden here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (step[0] == lastStep) {
                    dialog.dismiss();
                } else {
                    step[0]++;
                    showStep.run();
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                if (step[0] > 0) {
                    step[0]--;
                    showStep.run();
                }
            });
        });
        // Kept in shownDialog so that onDestroy can dismiss it.
        shownDialog = dialog;
        dialog.show();
    }

    /**
     * notCompleted set to true sends an incomplete set without asking; false asks first when some
     * sentences are missing.
     */
    private void sendData(boolean notCompleted) {
        int done = countRecorded();
        // Nothing recorded means nothing to send.
        if (done == 0) {
            showMessage(R.string.noRecords);
            return;
        }
        // The confirmation dialog's OK calls this method again with true.
        if (done < sentences.size() && !notCompleted) {
            showDialog(sendDialog);
            return;
        }
        // Defaults used in the metadata and subject when the package version cannot be read.
        String versionName = "?";
        long versionCode = 0;
        try {
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read the package version", e);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Records the app version, device, Android version, voice language and the recording
        // options in force with the recordings.
        Metadata metadata = new Metadata();
        metadata.appVersion = versionName;
        metadata.appVersionCode = versionCode;
        metadata.manufacturer = Build.MANUFACTURER;
        metadata.model = Build.MODEL;
        metadata.androidVersion = Build.VERSION.RELEASE;
        metadata.androidSdk = Build.VERSION.SDK_INT;
        metadata.voiceLanguage = ttsLanguage();
        metadata.handsFree = preferences.getBoolean("handsFree", false);
        metadata.endOnSilence = preferences.getBoolean("stopOnSilence", true);
        metadata.bluetoothMicrophone = preferences.getBoolean("Bluetooth", false);
        metadata.createdAt = System.currentTimeMillis();
        File zip;
        try {
            // On failure the sharing is abandoned with a message and no email is started.
            zip = recordings.zip(sentences, metadata);
        } catch (IOException e) {
            Log.e(TAG, "Cannot create " + recordings.zipFile(), e);
            showMessage(R.string.sendFailed);
            return;
        }
        // The authority is the package name plus ".fileprovider".
        Uri zipUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", zip);
        // To include the attachment in the email it is also necessary to grant temporary
        // permissions to read the ZIP file and enclose it in the ClipData.
        Intent email = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_SUBJECT, "[" + TAG + " "
                        + versionName + " (" + versionCode + ")] Acquisition from " + speaker
                        + " with " + Build.MODEL + " Android " + Build.VERSION.RELEASE)
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.sendText, speaker))
                .putExtra(Intent.EXTRA_STREAM, zipUri)
                // Temporarily grant permissions to read the ZIP file
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the URI so that the read grant applies to the app chosen to send
        // it.
        email.setClipData(ClipData.newRawUri("", zipUri));
        // A chooser lets the speaker pick which app sends the archive.
        startActivity(Intent.createChooser(email, getString(R.string.sendTitle)));
    }

    /**
     * Pager adapter used to load sentences into the {@link SentenceFragment}.
     *
     * <p>Inner class to share access to {@link #sentences}.</p>
     */
    private final class SentencePagerAdapter extends FragmentStateAdapter {
        SentencePagerAdapter() {
            super(MainActivity.this);
        }

        @Override
        public Fragment createFragment(int position) {
            // The page gets only its position and reads its data from the activity.
            return SentenceFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            return sentences.size();
        }

        @Override
        public long getItemId(int position) {
            // Combining the load generation and the position keeps the pages of an earlier load
            // from being reused.
            return (long) sentenceSetGeneration << 32 | position;
        }

        @Override
        public boolean containsItem(long itemId) {
            // Only the IDs of the current load within the current sentences are valid.
            return (int) (itemId >>> 32) == sentenceSetGeneration
                    && (int) itemId >= 0 && (int) itemId < sentences.size();
        }
    }

    /**
     * Gives the hands-free mode access to the session.
     */
    private final class HandsFreeHost implements HandsFree.Host {
        @Override
        public int sentenceCount() {
            return sentences.size();
        }

        @Override
        public String sentenceText(int index) {
            return sentences.get(index).text;
        }

        @Override
        public void showSentence(int index) {
            // Moves with animation, then refreshes so that the new page shows the hands-free
            // state.
            pager.setCurrentItem(index, true);
            refreshPages();
        }

        @Override
        public void speak(String text, Runnable whenDone) {
            voice.speak(text, whenDone);
        }

        @Override
        public void stopSpeaking() {
            voice.stop();
        }

        @Override
        public boolean startRecording(int index) {
            // Goes through the same start path as a tap, including the permission check and the
            // recording number.
            return MainActivity.this.startRecording(index);
        }

        @Override
        public void stopRecording(boolean keep) {
            // Saves or discards through the same path as a tap, so backups and loudness checks
            // apply alike.
            MainActivity.this.stopRecording(keep);
        }

        @Override
        public int recordingLevel() {
            return getRecordingLevel();
        }

        @Override
        public boolean stopOnSilence() {
            // Read on each call, with "stopOnSilence" on by default.
            return PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .getBoolean("stopOnSilence", true);
        }

        @Override
        public void schedule(Runnable work, long delayMs) {
            // Tagged with HANDS_FREE_TASKS so that cancelScheduled drops every hands-free step at
            // once and nothing else.
            handler.postAtTime(work, HANDS_FREE_TASKS, SystemClock.uptimeMillis() + delayMs);
        }

        @Override
        public void cancelScheduled() {
            handler.removeCallbacksAndMessages(HANDS_FREE_TASKS);
        }

        @Override
        public void onHandsFreeStopped() {
            // Swiping is turned back on here because onRecordClicked turned it off when hands-free
            // mode started.
            pager.setUserInputEnabled(true);
            refreshPages();
        }

        @Override
        public void onPhaseChanged() {
            // Only the timers and status of the pages change with the phase, so their content is
            // left as is.
            refreshStatus();
        }
    }
}
