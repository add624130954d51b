/*
 * STAND-IN for the NFC stack's NfcV technology: a Robolectric shadow that hands each frame to the
 * LockStandIn of the tag instead of a radio.
 */
package standin;

import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
    @RealObject
    private NfcV realObject;

    private LockStandIn lock() {
        return LockStandIn.forTag(realObject.getTag());
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (!lock().present) {
            throw new IOException("Tag is out of range");
        }
        super.connect();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // Unlike the real NfcV, which throws IllegalStateException when connect() was not called,
        // this throws IOException.
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
        return lock().transceive(data);
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        // A fixed 253 here, where the real NfcV asks the device's NFC service.
        return 253;
    }
}
