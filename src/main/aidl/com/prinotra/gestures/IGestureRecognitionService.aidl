package com.prinotra.gestures;

import com.prinotra.gestures.Gesture;
import com.prinotra.gestures.GestureInfo;
import com.prinotra.gestures.IGestureRecognitionListener;

interface IGestureRecognitionService {
	void setActiveDir(String dir);
	void startClassificationMode(String trainingSetName);
	void startLearnMode(String trainingSetName, String gestureName);
	void stopLearnMode();
	void setIdentifier(String identifier);
	void setDescription(String description);
	List<Gesture> getGestureSet(String trainingSetName);
	void updateInfoByIdentifier(String trainingSetName, String identifier, in GestureInfo info);
	void deleteByIdentifier(String trainingSetName, String identifier);
	boolean backupByIdentifier(String trainingSetName, String identifier);
	void recoverBackup(String trainingSetName);
	void cancelGesture(String trainingSetName);
	void registerListener(IGestureRecognitionListener listener);
	void unregisterListener(IGestureRecognitionListener listener);
}
