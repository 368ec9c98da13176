package com.velvador.minfo.view;

import android.preference.PreferenceFragment;

/** Base of the app's settings lists: the platform preference fragment does the work. */
public class CustomPreferenceFragment extends PreferenceFragment {
}
