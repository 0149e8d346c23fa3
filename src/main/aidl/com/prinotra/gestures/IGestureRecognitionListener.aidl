package com.prinotra.gestures;

import com.prinotra.gestures.classifier.Distribution;

interface IGestureRecognitionListener {
	void onGestureRecording();
	void onGestureRecognized(in Distribution distribution);
	void onGestureLearned(String gestureName);
	void onTrainingSetDeleted(String trainingSet);
	void onGestureCancel();
}
