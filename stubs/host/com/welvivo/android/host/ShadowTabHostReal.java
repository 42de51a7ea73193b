package com.welvivo.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own ShadowTabHost fakes the tabs. This empty shadow lets the real
 * TabHost code run, so MainActivity's tabs start their activities as on a device.
 */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
