/*
 * Turns accelerometer readings into gestures. onSensorChanged cuts the stream into one list of
 * steps per movement, and then learn adds it to the active training set or classify scores it by
 * distance against that set's samples. Sets are read from <name>.dat in mDir by load and cached in
 * mSets, so the binder calls in mBinder edit the cached lists. Clients register
 * IGestureRecognitionListener callbacks and choose the mode through mBinder. setActiveDir should
 * come before any set is loaded, because load resolves the file against mDir.
 */
package com.prinotra.gestures;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.prinotra.gestures.classifier.Distribution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records accelerometer gestures and either learns them into a training set or classifies them
 * against it by dynamic time warping. Training set S is the file S.dat in the active folder, in
 * the format DataUtil writes: LABEL:, IDENTIFIER:, DESCRIPTION:, MOTION PAGE:, then one
 * ACC[x, y, z] line per step of the sample.
 */
public class GestureRecognitionService extends Service implements SensorEventListener {

	/** m/s² away from gravity that counts as movement. */
	static final float MOVE_THRESHOLD = 2.0f;
	/** Still readings in a row that end a recording. */
	static final int STILL_STEPS = 8;
	/** Moving steps a gesture needs; a shorter one is cancelled. */
	static final int MIN_STEPS = 8;

	/**
	 * Cache of loaded sets keyed by set name; every edit below goes to these lists, and nothing in
	 * this class writes them back to a file.
	 */
	private final Map<String, List<Gesture>> mSets = new HashMap<String, List<Gesture>>();
	private final List<IGestureRecognitionListener> mListeners = new ArrayList<IGestureRecognitionListener>();
	/**
	 * Samples taken by backupByIdentifier and put back by recoverBackup; it holds the same Gesture
	 * objects as the set did.
	 */
	private List<Gesture> mBackup = new ArrayList<Gesture>();
	private String mDir;
	private String mActiveSet;
	private String mLearnLabel;
	private String mIdentifier;
	private String mDescription;
	private boolean mLearning;
	/**
	 * The sample learn added last, kept so cancelGesture can take exactly that one back out.
	 */
	private Gesture mLastLearned;
	/**
	 * Null between gestures; while a gesture is recorded it holds every reading since the first
	 * moving one, and mStill counts the still readings at its end.
	 */
	private List<float[]> mRecording;
	private int mStill;
	private SensorManager mSensorManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onDestroy() {
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
		float[] step = { event.values[0], event.values[1], event.values[2] };
		double norm = Math.sqrt(step[0] * step[0] + step[1] * step[1] + step[2] * step[2]);
		// A reading moves when its magnitude differs from gravity by more than MOVE_THRESHOLD.
		// (15.3, 0, 9.81) has a magnitude of about 18.2, 8.4 away from gravity, so it moves. (0,
		// 0, 9.81) does not.
		boolean moving = Math.abs(norm - SensorManager.GRAVITY_EARTH) > MOVE_THRESHOLD;
		if (mRecording == null) {
			if (!moving) return;
			mRecording = new ArrayList<float[]>();
			mStill = 0;
			for (IGestureRecognitionListener listener : listeners()) {
				try {
					listener.onGestureRecording();
				} catch (RemoteException e) {
				}
			}
		}
		mRecording.add(step);
		// Any moving reading resets the count, so short pauses inside a gesture stay part of it;
		// only STILL_STEPS still readings in a row end it.
		mStill = moving ? 0 : mStill + 1;
		if (mStill >= STILL_STEPS) {
			// The trailing still readings are cut off: 16 moving then 8 still readings make a
			// 24-entry recording and a 16-step gesture. mRecording is cleared so the next moving
			// reading starts a new recording.
			List<float[]> steps = new ArrayList<float[]>(mRecording.subList(0, mRecording.size() - mStill));
			mRecording = null;
			try {
				// Fewer than MIN_STEPS moving steps, such as 3, are reported as a cancel and are
				// neither learned nor classified.
				if (steps.size() < MIN_STEPS) {
					for (IGestureRecognitionListener listener : listeners()) listener.onGestureCancel();
				} else if (mLearning) {
					learn(steps);
				} else {
					classify(steps);
				}
			} catch (RemoteException e) {
			}
		}
	}

