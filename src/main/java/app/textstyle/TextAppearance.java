/*
 * Reads a text appearance style once into final fields, then applies it to a TextPaint. The
 * constructor pulls size, colors, style, typeface family, font family and shadow values from the
 * style's attributes. fetchFont keeps the mutable typeface and fontResolved state: it first builds
 * a fallback typeface with resolveTypeface, then asks ResourcesCompat to load the font resource
 * through a TextAppearanceFontCallback, and meanwhile paints with the fallback. updateDrawState
 * calls fetchFont and then sets the color and shadow layer for the paint's current drawable state.
 */
package app.textstyle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import androidx.core.content.res.ResourcesCompat;
import app.resources.ResourceUtils;
import app.styles.TextAppearanceAttrs;

public final class TextAppearance {
  private static final String TAG = "TextAppearance";

  public final int textStyle;
  public final int fontFamilyResId;
  public final int typefaceFamily;
  public final String fontFamilyName;
  @Nullable public final ColorStateList textColor;
  @Nullable public final ColorStateList shadowColor;
  public final float shadowDx;
  public final float shadowDy;
  public final float shadowRadius;
  public final float textSize;

  @Nullable public Typeface typeface;
  public boolean fontResolved = false;

  public TextAppearance(Context context, @StyleRes int id) {
    // The TypedArray must be recycled once all reads are done, which happens at the end of this
    // constructor.
    TypedArray attributes =
        context.obtainStyledAttributes(id, TextAppearanceAttrs.TextAppearance);
    textSize =
        attributes.getDimension(TextAppearanceAttrs.TextAppearance_android_textSize, 0.0f);
    textColor =
        ResourceUtils.getColorStateList(context, attributes, TextAppearanceAttrs.TextAppearance_android_textColor);
    ResourceUtils.getColorStateList(
            context, attributes, TextAppearanceAttrs.TextAppearance_android_textColorHint);
    ResourceUtils.getColorStateList(
            context, attributes, TextAppearanceAttrs.TextAppearance_android_textColorLink);
    textStyle = attributes.getInt(TextAppearanceAttrs.TextAppearance_android_textStyle, 0);
    // Default 1 equals typefaceSans, so a style without a typeface attribute falls back to sans
    // serif.
    typefaceFamily = attributes.getInt(TextAppearanceAttrs.TextAppearance_android_typeface, 1);
    int fontFamilyIndex =
        TextAppearanceAttrs.TextAppearance_fontFamily;
    // The app-level fontFamily attribute wins; android:fontFamily is read only when the app
    // attribute has no value.
    if (!attributes.hasValue(fontFamilyIndex)) {
      fontFamilyIndex = TextAppearanceAttrs.TextAppearance_android_fontFamily;
    }
    // Resource id is 0 when the attribute holds a plain family name rather than a font resource;
    // the name read next feeds resolveTypeface.
    fontFamilyResId = attributes.getResourceId(fontFamilyIndex, 0);
    fontFamilyName = attributes.getString(fontFamilyIndex);
    attributes.getBoolean(TextAppearanceAttrs.TextAppearance_textAllCaps, false);
    shadowColor =
        ResourceUtils.getColorStateList(
            context,
            attributes,
            TextAppearanceAttrs.TextAppearance_android_shadowColor);
    shadowDx = attributes.getFloat(TextAppearanceAttrs.TextAppearance_android_shadowDx,
        0.0f);
    shadowDy = attributes.getFloat(TextAppearanceAttrs.TextAppearance_android_shadowDy,
        0.0f);
    shadowRadius =
        attributes.getFloat(TextAppearanceAttrs.TextAppearance_android_shadowRadius, 0.0f);
    // No attribute reads may follow this call.
    attributes.recycle();
  }

