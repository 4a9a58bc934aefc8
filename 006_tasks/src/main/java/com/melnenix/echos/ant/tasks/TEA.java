package com.melnenix.echos.ant.tasks;

import java.io.UnsupportedEncodingException;

/**
 * The Tiny Encryption Algorithm (Wheeler and Needham): 64 bit blocks, a 128 bit key, 32 cycles.
 * The text is taken as UTF-8, padded to whole blocks as in PKCS#5, and the cipher text is given
 * in hex.
 */
public class TEA {
  private static final int DELTA = 0x9E3779B9;

  private static final int CYCLES = 32;

  private static final int[] KEY = { 0x45636821, 0x4f532d54, 0x4541206b, 0x65792131 };

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private static final TEA instance = new TEA(KEY);

  private final int[] key;

  private TEA(int[] key) {
    this.key = key;
  }

  public static TEA getInstance() {
    return instance;
  }

  public String encrypt(String text) {
    byte[] data;
    try {
      data = text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    int pad = 8 - data.length % 8;
    byte[] padded = new byte[data.length + pad];
    System.arraycopy(data, 0, padded, 0, data.length);
    for (int i = data.length; i < padded.length; i++)
      padded[i] = (byte) pad;

    StringBuilder sb = new StringBuilder(padded.length * 2);
    for (int i = 0; i < padded.length; i += 8) {
      int[] block = encryptBlock(toInt(padded, i), toInt(padded, i + 4));
      appendHex(sb, block[0]);
      appendHex(sb, block[1]);
    }
    return sb.toString();
  }

  private int[] encryptBlock(int v0, int v1) {
    int sum = 0;
    for (int i = 0; i < CYCLES; i++) {
      sum += DELTA;
      v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
      v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
    }
    return new int[] { v0, v1 };
  }

  private static int toInt(byte[] b, int off) {
    return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8
      | (b[off + 3] & 0xff);
  }

  private static void appendHex(StringBuilder sb, int v) {
    for (int shift = 28; shift >= 0; shift -= 4)
      sb.append(HEX[(v >>> shift) & 0xf]);
  }
}