	private void learn(List<float[]> steps) throws RemoteException {
		mLastLearned = new Gesture(steps, new GestureInfo(mLearnLabel, mIdentifier, mDescription, null));
		set(mActiveSet).add(mLastLearned);
		for (IGestureRecognitionListener listener : listeners()) listener.onGestureLearned(mLearnLabel);
	}

	private void classify(List<float[]> steps) throws RemoteException {
		Distribution distribution = new Distribution();
		for (Gesture sample : set(mActiveSet)) {
			// Samples without steps are skipped, so distance always divides by a path length of at
			// least one.
			if (sample.length() > 0)
				distribution.addEntry(sample.getLabel(), sample.getIdentifier(), distance(steps, sample.values));
		}
		// There is no report when no sample was scored, for example with an empty or missing set,
		// or when the best sample has no identifier.
		if (distribution.getBestIdentifier() == null) return;
		for (IGestureRecognitionListener listener : listeners()) listener.onGestureRecognized(distribution);
	}

	/**
	 * Dynamic time warping of two step sequences: the mean distance per step, in m/s², along the
	 * cheapest warping path.
	 */
	static double distance(List<float[]> a, List<float[]> b) {
		int n = a.size(), m = b.size();
		double[][] cost = new double[n + 1][m + 1];
		int[][] length = new int[n + 1][m + 1];
		// Row 0 and column 0 stay infinite except for cell (0,0), so every path starts at the
		// first pair of steps.
		for (double[] row : cost) java.util.Arrays.fill(row, Double.POSITIVE_INFINITY);
		cost[0][0] = 0;
		for (int i = 1; i <= n; i++) {
			for (int j = 1; j <= m; j++) {
				int pi = i - 1, pj = j - 1;
				// The diagonal is the default predecessor. The cell above replaces it if strictly
				// cheaper, then the cell to the left if cheaper still, so ties keep the diagonal.
				// length follows the same choice and counts the steps on the chosen path.
				if (cost[i - 1][j] < cost[pi][pj]) pj = j;
				if (cost[i][j - 1] < cost[pi][pj]) { pi = i; pj = j - 1; }
				float[] p = a.get(i - 1), q = b.get(j - 1);
				double dx = p[0] - q[0], dy = p[1] - q[1], dz = p[2] - q[2];
				cost[i][j] = cost[pi][pj] + Math.sqrt(dx * dx + dy * dy + dz * dz);
				length[i][j] = length[pi][pj] + 1;
			}
		}
		// Example: a = (0,0,0), (3,4,0) and b = (0,0,0). Cell (1,1) costs 0; cell (2,1) comes from
		// above and adds 5 with a path length of 2, so the result is 2.5.
		return cost[n][m] / length[n][m];
	}

	private List<IGestureRecognitionListener> listeners() {
		// Callbacks run over a copy, so registering or unregistering during a callback can't
		// disturb the loop.
		return new ArrayList<IGestureRecognitionListener>(mListeners);
	}

	private List<Gesture> set(String name) {
		List<Gesture> set = mSets.get(name);
		if (set == null) {
			set = load(name);
			mSets.put(name, set);
		}
		return set;
	}

