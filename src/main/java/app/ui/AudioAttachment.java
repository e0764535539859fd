/*
 * Immutable description of a recorded audio file attached to a post.
 */
package app.ui;

import java.io.File;

public final class AudioAttachment {
   public final File file;
   public final String fileName;
   public final String mimeType;
   public final long durationMs;

   public AudioAttachment(File file, String name, long durationMs) {
      this.file = file;
      String resolvedName;
      // A null or whitespace-only name falls back to post_audio.m4a, and the MIME type is
      // audio/mp4 whatever the name is.
      if (name != null && !name.trim().isEmpty()) {
         resolvedName = name.trim();
      } else {
         resolvedName = "post_audio.m4a";
      }

      this.fileName = resolvedName;
      this.mimeType = "audio/mp4";
      this.durationMs = durationMs;
   }
}
