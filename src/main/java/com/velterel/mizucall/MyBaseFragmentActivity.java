package com.velterel.mizucall;

import androidx.fragment.app.FragmentActivity;

/** Base of the screens that host fragments (FragmentActivity keeps onMenuItemSelected overridable). */
public class MyBaseFragmentActivity extends FragmentActivity {
}
