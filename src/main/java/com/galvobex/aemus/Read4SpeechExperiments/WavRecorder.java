/*
 * Records microphone audio, or audio from an injected source, into a WAV file while other threads
 * poll its progress and level. A start method builds the recorder and launches its writer thread.
 * That thread reads buffers until running is cleared, appending samples after a 44-byte
 * placeholder and publishing the byte count and latest peak through volatile fields. stop and
 * cancel set the discard flag, clear running, wait up to two seconds for the writer, then close
 * the input. The writer patches the header and then either publishes or deletes the file.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Streams 16-bit mono PCM to a WAV file on its own writer thread, from any
 * byte source given as an {@link AudioInput}.
 * Write failures, including the listener callback, are reported on the
 * writer thread.
 *
 * The partial file is written beside the target and renamed only once the
 * header is patched, so a file at the finished path is always complete.
 */
final class WavRecorder {

   private static final String TAG = "WavRecorder";
   static final int SAMPLE_RATE = 16000;
   static final int CHANNELS = 1;
   static final int BITS_PER_SAMPLE = 16;
   private static final int HEADER_SIZE = 44;

   private final AudioInput input;
   private final int bufferSize;
   private final File target;
   private final File partial;
   private final FailureListener listener;
   private final Thread thread;
   /**
    * Starts true so the loop runs as soon as the thread starts.
    */
   private volatile boolean running = true;
   // set when stopping: the writer then drops the partial file
   private volatile boolean discard;
   /**
    * Set by the writer before it calls the listener, and read by finish for its result.
    */
   private volatile boolean failed;
   private volatile int lastPeak;
   /**
    * Written only by the writer thread; read from other threads through recordedMs and level.
    */
   private volatile long audioBytes;

   interface AudioInput {
      int read(byte[] buffer, int length);

      void close();
   }

   /** Fired from the writer thread when a kept recording fails. */
   interface FailureListener {
      void onRecordingFailed();
   }

   private WavRecorder(AudioInput input, int bufferSize, File target, FailureListener listener) {
      this.input = input;
      this.bufferSize = bufferSize;
      this.target = target;
      this.listener = listener;
      // For example, "a.wav" is written as "a.wav.part" until it is renamed.
      partial = new File(target.getPath() + ".part");
      thread = new Thread(this::writeLoop, TAG);
   }