	private List<Gesture> load(String name) {
		List<Gesture> gestures = new ArrayList<Gesture>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(new File(mDir, name + ".dat")));
			Gesture cur = null;
			String line;
			while ((line = in.readLine()) != null) {
				// Each LABEL: line starts a new sample, and lines before the first one are
				// ignored. The substring offsets are the prefix lengths 6, 11, 12 and 12.
				if (line.startsWith("LABEL:")) {
					cur = new Gesture(new ArrayList<float[]>(), new GestureInfo(line.substring(6)));
					gestures.add(cur);
				} else if (cur == null) {
					continue;
				} else if (line.startsWith("IDENTIFIER:")) {
					cur.setIdentifier(line.substring(11));
				} else if (line.startsWith("DESCRIPTION:")) {
					cur.setDescription(line.substring(12));
				} else if (line.startsWith("MOTION PAGE:")) {
					cur.setMotionPage(line.substring(12));
				} else if (line.startsWith("ACC[")) {
					// Strips "ACC[" and "]" and splits on commas: "ACC[15.0, 0.0, 9.8]" gives
					// "15.0", " 0.0" and " 9.8", and parseFloat ignores the leading spaces.
					String[] v = line.substring(4, line.length() - 1).split(",");
					cur.addValue(new float[] { Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]) });
				}
			}
			in.close();
		} catch (IOException e) {
			// no file yet: an empty set
		}
		return gestures;
	}

	private final IGestureRecognitionService.Stub mBinder = new IGestureRecognitionService.Stub() {
		@Override
		public void setActiveDir(String dir) {
			mDir = dir;
		}

		@Override
		public void startClassificationMode(String trainingSetName) {
			// Reloads the set from its file, which drops any cached edits to it, before switching
			// to classifying.
			mSets.put(trainingSetName, load(trainingSetName));
			mActiveSet = trainingSetName;
			mLearning = false;
		}

		@Override
		public void startLearnMode(String trainingSetName, String gestureName) {
			mActiveSet = trainingSetName;
			mLearnLabel = gestureName;
			mLearning = true;
		}

		@Override
		public void stopLearnMode() {
			mLearning = false;
		}

		@Override
		public void setIdentifier(String identifier) {
			mIdentifier = identifier;
		}

		@Override
		public void setDescription(String description) {
			mDescription = description;
		}

		@Override
		public List<Gesture> getGestureSet(String trainingSetName) {
			return new ArrayList<Gesture>(set(trainingSetName));
		}

		@Override
		public void updateInfoByIdentifier(String trainingSetName, String identifier, GestureInfo info) {
			for (Gesture gesture : set(trainingSetName)) {
				// Every sample with this identifier gets a new GestureInfo copied from the four
				// fields of info.
				if (identifier.equals(gesture.getIdentifier()))
					gesture.setGestureInfo(new GestureInfo(info.label, info.identifier, info.description, info.motionPage));
			}
		}

		@Override
		public void deleteByIdentifier(String trainingSetName, String identifier) {
			List<Gesture> set = set(trainingSetName);
			// Walks backwards so a removal doesn't shift indices still to be visited; every sample
			// with the identifier goes.
			for (int i = set.size() - 1; i >= 0; i--) {
				if (identifier.equals(set.get(i).getIdentifier())) set.remove(i);
			}
		}

		@Override
		public boolean backupByIdentifier(String trainingSetName, String identifier) {
			// Each call replaces the previous backup; the result says whether any sample matched.
			mBackup = new ArrayList<Gesture>();
			for (Gesture gesture : set(trainingSetName)) {
				if (identifier.equals(gesture.getIdentifier())) mBackup.add(gesture);
			}
			return !mBackup.isEmpty();
		}

		@Override
		public void recoverBackup(String trainingSetName) {
			set(trainingSetName).addAll(mBackup);
			// The backed-up samples go at the end of the set, and the backup is then emptied, so a
			// second recover adds nothing.
			mBackup = new ArrayList<Gesture>();
		}

		@Override
		public void cancelGesture(String trainingSetName) {
			set(trainingSetName).remove(mLastLearned);
			mLastLearned = null;
		}

		@Override
		public void registerListener(IGestureRecognitionListener listener) {
			mListeners.add(listener);
		}

		@Override
		public void unregisterListener(IGestureRecognitionListener listener) {
			for (int i = mListeners.size() - 1; i >= 0; i--) {
				// Listeners are compared by their binders rather than by reference, because two
				// interface objects can wrap the same binder; every match is removed.
				if (mListeners.get(i).asBinder() == listener.asBinder()) mListeners.remove(i);
			}
		}
	};
}
