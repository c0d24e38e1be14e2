/*
 * Displays one sentence as a page and keeps no sentence state of its own: each refresh reads
 * texts, counts and recording, playback and hands-free state from MainActivity for its stored
 * position. Button clicks send that position back to the activity. updateContent refreshes the
 * whole page. updateStatus refreshes only the status line, level bar and progress text, and can be
 * called on its own for frequent updates. The view references are dropped in onDestroyView, and
 * both refresh methods return early when the view or the activity is gone.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;

/**
 * Shows a sentence, with its controls.
 */
public class SentenceFragment extends Fragment
{
  /** The argument that holds the position of the sentence in the list. */
  private final static String ARG_INDEX = "index";

  /** The level, from which the level bar is shown in the clipping color. */
  private final static int CLIPPING_LEVEL = 99;

  /** The color of the level indicator when the volume is not too high. */
  private int normalLevelColor;

  /** The color of the level indicator when the volume is too high. */
  private int clippingColor;

  /** The text of the sentence number through all the sentences. */
  private TextView sentenceNumber;

  /** The text of the current sentence. */
  private TextView sentence;

  /** The picture that describes the current sentence, if it has one. */
  private ImageView imageSentence;

  /** The button to start recording. */
  private MaterialButton recButton;

  /** The button to play a recording. */
  private MaterialButton playButton;

  /** The progress bar on the screen with the percentage of sentences recorded. */
  private ProgressBar progressBar;

  /** The text with the number of recorded sentences. */
  private TextView progress;

  /** The status line. It changes depending on whether we are recording, playing back, or idle. */
  private TextView status;

  /** The indicator of the level volume of the recordings. */
  private LinearProgressIndicator level;

  /** The button to go to the previous sentence. */
  private MaterialButton previousButton;

  /** The button to go to the next sentence. */
  private MaterialButton nextButton;

  /** The picture currently shown, so that it is not decoded again while the sentence is the same. */
  private File shownImage;

  /** The date of the picture currently shown. */
  private long shownImageDate;

