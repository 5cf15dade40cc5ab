package android.support.v4.media;

import android.widget.EditText;

/** The app's outlined helper (not the support library): the text of a field. */
public final class FieldText {
    public static String of(EditText field) {
        return field.getText().toString();
    }
}