  /**
   * Loads the font if it is not already loaded and applies the current typeface to {@code
   * textPaint}.
   */
  public void fetchFont(
      @NonNull final Context context,
      @NonNull final TextPaint textPaint,
      @NonNull final ResourcesCompat.FontCallback callback) {
    // Once the font is resolved, the cached typeface is applied directly and no new load starts.
    if (fontResolved) {
      applyToPaint(textPaint, typeface);
    } else {
      // Builds a fallback before the load so the paint has a typeface to draw with until the font
      // arrives.
      resolveTypeface();

      // A restricted context cannot load resources, so the fallback is marked final and applied at
      // once.
      if (!context.isRestricted()) {
        try {
          ResourcesCompat.getFont(
              context,
              fontFamilyResId,
              new TextAppearanceFontCallback(this, textPaint, callback), null);
        } catch (UnsupportedOperationException | Resources.NotFoundException e) {
        } catch (Exception e) {
          Log.d(TAG, "Error loading font " + fontFamilyName, e);
        }
      } else {
        fontResolved = true;
        applyToPaint(textPaint, typeface);
      }
    }
    // Until the loaded font is marked resolved, the paint keeps the fallback typeface.
    if (!fontResolved) {
      applyToPaint(textPaint, typeface);
    }
  }

  /**
   * resolveTypeface creates the typeface from the font family name and falls back to the
   * sans serif, serif, monospace or default family if that typeface cannot be created.
   */
  public void resolveTypeface() {
    // First check for a specified Typeface or font family name
    if (typeface == null && fontFamilyName != null) {
      // A named family gets first try, with textStyle applied; an existing typeface is never
      // replaced.
      typeface = Typeface.create(fontFamilyName, textStyle);
    }
    if (typeface == null) {
      switch (typefaceFamily) {
        case typefaceSans:
          typeface = Typeface.SANS_SERIF;
          break;
        case typefaceSerif:
          typeface = Typeface.SERIF;
          break;
        case typefaceMonospace:
          typeface = Typeface.MONOSPACE;
          break;
        default:
          typeface = Typeface.DEFAULT;
          break;
      }
      if (typeface != null) {
        // Reapplies textStyle, because the family constants carry no bold or italic style.
        typeface = Typeface.create(typeface, textStyle);
      }
    }
  }

  private static final int typefaceSans = 1;
  private static final int typefaceSerif = 2;
  private static final int typefaceMonospace = 3;

  /**
   * Updates {@code textPaint} with the font, text color and shadow of this {@code
   * TextAppearance}.
   */
  public void updateDrawState(
      @NonNull Context context,
      @NonNull TextPaint textPaint,
      @NonNull ResourcesCompat.FontCallback callback) {
    fetchFont(context, textPaint, callback);
    // -16777216 is 0xFF000000, opaque black in ARGB, used when no text color was set.
    int defaultFGColor = -16777216;
    // Picks the color for the paint's drawable state, falling back to the list's default color
    // when no state matches.
    textPaint.setColor(textColor != null ?
            (textColor.getColorForState(
            textPaint.drawableState, textColor.getDefaultColor())) :
            defaultFGColor );

    float shadowRadius = this.shadowRadius;
    float shadowDx = this.shadowDx;
    float shadowDy = this.shadowDy;
    // Zero is fully transparent, so without a shadow color the shadow layer draws nothing visible.
    int defaultBGColor = 0;
    int shadowColor = this.shadowColor != null
            ? (this.shadowColor.getColorForState(
            textPaint.drawableState, this.shadowColor.getDefaultColor()))
            : defaultBGColor;
    textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
  }

  public void applyToPaint(@NonNull TextPaint textPaint, @NonNull Typeface typeface) {
    textPaint.setTypeface(typeface);

    // Style bits requested but missing from the typeface are simulated; for textStyle BOLD_ITALIC
    // (3) on a BOLD (1) typeface, fakeStyle is 2, giving skew -0.25 and no fake bold.
    int fakeStyle = textStyle & ~typeface.getStyle();
    textPaint.setFakeBoldText((fakeStyle & Typeface.BOLD) != 0);
    textPaint.setTextSkewX((fakeStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);

    // textSize came from getDimension, so it is already in pixels.
    textPaint.setTextSize(textSize);
  }
}
