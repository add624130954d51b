/*
 * A little-endian cursor over a byte array that both writes and reads by advancing a shared
 * position. Typical use fills a buffer with the put methods, calls flip so the limit marks the end
 * of the written data and the position returns to zero, then reads back with the get methods.
 * Multi-byte values store the low byte first. The caller's array is kept by reference, not copied,
 * and getData exposes it, so changes are visible on both sides. Neither puts nor gets check the
 * limit; only the array's own bounds stop an overrun, by throwing.
 */
package app.logic;

import java.util.Arrays;

public class PacketBuffer {
  private byte[] data;
  private int position;
  private int limit;

  /**
   * The private constructor means instances come only from allocate, wrap or wrapRange.
   */
  private PacketBuffer() {
  }

  public static PacketBuffer allocate(int size) {
    final byte[] data = new byte[size];
    return wrap(data);
  }

  public static PacketBuffer wrap(byte[] data) {
    return wrapRange(data, 0, data.length);
  }

  /**
   * end becomes the exclusive limit and start the position, so remaining() starts at end minus
   * start.
   */
  public static PacketBuffer wrapRange(byte[] data, int start, int end) {
    final PacketBuffer buffer = new PacketBuffer();
    buffer.data = data;
    buffer.position = start;
    buffer.limit = end;
    return buffer;
  }

  public PacketBuffer putBytes(byte[] data) {
    return putBytesRange(data, 0, data.length);
  }

  /**
   * The limit is neither checked nor moved here. Writing past the array's end throws from
   * arraycopy.
   */
  public PacketBuffer putBytesRange(byte[] data, int start, int length) {
    System.arraycopy(data, start, this.data, this.position, length);
    this.position += length;
    return this;
  }

  public PacketBuffer putShort(int number) {
    // The low byte is written first, so 0x1234 is stored as 34 12.
    data[position++] = (byte) (number & 0xFF);
    data[position++] = (byte) (number >> 8 & 0xFF);
    return this;
  }

  /**
   * Reads data[0..3] without touching any buffer state. Returning a long keeps values above
   * 0x7FFFFFFF positive, so FF FF FF FF gives 4294967295.
   */
  public static long bytesToUint32LE(byte[] data) {
    return ((long) (data[3] & 0xFF)) << 24 |
            ((long) (data[2] & 0xFF)) << 16 |
            ((long) (data[1] & 0xFF)) << 8 |
            ((long) (data[0] & 0xFF));

  }

  /**
   * Taking a long lets unsigned 32-bit values be written. Bits above the lowest 32 are dropped.
   */
  public PacketBuffer putInt(long number) {
    data[position++] = (byte) (number & 0xFF);
    data[position++] = (byte) (number >> 8 & 0xFF);
    data[position++] = (byte) (number >> 16 & 0xFF);
    data[position++] = (byte) (number >> 24 & 0xFF);
    return this;
  }

  public PacketBuffer putByte(int number) {
    data[position++] = (byte) (number & 0xFF);
    return this;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * After writing 6 bytes, flip sets the limit to 6 and the position to 0, ready to read those
   * bytes back.
   */
  public PacketBuffer flip() {
    limit = position;
    position = 0;
    return this;
  }

  public void getBytes(byte[] dst) {
    getBytesRange(dst, 0, dst.length);
  }

  public void getBytesRange(byte[] dst, int start, int length) {
    System.arraycopy(data, position, dst, start, length);
    position += length;
  }

  public byte[] readBytes(int len) {
    byte[] bytes = new byte[len];
    getBytes(bytes);
    return bytes;
  }

  /**
   * Returns an unsigned value from 0 to 65535.
   */
  public int getShort() {
    final int n = (data[position + 1] & 0xFF) << 8 |
            (data[position] & 0xFF);
    position += 2;
    return n;
  }

  /**
   * Bytes 01 02 03 give 0x030201.
   */
  public int getUint24() {
    final int n = (data[position + 2] & 0xFF) << 16 |
            (data[position + 1] & 0xFF) << 8 |
            (data[position] & 0xFF);
    position += 3;
    return n;
  }

  public long getUint32() {
    final long n = ((long) (data[position + 3] & 0xFF)) << 24 |
            ((long) (data[position + 2] & 0xFF)) << 16 |
            ((long) (data[position + 1] & 0xFF)) << 8 |
            ((long) (data[position] & 0xFF));
    position += 4;
    return n;
  }

  public int getByte() {
    final int n = (data[position] & 0xFF);
    position += 1;
    return n;
  }

  public int getLimit() {
    return limit;
  }

  /**
   * Uses absolute offsets and ignores both the position and the limit.
   */
  public byte[] slice(int start, int length) {
    return Arrays.copyOfRange(data, start, start + length);
  }

  public int getPosition() {
	  return position;
  }
  
  public PacketBuffer setPosition(int position) {
	  this.position = position;
	  return this;
  }

  /**
   * Reads never check the limit, so this can become negative once the position passes it.
   */
  public int remaining() {
    return limit - position;
  }

  public PacketBuffer skip(int bytes) {
    position += bytes;
    return this;
  }
}
