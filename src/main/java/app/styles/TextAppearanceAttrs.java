package app.styles;

/**
 * The attributes of a TextAppearance style, in ascending id order as obtainStyledAttributes needs, and
 * their indexes. fontFamily and textAllCaps are the platform's.
 */
public final class TextAppearanceAttrs {
  public static final int[] TextAppearance = {
    android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor,
    android.R.attr.textColorHint, android.R.attr.textColorLink, android.R.attr.shadowColor,
    android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius,
    android.R.attr.textAllCaps, android.R.attr.fontFamily
  };
  public static final int TextAppearance_android_textSize = 0, TextAppearance_android_typeface = 1,
      TextAppearance_android_textStyle = 2, TextAppearance_android_textColor = 3,
      TextAppearance_android_textColorHint = 4, TextAppearance_android_textColorLink = 5,
      TextAppearance_android_shadowColor = 6, TextAppearance_android_shadowDx = 7,
      TextAppearance_android_shadowDy = 8, TextAppearance_android_shadowRadius = 9,
      TextAppearance_textAllCaps = 10, TextAppearance_android_fontFamily = 11, TextAppearance_fontFamily = 11;
}
