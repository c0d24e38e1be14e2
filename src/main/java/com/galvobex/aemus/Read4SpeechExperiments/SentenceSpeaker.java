/*
 * Wraps the platform text-to-speech engine so that each sentence is spoken and a follow-up action
 * runs once speech ends, fails or cannot start. The engine initializes asynchronously. Until
 * onInit reports success, speak runs the follow-up at once, and it does the same while the chosen
 * language lacks voice data. Each utterance gets a fresh id. Engine callbacks are posted to the
 * main-thread handler and checked against the pending id, so only the latest request's follow-up
 * runs, and stop cancels it.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import android.content.Context;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

final class SentenceSpeaker {
   private final TextToSpeech tts;
   private final Handler mainThread;
   private String language;
   private boolean ready;
   private boolean languageMissing;
   private int utteranceCounter;
   private String pendingUtteranceId;
   private Runnable afterUtterance;

   SentenceSpeaker(Context context, Handler mainThread, String language) {
      this.mainThread = mainThread;
      this.language = language;
      tts = new TextToSpeech(context.getApplicationContext(), this::onInit);
   }

   private void onInit(int status) {
      ready = status == TextToSpeech.SUCCESS;
      if (!ready) {
         return;
      }
      applyLanguage();
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
         @Override
         public void onStart(String utteranceId) {
         }

         @Override
         public void onDone(String utteranceId) {
            // Progress callbacks arrive on an engine thread; posting them makes
            // onUtteranceFinished run on the handler's thread.
            mainThread.post(() -> onUtteranceFinished(utteranceId));
         }

         @Override
         public void onError(String utteranceId, int errorCode) {
            mainThread.post(() -> onUtteranceFinished(utteranceId));
         }

         @Override
         public void onError(String utteranceId) {
            // The older one-argument error callback goes through the same finish path, with code
            // -1.
            onError(utteranceId, -1);
         }
      });
   }

   void setLanguage(String language) {
      this.language = language;
      applyLanguage();
   }

   void speak(String text, Runnable afterUtterance) {
      // Drops any utterance still playing, so its on-done callback is not run.
      stop();
      if (!ready || languageMissing || text.isEmpty()) {
         afterUtterance.run();
         return;
      }
      // Ids such as "sentence1" and "sentence2" let a late callback from an earlier utterance be
      // told apart from the current one.
      pendingUtteranceId = "sentence" + ++utteranceCounter;
      this.afterUtterance = afterUtterance;
      if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, pendingUtteranceId)
            != TextToSpeech.SUCCESS) {
         // When the engine rejects the request, the follow-up is run here directly rather than
         // waiting for a callback.
         onUtteranceFinished(pendingUtteranceId);
      }
   }

   void stop() {
      afterUtterance = null;
      pendingUtteranceId = null;
      if (ready) {
         tts.stop();
      }
   }

   void shutdown() {
      stop();
      tts.shutdown();
   }

   private void applyLanguage() {
      if (!ready) {
         return;
      }
      // Locale tags use dashes; the resource values use underscores.
      int result = tts.setLanguage(Locale.forLanguageTag(language.replace('_', '-')));
      // Any other result, such as a match on language only, counts as usable.
      languageMissing = result == TextToSpeech.LANG_MISSING_DATA
            || result == TextToSpeech.LANG_NOT_SUPPORTED;
   }

   boolean isLanguageMissing() {
      // Reports nothing missing until the engine has initialized successfully.
      return ready && languageMissing;
   }

   /**
    * The language to offer first: the value matching the locale's language,
    * else English, else the first listed.
    */
   static String defaultLanguage(Locale locale, String[] values) {
      String english = null;
      for (String value : values) {
         // Takes the part before the first underscore, e.g. "es" from "es_ES", to compare with the
         // locale's language code.
         String tag = value.split("_")[0];
         if (tag.equals(locale.getLanguage())) {
            return value;
         }
         if (tag.equals("en")) {
            english = value;
         }
      }
      // values must be non-empty, since values[0] is the last fallback.
      return english != null ? english : values[0];
   }

   private void onUtteranceFinished(String utteranceId) {
      if (afterUtterance == null || !utteranceId.equals(pendingUtteranceId)) {
         return;  // stale
      }
      // State is cleared before the follow-up runs, so a follow-up that calls speak again keeps
      // its new pending id and callback.
      Runnable next = afterUtterance;
      afterUtterance = null;
      pendingUtteranceId = null;
      next.run();
   }
}
