package com.velterel.mizucall;

import android.app.Activity;

/** Base of the app's plain screens. */
public class MyBaseActivity extends Activity {
}
