/*
 * Plays audible feedback as 16-bit mono PCM at 8000 samples per second. play builds a Tone at a
 * fixed frequency and passes it a Pattern whose durations alternate between pause and tone lengths
 * in milliseconds. playPattern walks these on a new thread, sleeping for pauses and synthesizing a
 * sine wave for each tone. Every playback creates its own static-mode AudioTrack, which releases
 * itself once its last sample is reached.
 */
package app.logic;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Feedback to user. Plays sounds to notify user about the result of an operation.
 * See enum Pattern and the example below on how to use.
 */
public abstract class Feedback {
    /**
     * Holds only the sine frequency in Hz; each playback builds fresh sample buffers.
     */
    public static class Tone {
        private final float frequency;

        private Tone(float frequency) {
            this.frequency = frequency;
        }

        public static Tone create(float frequency) {
            return new Tone(frequency);
        }

        private void playSamples(short[] samples) {
            AudioAttributes.Builder b = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);

            // This 8000 Hz rate must match the sample counts computed in silenceSamples and
            // generateSamples.
            AudioFormat.Builder f = new AudioFormat.Builder()
                    .setSampleRate(8000)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO);
            // The buffer size is in bytes, two per 16-bit sample
            AudioTrack audioTrack = new AudioTrack(b.build(), f.build(), samples.length * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
            audioTrack.setVolume(0.5f);
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
            int offset = 0;
            // write may accept fewer samples than asked, so the loop resumes at the new offset. A
            // negative result is an error code and ends the loop.
            while (offset < samples.length) {
                int written = audioTrack.write(samples, offset, samples.length - offset);
                if (written < 0) {
                    break;
                }
                offset += written;
            }
            // Frees the track once the last sample has played
            audioTrack.setNotificationMarkerPosition(samples.length);
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    track.release();
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                }
            });
            // play returns at once, so the sound continues after playSamples has returned.
            audioTrack.play();
        }

        private static short[] silenceSamples(int lengthMs) {
            // Zero-filled buffer, e.g. 50 ms gives 400 samples.
            return new short[Math.round((lengthMs / 1000F) * 8000)];
        }

        private static short[] generateSamples(float frequency, int lengthMs) {
            // e.g. 90 ms gives round(0.09 * 8000) = 720 samples.
            int numSamples = Math.round((lengthMs / 1000F) * 8000);
            short[] samples = new short[numSamples];
            for (int i = 0; i < samples.length; i++) {
                double angle = 2.0 * Math.PI * frequency / 8000.0 * i;
                // Math.sin stays in [-1, 1], so scaling by Short.MAX_VALUE always fits a short.
                samples[i] = (short) (Math.sin(angle) * Short.MAX_VALUE);
            }
            return samples;
        }

        public void beep() {
            playSamples(silenceSamples(50));
        }

        public void playPattern(Pattern p) {
            final long[] durations = p.getDurations();
            new Thread() {
                @Override
                public void run() {
                    // delay holds the previous duration. A pause therefore also waits out the
                    // preceding tone, because playSamples does not block during playback.
                    int delay = 0;
                    for (int i = 0; i < durations.length; i++) {
                        int x = (int) durations[i];
                        // Even indices are pauses and odd indices are tones. e.g. CLOSED(0, 90,
                        // 310, 90) sleeps 0, plays 90 ms, sleeps 90 + 310 = 400 ms, then plays 90
                        // ms.
                        if (i % 2 == 0) {
                            ByteUtils.sleepQuietly(delay + x);
                        } else {
                            short[] samples = generateSamples(frequency, x);
                            playSamples(samples);
                        }
                        delay = x;
                    }
                }
            }.start();
        }
    }

    /**
     * Feedback patterns, containing periods of sounds and pauses in required order.
     */
    public enum Pattern {
        /**
         * Each pattern starts with a zero pause, so its first tone plays immediately.
         */
        OPENED(0, 90),
        CLOSED(0, 90, 310, 90),
        REJECTED(0, 90, 310, 90, 310, 90),
        BOLT_ERROR(0, 90, 310, 90, 310, 90, 310, 90),
        LEARNED(0, 800),
        DELETED(0, 800, 500, 800, 500, 800);

        private final long[] durations;

        Pattern(long... durations) {
            this.durations = durations;
        }

        /**
         * Returns the enum's own array, so callers must not change it.
         */
        public long[] getDurations() {
            return durations;
        }
    }

    /**
     * Plays a short 50 ms silent sample.
     */
    public static void playClick() {
        Feedback.Tone tone = Feedback.Tone.create(1976);
        tone.beep();
    }

    /**
     * Plays sequence of sounds described by given pattern p.
     * <pre>
     * {@code
     * Feedback.play(Feedback.Pattern.CLOSED);
     * }
     * </pre>
     *
     * @param p Pattern of sounds to be played.
     */
    public static void play(Feedback.Pattern p) {
        // Every pattern uses the same fixed tone frequency.
        Feedback.Tone tone = Feedback.Tone.create(1976);
        tone.playPattern(p);
    }
}
