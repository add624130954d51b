/*
 * STAND-IN for the phone's audio output (a device): a Robolectric shadow of AudioTrack that takes
 * the 16-bit samples the app writes, as many as the track's buffer holds, and counts them, so that
 * a tone's length can be read back.
 */
package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    /** Samples of each write, in the order played. */
    public static final List<Integer> WRITES = new CopyOnWriteArrayList<>();

    @RealObject
    private AudioTrack track;
    private int written;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        // A static track's buffer, sized in bytes, holds what was written until it is full
        int capacity = ReflectionHelpers.<Integer>getField(track, "mNativeBufferSizeInBytes") / 2;
        int size = Math.min(sizeInShorts, capacity - written);
        written += size;
        if (size > 0) {
            WRITES.add(size);
        }
        return size;
    }
}
