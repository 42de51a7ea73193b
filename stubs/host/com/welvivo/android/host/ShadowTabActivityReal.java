package com.welvivo.android.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: replaces Robolectric's fake TabActivity so the real one sets up its TabHost. */
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivity {
}
