package com.soltaren.impronto.baseband;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A key used to signal the authenticity of two devices who have paired
 * together.
 */
public final class LinkKey implements Serializable {
  // The value the class had before hashCode, so peer files written earlier still read.
  private static final long serialVersionUID = -8226919859839094632L;

  public LinkKey(byte[] key) {
    this.key = key;
  }

  public LinkKey(String key) {
    // Uses the platform default charset, so the same string may give different bytes on different
    // platforms.
    this.key = key.getBytes();
  }

  public byte[] toByteArray() {
    return key;
  }

  public String toString() {
    return key.toString();
  }

  /**
   * Compares contents byte by byte rather than array identity. The argument is cast to LinkKey.
   */
  public boolean equals(Object key) {
    byte[] keyByteArray = ((LinkKey) key).toByteArray();
    if (keyByteArray.length != this.key.length)
      return false;

    for (int i = 0; i < this.key.length; i++)
      if (keyByteArray[i] != this.key[i])
        return false;

    return true;
  }

  public int hashCode() {
    return Arrays.hashCode(key);
  }

  private byte[] key;
}