  /** Creates the fragment showing one sentence. */
  static SentenceFragment newInstance(int position)
  {
    // The position goes into the arguments bundle, which the fragment manager restores when it
    // recreates the fragment.
    SentenceFragment fragment = new SentenceFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_INDEX, position);
    fragment.setArguments(args);
    return fragment;
  }

  /** The position of this sentence in the list of sentences. */
  private int index()
  {
    // Throws IllegalStateException if the fragment was created without newInstance.
    return requireArguments().getInt(ARG_INDEX);
  }

  /** The main activity. */
  private MainActivity main()
  {
    // Throws if the fragment is not attached, or if it is hosted by an activity other than
    // MainActivity.
    return (MainActivity)requireActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_main, container, false);
    sentenceNumber = view.findViewById(R.id.sentenceNumber);
    sentence = view.findViewById(R.id.sentence);
    imageSentence = view.findViewById(R.id.imageSentence);
    recButton = view.findViewById(R.id.rec_button);
    playButton = view.findViewById(R.id.play_button);
    progress = view.findViewById(R.id.progress);
    progressBar = view.findViewById(R.id.progressBar1);
    status = view.findViewById(R.id.status);
    level = view.findViewById(R.id.level);
    // The first indicator color from the layout is kept so it can be restored after the clipping
    // color has been shown.
    normalLevelColor = level.getIndicatorColor()[0];
    clippingColor = ContextCompat.getColor(requireContext(), R.color.record);
    previousButton = view.findViewById(R.id.previous_button);
    nextButton = view.findViewById(R.id.next_button);
    
    // The position is read when the button is clicked, not when the listener is set.
    recButton.setOnClickListener(v -> main().onRecordClicked(index()));
    playButton.setOnClickListener(v -> main().onPlayClicked(index()));
    // The neighbour position is passed as it is. At the first and last sentence these buttons are
    // disabled in updateContent.
    previousButton.setOnClickListener(v -> main().showSentenceFromButton(index() - 1));
    nextButton.setOnClickListener(v -> main().showSentenceFromButton(index() + 1));
    sentence.setOnClickListener(v -> main().onSentenceTouched());
    
    View statusBlock = view.findViewById(R.id.statusBlock);
    // The reported height runs from the top of the status block to the bottom of the page; a 1600
    // px page with the block at 1100 gives 500. The isAdded check is there because main() would
    // throw when the fragment is detached.
    view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
    {
      if (isAdded()) main().setControlsHeight(v.getHeight() - statusBlock.getTop());
    });
    
    // The views are filled before the view is returned, so the page is not shown empty.
    updateContent();
    return view;
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // sentence and status act as the "view exists" markers tested by the two refresh methods.
    // shownImage is cleared so a new view decodes its picture again.
    sentence = null;
    status = null;
    shownImage = null;
  }

  /** Updates the text and the state of the controls, from the data of the current sentence. */
  void updateContent()
  {
    // The activity may ask for a refresh while this page has no view or is detached.
    if (sentence == null || !isAdded()) return;
    
    MainActivity main = main();
    int index = index();
    // A page whose position is no longer among the sentences keeps its views unchanged.
    if (index >= main.getSentenceCount()) return;

    boolean recording = main.isRecording(index);
    boolean recorded = main.isRecorded(index);
    boolean handsFree = main.isHandsFree();

    String sentenceNumberText = getString(R.string.sentenceNumber, index+1, main.getSentenceCount());
    
    sentence.setText(main.getSentence(index));
    // Only a sentence with no text is announced by its number. A null description lets the text
    // itself be read out.
    sentence.setContentDescription(main.getSentence(index).isEmpty()? sentenceNumberText : null);
    sentenceNumber.setText(sentenceNumberText);
    // The cast truncates the percentage, so 66.7 shows as 66.
    progressBar.setProgress((int)main.getPercentDone());
    progress.setText(getResources().getQuantityString(R.plurals.recordedCount, main.getRecordedCount(),
        main.getRecordedCount(), main.getSentenceCount()));
    // The background follows a priority: recording this sentence first, then hands-free mode, then
    // recorded or not.
    if (recording)
      sentence.setBackgroundResource(R.color.recording);
    else if (handsFree)
      sentence.setBackgroundResource(R.color.black_overlay);
    else
      sentence.setBackgroundResource(recorded? R.color.recorded : R.color.notRecorded);

    // In hands-free mode the record button offers stop even while this sentence is not being
    // recorded.
    recButton.setIconResource(recording || handsFree? R.drawable.ic_stop : R.drawable.ic_record);
    recButton.setContentDescription(getString(recording || handsFree? R.string.stop : R.string.record));
    // Recording is blocked while anything plays. Playback needs a recording and is blocked while
    // recording or in hands-free mode.
    recButton.setEnabled(!main.isPlaying());
    playButton.setIconResource(main.isPlaying(index)? R.drawable.ic_stop : R.drawable.ic_play);
    playButton.setContentDescription(getString(main.isPlaying(index)? R.string.stop : R.string.play));
    playButton.setEnabled(recorded && !recording && !handsFree);

    boolean swipeEnabled = main.isSwipeEnabled();
    previousButton.setEnabled(swipeEnabled && index > 0);
    nextButton.setEnabled(swipeEnabled && index+1 < main.getSentenceCount());
    
    updateStatus();
    
    // The "images" preference defaults to true. When it is off, null is passed on, which hides the
    // picture space.
    File image = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("images", true)?
                     main.getImageFile(index) : null;
    showImage(image != null && image.isFile()? image : null);
  }

  /** Updates the status line, the level indicator and the progress text, from the recording state. */
  void updateStatus()
  {
    if (status == null || !isAdded()) return;
    
    MainActivity main = main();
    int index = index();
    if (index >= main.getSentenceCount()) return;

    boolean recording = main.isRecording(index);
    boolean playing = main.isPlaying(index);

    HandsFree.Phase handsFree = main.isHandsFree() && main.getCurrentSentence() == index?  //(it reads "the hands-free mode is on for this sentence")
                                    main.getHandsFreePhase() : HandsFree.Phase.OFF;
    long recordingMs = main.getRecordingMs();

    String txt;
    switch (handsFree)
    {
      case RECORDING:
        // For example, recordingMs 2500 gives (10999-2500)/1000 = 8, so 7.5 seconds left shows as
        // 8. Past eleven seconds the result drops below zero and is held at 0.
        long remaining = Math.max(0, (10999 - recordingMs) / 1000);  //(seconds left of ten, rounded up)
        txt = getString(R.string.statusReadNow, remaining);
        break;
      case PAUSE:
        txt = getString(R.string.statusGetReady);
        break;
      case SPEAKING:
        txt = getString(R.string.statusListen);
        break;
      default:
        if (recording)
          txt = getString(R.string.statusRecording, recordingMs/60000, recordingMs/1000%60);
        else if (playing) {
          long playbackMs = main.getPlaybackMs();
          txt = getString(R.string.statusPlaying, playbackMs/60000, playbackMs/1000%60);
        }
        else if (main.isRecorded(index))
        {
          AudioLevels.Loudness loudness = main.getLoudness(index);
          // A recorded sentence shows a warning when it is too quiet or clipped, and the plain
          // recorded message otherwise.
          txt = getString(loudness == AudioLevels.Loudness.TOO_QUIET? R.string.statusTooQuiet :
                            loudness == AudioLevels.Loudness.CLIPPED? R.string.statusTooLoud :
                            R.string.statusRecorded);
        }
        else
          txt = getString(R.string.statusNotRecorded);
    }
    
    status.setText(txt);
    level.setVisibility(recording || playing? View.VISIBLE : View.GONE);
    // The level comes from recording or playback. It is 0 otherwise, when the bar is hidden
    // anyway.
    int recordingLevel = recording? main.getRecordingLevel() : playing? main.getPlaybackLevel() : 0;
    level.setProgress(recordingLevel);
    // A level of 99 or more switches the bar to the record color.
    level.setIndicatorColor(recordingLevel >= CLIPPING_LEVEL? clippingColor : normalLevelColor);
    // The progress text and the level bar swap places, so only one of them is visible at a time.
    progress.setVisibility(recording || playing? View.GONE : View.VISIBLE);
  }

  /** Shows the given picture, or hides the image space if there is no picture. */
  private void showImage(File image)
  {
    if (image == null)
    {
      shownImage = null;
      imageSentence.setImageDrawable(null);
      imageSentence.setVisibility(View.GONE);
      return;
    }
    
    // The same file with an unchanged modification time is not decoded again. A picture replaced
    // under the same name gets a new time and is reloaded.
    if (image.equals(shownImage) && image.lastModified() == shownImageDate) return;

    // Decoding is bounded by the screen width and the maximum picture height set in the resources.
    Bitmap bitmap = SentenceImages.decode(image,
                        getResources().getDisplayMetrics().widthPixels,
                        getResources().getDimensionPixelSize(R.dimen.sentence_image_max_height));
    if (bitmap == null)
    {
      Log.e(MainActivity.TAG, "Cannot read the image " + image);
      // Hiding through the null case also clears shownImage, so the next refresh tries to read the
      // file again.
      showImage(null);
    }
    else
    {
      shownImage = image;
      shownImageDate = image.lastModified();
      imageSentence.setImageBitmap(bitmap);
      imageSentence.setVisibility(View.VISIBLE);
    }
  }
}