   /** Opens and starts the real microphone. Throws when it cannot. */
   static WavRecorder start(File target, FailureListener listener) throws IOException {
      int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
         AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // getMinBufferSize returns a negative error code when the format is not supported.
      if (bufferSize <= 0) {
         throw new IOException("Audio format not supported: " + bufferSize);
      }
      AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
         AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 10);
      if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
         // Released before throwing, since the caller never receives this instance.
         audioRecord.release();
         throw new IOException("Microphone not available");
      }
      audioRecord.startRecording();
      // Anything but RECORDSTATE_RECORDING means no data is being captured.
      if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
         audioRecord.release();
         throw new IOException("Microphone in use");
      }
      return start(new AudioInput() {
         @Override
         public int read(byte[] buffer, int length) {
            return audioRecord.read(buffer, 0, length);
         }

         @Override
         public void close() {
            audioRecord.stop();
            audioRecord.release();
         }
      }, bufferSize, target, listener);
   }

   static WavRecorder start(AudioInput input, int bufferSize, File target,
                            FailureListener listener) {
      WavRecorder wavRecorder = new WavRecorder(input, bufferSize, target, listener);
      wavRecorder.thread.start();
      return wavRecorder;
   }

   /** Duration of the audio captured so far, for the UI meter. */
   long recordedMs() {
      // At 32000 bytes per second, 48000 bytes give 1500 ms.
      return audioBytes * 1000 / (SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8));
   }

   /** Duration for a recording file of known size. */
   static long durationMs(long finalLength) {
      // A 32044-byte file gives 1000 ms; a file shorter than the header gives 0.
      return Math.max(0, finalLength - HEADER_SIZE) * 1000
         / (SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8));
   }

   /** 0-100, log scale. */
   int level() {
      return levelPercent(lastPeak);
   }

   /** Peak absolute sample of a little-endian 16-bit mono buffer. */
   static int peak(byte[] buffer, int length) {
      int peak = 0;
      for (int i = 0; i + 1 < length; i += 2) {
         // The low byte is masked and the high byte keeps its sign, so the short is a signed
         // sample. An odd trailing byte is ignored, and -32768 yields 32768.
         peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
      }
      return peak;
   }

   static int levelPercent(int peak) {
      // Maps -60..0 dB of full scale onto 0..100.
      if (peak <= 0) return 0;
      // Peak 32768 gives 0 dB and level 100; 328 gives about -40 dB and level 33; 32 is below -60
      // dB and gives 0.
      double db = 20 * Math.log10(peak / 32768d);
      return (int) Math.round(Math.max(0, Math.min(100, (db + 60) * 100 / 60)));
   }

   /**
    * Stops and keeps the recording. True when it was kept, did not fail and
    * is present at the target path.
    */
   boolean stop() {
      return finish(false);
   }

   /** Stops and throws the (incomplete) recording away. */
   void cancel() {
      finish(true);
   }

   private boolean finish(boolean discard) {
      // discard is set before running is cleared, so the writer sees the final value when its loop
      // ends.
      this.discard = discard;
      running = false;
      try {
         // bounded wait for the writer thread
         thread.join(2000);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      // Closed only after the wait; for the microphone this stops and releases the recorder.
      input.close();
      // failed covers a read/write that died even when the caller had
      // already asked to stop
      return !discard && !failed && target.exists();
   }

   private void writeLoop() {
      byte[] buffer = new byte[bufferSize];
      boolean finalized = false;
      try (RandomAccessFile out = new RandomAccessFile(partial, "rw")) {
         out.setLength(0);
         out.write(new byte[HEADER_SIZE]);  // patched once the length is known
         long written = 0;
         while (running) {
            int read = input.read(buffer, bufferSize);
            // A negative read is an error code and ends recording as a failure; a zero read just
            // loops again.
            if (read < 0) {
               throw new IOException("Cannot read the microphone: " + read);
            }
            out.write(buffer, 0, read);
            written += read;
            audioBytes = written;
            // The peak covers only this buffer, so level reflects the most recent read.
            lastPeak = peak(buffer, read);
         }
         // With the total now known, the placeholder at the start is overwritten with the real
         // header.
         out.seek(0);
         out.write(header(written));
         finalized = true;
      } catch (IOException e) {
         Log.e(TAG, "Recording into " + partial + " failed", e);
      }
      // A discarded recording is deleted even when it was finalized.
      if (finalized && !discard) {
         if (partial.renameTo(target)) {
            return;
         }
         Log.e(TAG, "Cannot rename " + partial + " to " + target);
      }
      // a failed, unpublished or discarded .part is not kept
      partial.delete();
      // A cancelled recording never counts as failed and never notifies the listener.
      if (!discard) {
         failed = true;
         listener.onRecordingFailed();
      }
   }

   static byte[] header(long audioBytes) {
      int byteRate = SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8);
      int blockAlign = CHANNELS * (BITS_PER_SAMPLE / 8);
      byte[] header = new byte[HEADER_SIZE];
      putAscii(header, 0, "RIFF");
      // The RIFF size counts everything after the first 8 bytes, 36 plus the audio; 32000 audio
      // bytes give 32036.
      putInt(header, 4, (int) (HEADER_SIZE - 8 + audioBytes));
      putAscii(header, 8, "WAVE");
      putAscii(header, 12, "fmt ");
      putInt(header, 16, 16);            // PCM format chunk size
      putShort(header, 20, 1);           // PCM format
      putShort(header, 22, CHANNELS);
      putInt(header, 24, SAMPLE_RATE);
      // 16000 samples × 1 channel × 2 bytes gives 32000 bytes per second; each frame takes 2
      // bytes.
      putInt(header, 28, byteRate);
      putShort(header, 32, blockAlign);
      putShort(header, 34, BITS_PER_SAMPLE);
      putAscii(header, 36, "data");
      putInt(header, 40, (int) audioBytes);
      return header;
   }

   private static void putAscii(byte[] header, int offset, String text) {
      for (int i = 0; i < text.length(); i++) header[offset + i] = (byte) text.charAt(i);
   }

   private static void putInt(byte[] header, int offset, int value) {
      // Writes the least significant byte first, as WAV fields are little-endian.
      for (int i = 0; i < 4; i++) header[offset + i] = (byte) (value >> (8 * i));
   }

   private static void putShort(byte[] header, int offset, int value) {
      header[offset] = (byte) value;
      header[offset + 1] = (byte) (value >> 8);
   }
}
