/*
 * Looks up a colour resource's value for a context by delegating to ContextCompat.getColor.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Colour resources of a context. */
public final class ResourceColor {
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
