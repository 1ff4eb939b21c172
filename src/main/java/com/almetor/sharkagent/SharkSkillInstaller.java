/*
 * Reads every bundled asset listed in ASSETS fully into memory and returns the bytes in the same
 * index order. Each file is limited to 64 KiB.
 */
package com.almetor.sharkagent;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the bundled skill assets. */
final class SharkSkillInstaller {
  private static final String[] ASSETS = {
    "social-media-content-ops/SKILL.md",
    "android-computer-use/SKILL.md",
    "shark-android-computer-use/plugin.yaml",
    "shark-android-computer-use/__init__.py"
  };

  private SharkSkillInstaller() {}

  static byte[][] load(Context context) throws IOException {
    byte[][] values = new byte[ASSETS.length][];
    for (int index = 0; index < ASSETS.length; index++) {
      try (InputStream input = context.getAssets().open(ASSETS[index]);
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The check runs before each write, so a file of exactly 65536 bytes passes and one more
          // byte throws, ending the whole load.
          if (output.size() + read > 64 * 1024) {
            throw new IOException("SHARK_ASSET_SIZE_LIMIT");
          }
          output.write(buffer, 0, read);
        }
        values[index] = output.toByteArray();
      }
    }
    return values;
  }
}
