/*
 * Turns an HTML string into styled Spanned text with HtmlCompat in its legacy parsing mode.
 */
package html;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/** HTML text to styled text. */
public final class HtmlHelper {
    public static Spanned toSpanned(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
