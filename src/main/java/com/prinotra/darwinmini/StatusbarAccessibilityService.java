package com.prinotra.darwinmini;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Hands the texts of each notification to HomeActivity, which plays the voice row whose phrase
 * matches one of them.
 */
public class StatusbarAccessibilityService extends AccessibilityService {

	public static final String ACTION_ACCESSIBILITY = "com.prinotra.darwinmini.ACTION_ACCESSIBILITY";

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) return;
		for (CharSequence text : event.getText()) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ACCESSIBILITY).putExtra("msg", text.toString()));
		}
	}

	@Override
	public void onInterrupt() {
	}
}
