package com.garsabex.macarthurstudybible;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow keeps its displayed child apart from the
 * real one, so an ImageSwitcher or TextSwitcher shows a stale child. Registered in
 * robolectric.properties in its place, this shadow adds nothing, so the framework's own
 * ViewAnimator runs as on a device.
 */
@Implements(ViewAnimator.class)
public class DeviceViewAnimator extends ShadowViewGroup {
}
