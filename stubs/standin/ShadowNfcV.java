/*
 * STAND-IN for the NFC stack's NfcV technology: a Robolectric shadow that hands each frame to the
 * LockStandIn of the tag instead of a radio.
 */
package standin;

import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(NfcV.class)
public class ShadowNfcV {
    @RealObject
    private NfcV realObject;
    private boolean connected;

    private LockStandIn lock() {
        return LockStandIn.forTag(realObject.getTag());
    }

    @Implementation
    protected void connect() throws IOException {
        if (!lock().present) {
            throw new IOException("Tag is out of range");
        }
        connected = true;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("Not connected");
        }
        return lock().transceive(data);
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        return 253;
    }
}
