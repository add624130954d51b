/*
 * STAND-IN for the phone's audio output (a device): a Robolectric shadow of AudioTrack that takes
 * every 16-bit sample the app writes and counts it, so that a tone's length can be read back.
 */
package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    /** Samples of each write, in the order played. */
    public static final List<Integer> WRITES = new CopyOnWriteArrayList<>();

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        WRITES.add(sizeInShorts);
        return sizeInShorts;
    }
}
