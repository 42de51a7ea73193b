package com.welvivo.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host part: replaces Robolectric's fake TabSpec so the real TabHost.TabSpec runs. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
