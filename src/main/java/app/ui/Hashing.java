/*
 * Finds the first http or https link in text, matched case-insensitively (flag 2), stopping at
 * whitespace, angle, curly or square brackets and quotes.
 */
package app.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class Hashing {
   public static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s<>{}\\[\\]\"']+", 2);


   public static String firstUrl(CharSequence text) {
      if (text != null && text.length() != 0) {
         Matcher matcher = URL_PATTERN.matcher(text);
         if (!matcher.find()) {
            return "";
         } else {
            String url;
            // Strip trailing punctuation that is not part of the link
            for(url = matcher.group(); url != null && !url.isEmpty() && ".,;:!?)]}".indexOf(url.charAt(url.length() - 1)) >= 0; url = url.substring(0, url.length() - 1)) {
            }

            return url != null && url.length() <= 2048 ? url : "";
         }
      } else {
         return "";
      }
   }
}
