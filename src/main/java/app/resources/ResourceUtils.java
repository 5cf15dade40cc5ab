package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import androidx.core.content.ContextCompat;

public final class ResourceUtils {
  /** The colour list at index: a referenced colour resource when there is one, else the value itself. */
  public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
    int id = attributes.getResourceId(index, 0);
    ColorStateList value = id != 0 ? ContextCompat.getColorStateList(context, id) : null;
    return value != null ? value : attributes.getColorStateList(index);
  }
}
