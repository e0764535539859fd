/*
 * Runnable whose kind selects one of four small jobs tied to a button. Kind 0 enables the button
 * only when the activity has an active group, and kind 1 clears caches. Kind 2 reports the cleared
 * cache and re-enables the button, and any other value re-enables it with a comment-update failure
 * toast. Kind 1 ends by handing kind 2 to runOnUiThread, so the clearing can run off the UI thread
 * while the toast and button change run on it.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import java.io.File;

public final class MemberFetchTask implements Runnable {
   public final int kind;
   public final MainActivity activity;
   public final IconButton button;

   public MemberFetchTask(MainActivity activity, IconButton button, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.button = button;
   }

   private final void refreshButtonState() {
      MainActivity activity = this.activity;
      IconButton button = this.button;
      int i = MainActivity.INK_COLOR;
      button.setEnabled(activity.hasActiveGroup());
   }

   private final void clearCache() {
      MainActivity activity = this.activity;
      IconButton button = this.button;
      int i = MainActivity.INK_COLOR;

      try {
         ImageCache cache = activity.imageCache;
         if (cache != null) {
            // Resets the image cache first, which bumps its generation, switches it to the
            // anonymous user, cancels its loads and empties its image folder.
            cache.clear();
         }

         File cacheDir = activity.getCacheDir();
         File[] files;
         if (cacheDir == null) {
            files = null;
         } else {
            files = cacheDir.listFiles();
         }

         // Next, every entry in the app cache directory is removed; a null directory or listing
         // skips this step.
         if (files != null) {
            int length = files.length;

            for(int index = 0; index < length; ++index) {
               ImageCache.deleteRecursively(files[index]);
            }
         }

         ImageCache currentCache = activity.imageCache;
         if (currentCache != null) {
            // clear left the image cache on the anonymous key, so here it is pointed back at the
            // signed-in session.
            currentCache.switchUser(activity.settingsStore.getSessionId());
         }
      } catch (Exception e) {
         Log.w("EchoMindNative", "Cache clearing failed", e);
      }

      activity.runOnUiThread(new MemberFetchTask(activity, button, 2));
   }

   private final void showCacheCleared() {
      MainActivity activity = this.activity;
      IconButton button = this.button;
      int i = MainActivity.INK_COLOR;
      button.setEnabled(true);
      // The toast text comes from localize, which is given three language variants.
      Toast.makeText(activity, activity.localize("Cache cleared. Account data and queued sends were kept.", "\u7f13\u5b58\u5df2\u6e05\u9664\uff0c\u8d26\u53f7\u6570\u636e\u548c\u5f85\u53d1\u9001\u5185\u5bb9\u5df2\u4fdd\u7559\u3002", "\u30ad\u30e3\u30c3\u30b7\u30e5\u3092\u6d88\u53bb\u3057\u307e\u3057\u305f\u3002\u30a2\u30ab\u30a6\u30f3\u30c8\u30c7\u30fc\u30bf\u3068\u9001\u4fe1\u5f85\u3061\u306f\u4fdd\u6301\u3055\u308c\u3066\u3044\u307e\u3059\u3002"), Toast.LENGTH_LONG).show();
   }

   private final void showCommentUpdateFailed() {
      MainActivity activity = this.activity;
      IconButton button = this.button;
      int i = MainActivity.INK_COLOR;
      button.setEnabled(true);
      Toast.makeText(activity, "Could not update this comment. Retry when online.", Toast.LENGTH_SHORT).show();
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         this.refreshButtonState();
         return;
      case 1:
         this.clearCache();
         return;
      case 2:
         this.showCacheCleared();
         return;
      default:
         this.showCommentUpdateFailed();
      }
   }
}
