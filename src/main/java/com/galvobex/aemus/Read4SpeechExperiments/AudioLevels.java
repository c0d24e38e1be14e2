/*
 * Builds a per-window peak profile of a 16-bit mono WAV recording and judges it. The static of
 * methods skip the 44-byte header and read the data in 1600-byte windows. For each window they
 * keep the peak from WavRecorder.peak, and they count clipped samples over the whole file; the
 * private constructor only stores these two results. peakDb, loudness and levelAt then read that
 * fixed profile: the overall maximum in dB, a judgement in which clipping outranks quietness, and
 * the percent level of the window that covers a given time.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The level profile of an existing recording: the peak amplitude of consecutive
 * 50&nbsp;ms windows, read from a WAV file's data – or from a stream with the
 * same length as one.
 * <p>
 * It gives the level at any point of a take and the judgement of the take:
 * too quiet, clipped, or fine.
 */
final class AudioLevels {

    /** The width of one window of the profile, in milliseconds. */
    static final long WINDOW_MS = 50;

    /** A peak level below which a recording is judged too quiet to use. */
    static final int QUIET_LEVEL = 50;

    /** A sample of at least this magnitude is considered clipped. */
    static final int CLIP_SAMPLE = 32700;

    /** How many clipped samples make a take count as clipped. */
    static final int CLIPPED_SAMPLES = 5;

    /** An overall judgement on the quality of a recording. */
    enum Loudness { OK, TOO_QUIET, CLIPPED }

    /**
     * The audio data is taken to start right after these bytes; nothing of the header is parsed.
     */
    private static final int HEADER_SIZE = 44; //size of Wav header

    /**
     * One peak per window, in the units WavRecorder.peak returns; windows after an early end of
     * the stream stay 0.
     */
    private final int[] peaks;
    /**
     * Counted over the whole recording, not per window.
     */
    private final int clippedSamples;

    private AudioLevels(int[] peaks, int clippedSamples) {
        this.peaks = peaks;
        this.clippedSamples = clippedSamples;
    }

    /** The peak level of the whole recording, in dB (0 dB is the maximum). */
    double peakDb() {
        int max = 0;
        for (int peak : peaks) {
            max = Math.max(max, peak);
        }
        // Full scale 32768 gives 0 dB, and a peak of 16384 gives 20·log10(0.5) ≈ -6.0 dB. With no
        // windows or an all-zero take, max is 0 and the result is negative infinity.
        return 20.0 * Math.log10(max / 32768.0);
    }

    /** Whether the recording is judged too quiet to use, or clipped. */
    Loudness loudness() {
        // Checked first, so a take with 5 or more clipped samples is CLIPPED even when its peak is
        // also low.
        if (clippedSamples >= CLIPPED_SAMPLES) {
            return Loudness.CLIPPED;
        }
        int max = 0;
        for (int peak : peaks) {
            max = Math.max(max, peak);
        }
        // levelPercent maps the raw peak to the 0..100 scale that QUIET_LEVEL is in.
        return WavRecorder.levelPercent(max) < QUIET_LEVEL
                ? Loudness.TOO_QUIET : Loudness.OK;
    }

    /** Profiles the WAV file itself. */
    static AudioLevels of(File wav) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(wav))) {
            // The file length, not the bytes actually present, fixes the window count.
            return of(in, wav.length());
        }
    }

    /**
     * Profiles a WAV stream of known total {@code length}.
     *
     * @param in     positioned at the start of the file
     * @param length the total length of the file, in bytes
     */
    static AudioLevels of(InputStream in, long length) throws IOException {
        int windowBytes = 1600; // 50 ms of 16 kHz, 16-bit mono audio
        // Ceiling division over the data bytes. A 3244-byte file has 3200 data bytes and gives 2
        // windows; a 3245-byte one gives 3, the last holding a single byte. Files of 44 bytes or
        // less give none.
        int windows = (int) ((Math.max(0, length - HEADER_SIZE) + windowBytes - 1)
                / windowBytes);
        int[] peaks = new int[windows];
        skipFully(in, HEADER_SIZE);
        byte[] buffer = new byte[windowBytes];
        int clipped = 0;
        for (int w = 0; w < windows; w++) {
            // The buffer is reused, and only its first read bytes are passed on, so stale bytes
            // from the previous window are never examined.
            int read = readFully(in, buffer);
            peaks[w] = WavRecorder.peak(buffer, read);
            clipped += clippedSamples(buffer, read);
            if (read < buffer.length) {
                break; //shorter than promised: nothing more to read
            }
        }
        return new AudioLevels(peaks, clipped);
    }

    /**
     * Tells how many of the little-endian 16&#8209;bit samples of {@code b} are
     * clipped – pinned against the limits of the audio shorts.
     */
    private static int clippedSamples(byte[] b, int length) {
        int clipped = 0;
        // Steps over whole byte pairs only, so an odd trailing byte is ignored.
        for (int i = 0; i + 1 < length; i += 2) {
            // Little-endian: the low byte is masked to 0..255 and the high byte is sign-extended,
            // so the bytes 0x00, 0x80 give -32768.
            short sample = (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
            // abs works on the value promoted to int, so -32768 becomes 32768 and counts as
            // clipped instead of overflowing.
            if (Math.abs(sample) >= CLIP_SAMPLE) {
                clipped++;
            }
        }
        return clipped;
    }

    /** The peak level (0..100) at {@code millis} of the recording, or 0 past its end. */
    int levelAt(long millis) {
        if (millis < 0) {
            return 0;
        }
        // For example, millis 125 falls in window 2, which covers 100..149 ms.
        long window = millis / WINDOW_MS;
        return window >= peaks.length ? 0
                : WavRecorder.levelPercent(peaks[(int) window]);
    }

    /** Fills {@code buffer} as far as the stream allows; returns the bytes read. */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            // read may return fewer bytes than asked for, so this loops until the buffer is full
            // or the stream ends.
            int read = in.read(buffer, total, buffer.length - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        return total;
    }

    /** Skips {@code bytes}, whatever {@link InputStream#skip} manages in one go. */
    private static void skipFully(InputStream in, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = in.skip(bytes);
            // skip may return 0 even when the stream has not ended; reading one byte tells the two
            // cases apart.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return; //the file is shorter than its header
                }
                skipped = 1;
            }
            bytes -= skipped;
        }
    }
}
