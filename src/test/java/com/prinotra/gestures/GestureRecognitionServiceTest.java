/*
 * Tests the gesture recognition service under Robolectric by driving it with a shadow
 * accelerometer. setUp writes a two-sample training file into the app's files directory and binds
 * the service through its AIDL stub. It points the service at that directory, starts
 * classification of the set, and registers a listener that turns each callback into one string in
 * mHeard. Each test then feeds readings through move, or calls the static distance directly, and
 * compares mHeard or the stored gesture set with the expected outcome.
 */
package com.prinotra.gestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.prinotra.gestures.classifier.Distribution;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureRecognitionServiceTest {

	/**
	 * Resting readings are {0, 0, G}, and every sweep adds its motion on top of this gravity
	 * vector.
	 */
	static final float G = SensorManager.GRAVITY_EARTH;

	SensorManager mSensors;
	Sensor mAccelerometer;
	IGestureRecognitionService mService;
	/**
	 * Callbacks are appended in arrival order, so a test can assert the whole sequence, such as
	 * "recording" followed by a result or "cancel".
	 */
	final List<String> mHeard = new ArrayList<String>();

	/** A sweep of the phone along one axis, over the given number of steps. */
	static List<float[]> sweep(int axis, int steps) {
		List<float[]> values = new ArrayList<float[]>();
		for (int i = 0; i < steps; i++) {
			float[] step = { 0, 0, G };
			// The sine's argument runs from π/(steps+1) to π·steps/(steps+1), so the offset never
			// reaches zero at the ends. For 20 steps, the first step adds 12·sin(π/21) ≈ 1.79, and
			// the middle steps come close to 12.
			step[axis] += 12 * (float) Math.sin(Math.PI * (i + 1) / (steps + 1));
			values.add(step);
		}
		return values;
	}

	@Before
	public void setUp() throws Exception {
		mSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(mSensors).addSensor(mAccelerometer);
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Each sample is written as LABEL, IDENTIFIER, DESCRIPTION and MOTION PAGE lines followed
		// by one ACC line per step. Axis 0 becomes "Sweep 0" with identifier 1, and axis 1 becomes
		// "Sweep 1" with identifier 2.
		try (FileWriter out = new FileWriter(new File(dir, "set.dat"))) {
			out.write("# two samples\n");
			for (int axis = 0; axis < 2; axis++) {
				out.write("LABEL:Sweep " + axis + "\nIDENTIFIER:" + (axis + 1) + "\nDESCRIPTION:\nMOTION PAGE:" + (axis + 5) + "\n");
				for (float[] step : sweep(axis, 20)) out.write("ACC" + Arrays.toString(step) + "\n");
			}
		}
		GestureRecognitionService service = Robolectric.setupService(GestureRecognitionService.class);
		// onBind(null) hands back the service's binder directly, and asInterface wraps it so the
		// test calls the service the way a client would.
		mService = IGestureRecognitionService.Stub.asInterface(service.onBind(null));
		mService.setActiveDir(dir.getPath());
		mService.startClassificationMode("set");
		mService.registerListener(new IGestureRecognitionListener.Stub() {
			public void onGestureRecording() { mHeard.add("recording"); }
			// A result is recorded as identifier, label and rounded distance, for example "2 Sweep
			// 1 1".
			public void onGestureRecognized(Distribution d) { mHeard.add(d.getBestIdentifier() + " " + d.getBestLabel() + " " + Math.round(d.getBestDistance())); }
			public void onGestureLearned(String name) { mHeard.add("learned " + name); }
			public void onTrainingSetDeleted(String set) { }
			public void onGestureCancel() { mHeard.add("cancel"); }
		});
	}

	void move(List<float[]> steps) {
		for (float[] step : steps) shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mAccelerometer, step).build());
		// The resting readings after the motion are what the tests rely on to end a recording,
		// since each move is expected to produce a result or a cancel.
		for (int i = 0; i < GestureRecognitionService.STILL_STEPS; i++)
			shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mAccelerometer, new float[] { 0, 0, G }).build());
	}

	@Test
	public void warpingDistanceIsNearForTheSameGestureAtAnotherSpeed() {
		// Identical sweeps give 0. A sweep of 35 steps against one of 20 on the same axis stays
		// below 1, while a sweep on another axis exceeds 5.
		assertEquals(0, GestureRecognitionService.distance(sweep(0, 20), sweep(0, 20)), 1e-6);
		double slower = GestureRecognitionService.distance(sweep(0, 20), sweep(0, 35));
		double other = GestureRecognitionService.distance(sweep(0, 20), sweep(1, 20));
		assertTrue(slower + " " + other, slower < 1 && other > 5);
	}

	@Test
	public void aRecordingIsMatchedToTheNearestSample() {
		// A slower axis-1 sweep (30 steps) and a faster axis-0 sweep (15 steps) are each expected
		// to match the sample of their own axis.
		move(sweep(1, 30));
		move(sweep(0, 15));
		assertEquals(Arrays.asList("recording", "2 Sweep 1 1", "recording", "1 Sweep 0 1"), mHeard);
	}

	@Test
	public void aTooShortRecordingIsCancelled() {
		// subList(5, 9) keeps four steps, indices 5 to 8, which is expected to end in a cancel
		// rather than a match.
		move(sweep(0, 20).subList(5, 9));
		assertEquals(Arrays.asList("recording", "cancel"), mHeard);
	}

	@Test
	public void learnModeAddsTheNextRecordingUntilCancelled() throws Exception {
		// The identifier and description are set before learn mode starts and show up on the
		// learned gesture, which becomes the third entry, index 2.
		mService.setIdentifier("3");
		mService.setDescription("up");
		mService.startLearnMode("set", "Lift");
		move(sweep(2, 20));
		List<Gesture> set = mService.getGestureSet("set");
		assertEquals(3, set.size());
		assertEquals(Arrays.asList("Lift", "3", "up"), Arrays.asList(set.get(2).getLabel(), set.get(2).getIdentifier(), set.get(2).getDescription()));
		// a gesture is Serializable, its info too
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(set.get(2));
		mService.stopLearnMode();
		// With learning stopped, the same 20-step sweep is classified as the new sample, and its
		// distance rounds to 0.
		move(sweep(2, 20));
		assertEquals("3 Lift 0", mHeard.get(mHeard.size() - 1));
		mService.cancelGesture("set");
		// After cancelGesture the set is back to the two samples from the file.
		assertEquals(2, mService.getGestureSet("set").size());

		// A gesture backed up by identifier is removed by deleteByIdentifier and comes back after
		// recoverBackup.
		assertTrue(mService.backupByIdentifier("set", "1"));
		mService.deleteByIdentifier("set", "1");
		assertEquals(1, mService.getGestureSet("set").size());
		mService.recoverBackup("set");
		assertEquals(2, mService.getGestureSet("set").size());
	}
}
