/*
 * Shadows TabHost and TabSpec without overriding any method, so Robolectric runs the platform's
 * own code for both.
 */
package com.calbedor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabHost and TabSpec run in place of Robolectric's fakes (which keep the
 * tab indicators out of the TabWidget).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
