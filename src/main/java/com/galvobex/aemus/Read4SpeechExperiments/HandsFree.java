/*
 * Runs a timed read-then-record loop over the host's sentences, one sentence at a time. Each step
 * is a callback handed to Host.speak or Host.schedule, carrying the sentence index and the run
 * number it was created under. Every step first checks isCurrent and does nothing once stop or a
 * newer start has changed run. next speaks a sentence, and the speech callback schedules record
 * after PAUSE_MS. record starts the take, and listen then polls the level every TICK_MS, carrying
 * the elapsed time, whether speech was heard and the silence so far. It goes on until it keeps the
 * take and moves to the next index.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

/**
 * The hands-free recording sequence.
 * <p>
 * Driven entirely by callbacks – one thread, one scheduled runnable at a time.
 * The Android side, the real audio and the real recorder enter through
 * {@link Host} only.
 * <p>
 * One recording runs the phases SPEAKING → PAUSE → RECORDING → (next sentence):
 * the sentence is read aloud, then after a {@link #PAUSE_MS} pause it is
 * recorded.
 * <p>
 * A take ends as soon as {@link #SILENCE_MS} of silence follow after speech –
 * if the {@linkplain Host#stopOnSilence stop-on-silence} preference is on – or
 * when {@linkplain #RECORDING_MS the recording maximum} is reached; then the
 * next sentence follows.
 */
final class HandsFree {

    /** The phase of the sequence. */
    enum Phase { OFF, SPEAKING, PAUSE, RECORDING }

    /** The level, in WAV peak percent, below which the recording is called silent. */
    static final int SPEECH_LEVEL = 40;

    /** The longest a take may run. */
    static final long RECORDING_MS = 10_000;

    /** The pause between reading a sentence aloud and recording it. */
    static final long PAUSE_MS = 1_000;

    /** The silence after speech that ends a take, when the option is set. */
    static final long SILENCE_MS = 1_500;

    /** The granularity of the silence checks. */
    static final long TICK_MS = 100;

    /**
     * What the sequence needs from its surroundings: nothing in here requires
     * the Android framework.
     */
    interface Host {
        /**
         * Read again on every call to next, which stops the sequence once the index reaches it.
         */
        int sentenceCount();

        String sentenceText(int sentence);

        /** Reads the sentence aloud and calls the callback when done. */
        void speak(String text, Runnable done);

        /** Stops a reading immediately. */
        void stopSpeaking();

        /**
         * Starts one take of the sentence.
         *
         * @return false when recording could not start
         */
        boolean startRecording(int sentence);

        /** Stops the take, keeping it when asked to (false: discarding it). */
        void stopRecording(boolean keep);

        /** @return the microphone level right now, as WAV peak percent */
        int recordingLevel();

        /**
         * Asked again on each tick that qualifies, so a change of the preference applies to the
         * take in progress.
         */
        boolean stopOnSilence();

        /** Shows the sentence. */
        void showSentence(int sentence);

        void schedule(Runnable action, long delayMs);

        /**
         * Called only by stop, to drop whatever step is still pending.
         */
        void cancelScheduled();

        /** The phase changed. */
        void onPhaseChanged();

        /** The sequence stopped. */
        void onHandsFreeStopped();
    }

    private final Host host;
    private Phase phase = Phase.OFF;
    /**
     * Lets start and stop return early when called twice in a row.
     */
    private boolean running;
    /** Bumps with every start and stop, to drop the callbacks of sequences ended since. */
    private int run;

    HandsFree(Host host) {
        this.host = host;
    }

    boolean isRunning() {
        return running;
    }

    Phase phase() {
        return phase;
    }

    /**
     * Only a real change notifies the host, so repeated calls with the same phase stay silent.
     */
    private void setPhase(Phase phase) {
        if (this.phase != phase) {
            this.phase = phase;
            host.onPhaseChanged();
        }
    }

    /** Starts the sequence on {@code sentence}. */
    void start(int sentence) {
        if (running) {
            return;
        }
        running = true;
        next(sentence, ++run);
    }

    /** Ends the sequence, discarding the take in progress. */
    void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Invalidates the pending callbacks of this run before the host is told to cancel or stop
        // anything.
        run++;
        host.cancelScheduled();
        host.stopSpeaking();
        host.stopRecording(false);
        // Set directly rather than through setPhase, so onPhaseChanged is not called; the host
        // hears onHandsFreeStopped instead.
        phase = Phase.OFF;
        host.onHandsFreeStopped();
    }

    private boolean isCurrent(int run) {
        // For example, start, stop, start moves run through 1, 2, 3, and a step still pending from
        // run 1 then returns without effect.
        return running && run == this.run;
    }

    /** Reads and records sentence after sentence, until the last one. */
    private void next(int sentence, int run) {
        if (!isCurrent(run)) {
            return;
        }
        // This also ends the loop after the last take, since listen calls next with sentence + 1.
        if (sentence >= host.sentenceCount()) {
            stop(); // no more sentences
            return;
        }
        host.showSentence(sentence);
        setPhase(Phase.SPEAKING);
        // The completion callback runs later and may arrive after stop, hence its own isCurrent
        // check.
        host.speak(host.sentenceText(sentence), () -> {
            if (!isCurrent(run)) {
                return;
            }
            setPhase(Phase.PAUSE);
            host.schedule(() -> record(sentence, run), PAUSE_MS);
        });
    }

    private void record(int sentence, int run) {
        if (!isCurrent(run)) {
            return;
        }
        if (!host.startRecording(sentence)) {
            stop(); // recording could not start
            return;
        }
        setPhase(Phase.RECORDING);
        // The first check is made one tick in, with elapsed already at TICK_MS.
        host.schedule(() -> listen(sentence, run, TICK_MS, false, 0), TICK_MS);
    }

    private void listen(int sentence, int run, long elapsed,
                        boolean heardSpeech, long silence) {
        if (!isCurrent(run)) {
            return;
        }
        // Silence only ends a take once speech has been heard in it.
        if (host.recordingLevel() >= SPEECH_LEVEL) {
            // Any loud tick marks speech as heard and restarts the silence count.
            heardSpeech = true;
            silence = 0;
        } else {
            // Each quiet tick adds 100 ms, so only consecutive quiet ticks after the last loud one
            // add up.
            silence += TICK_MS;
        }
        // With speech last heard at elapsed 2000, the ticks 2100 to 3500 are quiet and silence
        // reaches 1500 at 3500, so the take ends there if the preference is on. Because of
        // short-circuiting, stopOnSilence is only asked once the first two conditions hold.
        boolean silenceStops = heardSpeech && silence >= SILENCE_MS
                && host.stopOnSilence();
        // elapsed reaches RECORDING_MS on the 100th tick, about 10 s after recording started.
        if (elapsed >= RECORDING_MS || silenceStops) {
            host.stopRecording(true);
            // Passes on the same run number, so the next sentence belongs to this sequence.
            next(sentence + 1, run);
        } else {
            // Copied into final locals because the parameters are reassigned above, and a lambda
            // may capture only effectively final variables.
            boolean heard = heardSpeech;
            long quiet = silence;
            host.schedule(() -> listen(sentence, run, elapsed + TICK_MS,
                    heard, quiet), TICK_MS);
        }
    }
}
