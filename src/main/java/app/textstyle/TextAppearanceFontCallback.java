/*
 * Finishes an asynchronous font load for a TextAppearance. A retrieved font gets the appearance's
 * style and is applied to the paint; a failure falls back to resolveTypeface. Either way,
 * fontResolved is set before the wrapped callback hears the outcome.
 */
package app.textstyle;

import android.graphics.Typeface;
import android.text.TextPaint;
import androidx.core.content.res.ResourcesCompat;

/** Takes a loaded font into its TextAppearance and paint, or settles on the fallback, then tells callback. */
final class TextAppearanceFontCallback extends ResourcesCompat.FontCallback {
  private final TextAppearance appearance;
  private final TextPaint textPaint;
  private final ResourcesCompat.FontCallback callback;

  TextAppearanceFontCallback(TextAppearance appearance, TextPaint textPaint, ResourcesCompat.FontCallback callback) {
    this.appearance = appearance;
    this.textPaint = textPaint;
    this.callback = callback;
  }

  @Override
  public void onFontRetrieved(Typeface font) {
    // Typeface.create merges the loaded font with textStyle, so bold or italic is kept.
    appearance.typeface = Typeface.create(font, appearance.textStyle);
    appearance.fontResolved = true;
    appearance.applyToPaint(textPaint, appearance.typeface);
    callback.onFontRetrieved(font);
  }

  @Override
  public void onFontRetrievalFailed(int reason) {
    appearance.resolveTypeface();
    appearance.fontResolved = true;
    callback.onFontRetrievalFailed(reason);
  }
}
