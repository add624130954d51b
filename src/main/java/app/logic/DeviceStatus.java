/*
 * Unpacks a packed device status integer into named fields when constructed and prints them in a
 * brace-delimited form.
 */
package app.logic;

public class DeviceStatus {
  public final int batteryLevel;
  public final boolean boltError;
  public final int clockState;
  public final int boltState;
  public final boolean inProject;
  public final boolean doorClosed;
  public final boolean alarm;
  public final boolean newNameAllowed;

  /**
   * Bits 0–1 are battery, bit 2 bolt error, bits 3–4 clock, bits 5–6 bolt state, bit 7 inProject,
   * bit 8 door, bit 9 alarm and bit 10 newNameAllowed. Higher bits are ignored. For example, 0x105
   * gives battery 1, boltError true and doorClosed true.
   */
  public DeviceStatus(int status) {
    batteryLevel = (status & 0x3);
    boltError = ((status >> 2) & 0x1) != 0;
    clockState = ((status >> 3) & 0x3);
    boltState = ((status >> 5) & 0x3);
    inProject = ((status >> 7) & 0x1) != 0;
    doorClosed = ((status >> 8) & 0x1) != 0;
    alarm = ((status >> 9) & 0x1) != 0;
    newNameAllowed = ((status >> 10) & 0x1) != 0;
  }

  @Override
  public String toString() {
    return "{batteryLevel: " + batteryLevel +
        ", boltError: " + boltError +
        ", clockState: " + clockState +
        ", boltState: " + boltState +
        ", inProject: " + inProject +
        ", doorClosed: " + doorClosed +
        ", alarm: " + alarm +
        ", newNameAllowed: " + newNameAllowed +
        "}";
  }
}
