/*
 * Lets the user set a position offset for each of sixteen joints, keeps each offset in memory and
 * on screen, and sends the whole set to the robot's controller. After the first layout, one button
 * and one offset label are placed over the robot image for each joint. The stored offsets are then
 * read from device 200, and every joint is driven to its default position plus its offset. A tap
 * turns a joint's torque off through mHandler so the joint can be moved by hand, and confirming
 * reads its position back as the new offset; a long press sets the offset with a seek bar instead.
 * Taps and long presses only show a prompt until an offset read has succeeded and set isInited.
 */
package com.prinotra.darwinmini;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.sdk.connection.Dynamixel;
import com.prinotra.sdk.connection.param.BulkWriteParam;
import com.prinotra.sdk.connection.param.SyncWriteParam;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Acts as the click and long-click listener for every joint button; each button's tag holds the
 * joint's index in mActuators, not its id.
 */
public class MotionOffsetActivity extends Activity implements OnClickListener, OnLongClickListener {
	ImageView mImageView;
	BroadcastReceiver mBluetoothReceiver;
	/**
	 * The most recently shown offset-image dialog, checked so that a second tap cannot open
	 * another one while it is still visible.
	 */
	AlertDialog mOffsetImageDialog;
	Dynamixel mDxl;
	RelativeLayout mRootLayout;
	OnClickListener mOnClickListener;
	OnLongClickListener mOnLongClickListener;
	/**
	 * Built in the global-layout callback, so it is null until the first layout; everything that
	 * indexes it, including writeGoalPosition and writeGoalSpeed, relies on that having run. Array
	 * order is not id order: index 0 holds id 2.
	 */
	ActuatorData[] mActuators;
	/**
	 * Message.what codes understood by mHandler; arg1 carries the joint's index in mActuators.
	 */
	final int MENU_TORQUE_OFF = 0;
	final int MENU_TORQUE_ON = 1;
	/**
	 * Value sent to every joint through writeGoalSpeed, at register address 32, before joints are
	 * driven to their offset positions.
	 */
	final int GOAL_SPEED_TO_INIT = 100;
	/**
	 * Offset labels are tagged with index + 100, so with 16 joints the button tags run 0 to 15 and
	 * the label tags run 100 to 115, and the two never clash.
	 */
	private final int PREFIX_OFFSET_TAG = 100;
	/**
	 * First address of a 32-byte block on device 200 that holds two bytes for each joint id from 1
	 * to 16.
	 */
	private final int ADDRESS_OFFSET = 102;
	/**
	 * Set only after a successful offset read, at startup or from the init-position action; until
	 * then, joint taps only show a prompt.
	 */
	boolean isInited = false;
	
	/**
	 * Runs the two joint steps on the thread that created the activity, so bus calls and dialog
	 * work stay in order with the UI. A tap posts MENU_TORQUE_OFF; the dialog's OK posts
	 * MENU_TORQUE_ON for the same index.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Error checking is switched on only for this message's bus calls and off again before
			// the normal return, so bus calls made elsewhere run with it off.
			mDxl.errorCheck(true);
			try {
				if (msg.what == MENU_TORQUE_OFF) {
					// The joint's local torqueEnable copy is set to 0 only when this write returns
					// 0; any other code goes to errorMessage and no dialog opens.
					int errorCheck = mDxl.writeByte(mActuators[msg.arg1].id, 24, 0);
					if (errorCheck == 0) {
						// Copied into a final local so the dialog callbacks below still know which
						// joint they act on after msg has been recycled.
						final int indexActuator = msg.arg1;
						mActuators[msg.arg1].torqueEnable = 0;
						
						// The hint is shown on at most the first three torque-off taps across
						// launches; the count lives in the default shared preferences, and commit
						// writes it synchronously.
						int count = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("torque_off_message_count", 0);
						if (count < 3) {
							Toast.makeText(getApplicationContext(), getString(R.string.torque_off_message), Toast.LENGTH_LONG).show();
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("torque_off_message_count", count + 1 ).commit();
						}
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						params.gravity = Gravity.CENTER;
						
						Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// Picks a sample size from the display size and then lowers it by one when
						// it is above 1, so the image decodes somewhat larger. For example, 3
						// becomes 2 and 1 stays 1.
						options.inSampleSize = calculateInSampleSize(options, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
						if (options.inSampleSize > 1) options.inSampleSize--;
						options.inJustDecodeBounds = false;
						final ImageView view = new ImageView(getApplicationContext());
						// Mirrored joints share one picture, for example ids 3 and 5, and ids 9,
						// 11 and 13.
						switch (mActuators[msg.arg1].id) {
						case 1:
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_1, options);
							view.setImageBitmap(bitmap);
							break;
						case 2:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_2, options);
							view.setImageBitmap(bitmap);
							break;
						case 3:
						case 5:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_3_5, options);
							view.setImageBitmap(bitmap);
							break;
						case 4:
						case 6:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_4_6, options);
							view.setImageBitmap(bitmap);
							break;
						case 7:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_7, options);
							view.setImageBitmap(bitmap);
							break;
						case 8:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_8, options);
							view.setImageBitmap(bitmap);
							break;
						case 9:
						case 11:
						case 13:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_9_11_13, options);
							view.setImageBitmap(bitmap);
							break;
						case 10:
						case 12:
						case 14:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_10_12_14, options);
							view.setImageBitmap(bitmap);
							break;
						case 15:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_15, options);
							view.setImageBitmap(bitmap);
							break;
						case 16:
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_offset_16, options);
							view.setImageBitmap(bitmap);
							break;
						}
						view.setScaleType(ScaleType.FIT_CENTER);
						view.setAdjustViewBounds(true);
						view.setLayoutParams(params);

						final AlertDialog.Builder builder = new AlertDialog.Builder(MotionOffsetActivity.this);
						builder.setView(view);
						builder.setTitle("ID " + mActuators[msg.arg1].id);
						// OK does not change the offset here; it hands off to MENU_TORQUE_ON,
						// which reads where the joint was moved and turns torque back on.
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Message msgTorqueOn = new Message();
								msgTorqueOn.what = MENU_TORQUE_ON;
								msgTorqueOn.arg1 = indexActuator;
								mHandler.sendMessage(msgTorqueOn);
							}
						});
						// Cancel sends the joint back to its stored default-plus-offset position
						// and marks it torque-on locally, leaving the offset unchanged.
						builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								try {
									mDxl.writeWord(mActuators[indexActuator].id, 30, mActuators[indexActuator].defaultPosition + mActuators[indexActuator].offSet);
									mActuators[indexActuator].torqueEnable = 1;
								} catch (IOException e) {
								}
							}
						});
						// Back or an outside tap behaves like Cancel.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								try {
									mDxl.writeWord(mActuators[indexActuator].id, 30, mActuators[indexActuator].defaultPosition + mActuators[indexActuator].offSet);
									mActuators[indexActuator].torqueEnable = 1;
								} catch (IOException e) {
								}
							}
						});
						// Only one offset-image dialog can be open at a time; once a dialog is
						// dismissed by any route, its listener recycles that dialog's bitmap.
						if (mOffsetImageDialog == null) {
							mOffsetImageDialog = builder.show();
							mOffsetImageDialog.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									((BitmapDrawable)view.getDrawable()).getBitmap().recycle();
								}
							});
						} else {
							// If an earlier dialog is still showing, no new one opens, and the
							// bitmap just decoded is recycled at once because nothing will display
							// it.
							if (!mOffsetImageDialog.isShowing()) {
								mOffsetImageDialog = builder.show();
								mOffsetImageDialog.setOnDismissListener(new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface arg0) {
										((BitmapDrawable)view.getDrawable()).getBitmap().recycle();
									}
								});
							} else {
								((BitmapDrawable)view.getDrawable()).getBitmap().recycle();
							}
						}
					} else {
						errorMessage(errorCheck);
					}
				} else if (msg.what == MENU_TORQUE_ON) {
					int offsetValue = 0;
					// A defaultPosition below zero skips the read, so the offset shown and stored
					// becomes 0; every joint built in onCreate uses 512.
					if (mActuators[msg.arg1].defaultPosition >= 0) {
						int presentPosition = mDxl.readWord(mActuators[msg.arg1].id, 37);
						// A negative read counts as a failure. The message is copied, because the
						// handler recycles the original after dispatch, then re-posted, with arg2
						// counting the reads. After three failed reads, as the offsets are read,
						// the offset stays as it was and torque comes back.
						if (presentPosition < 0) {
							if (msg.arg2 < 2) {
								Message msgRetry = Message.obtain(msg);
								msgRetry.arg2++;
								mHandler.sendMessage(msgRetry);
								return false;
							}
							Toast.makeText(getApplicationContext(), getString(R.string.error_read_present_position), Toast.LENGTH_SHORT).show();
							presentPosition = mActuators[msg.arg1].defaultPosition + mActuators[msg.arg1].offSet;
						}
						// The new offset is the distance from the default position. For example, a
						// read of 530 against a default of 512 stores 18, and a read of 500 stores
						// -12.
						offsetValue = presentPosition - mActuators[msg.arg1].defaultPosition;
						mActuators[msg.arg1].offSet = offsetValue;
					}
					// Looks the label up by index + 100, which matches the tag given to that
					// joint's label when the buttons were built.
					TextView offsetview = (TextView)mRootLayout.findViewWithTag(msg.arg1 + PREFIX_OFFSET_TAG);
					offsetview.setText(Integer.toString(offsetValue));
					// Torque is turned back on only after the offset and label are updated, so a
					// read error skips this write and leaves torque off.
					mDxl.writeByte(mActuators[msg.arg1].id, 24, 1);
					mActuators[msg.arg1].torqueEnable = 1;
				}
			} catch (IOException | NumberFormatException e) {
				// Any bus exception in either branch ends with this toast, and the joint's local
				// state keeps whatever was set before the failure.
				Toast.makeText(getApplicationContext(), getString(R.string.error_communication), Toast.LENGTH_SHORT).show();
			}
			mDxl.errorCheck(false);
			return true;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar supplies three custom text actions: reset offsets, read offsets and move,
		// and download.
		CustomTitleBar titleBar = new CustomTitleBar(this, R.layout.actuator_test);
		titleBar.setTitle(R.string.setting_motion_offset);
		
		TextView initOffset = titleBar.getTextView(R.id.custom1);
		initOffset.setVisibility(View.VISIBLE);
		initOffset.setText(R.string.init_offset);
		initOffset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// i tracks each joint's array index so its label tag can be found, since the
				// for-each loop gives no index.
				int i = 0;
				for (ActuatorData actuator : mActuators) {
					// Only the in-memory offsets and labels are zeroed here; the robot is changed
					// only by the goal-position write below and by a later download.
					actuator.offSet = 0;
					TextView offsetView = (TextView) mRootLayout.findViewWithTag(i + PREFIX_OFFSET_TAG);
					offsetView.setText(Integer.toString(actuator.offSet));
					i++;
				}
				try {
					// With every offset at 0, this drives each joint to its default of 512.
					writeGoalPosition();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Toast.makeText(getApplicationContext(), getString(R.string.download_motion_offset_to_apply), Toast.LENGTH_SHORT).show();
			}
		});

		TextView initPos = titleBar.getTextView(R.id.custom2);
		initPos.setVisibility(View.VISIBLE);
		initPos.setText(R.string.init_pos);
		initPos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Re-attaches the application's shared connection if the Dynamixel object has
					// none.
					if (mDxl.mConnection == null) {
						mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
					}
					// A null result means the read failed; offsets, labels and isInited are then
					// left as they were.
					int[] bytes = mDxl.read(200, ADDRESS_OFFSET, 32);
					if (bytes == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.error_read_offset), Toast.LENGTH_SHORT).show();
						return;
					}
					for (ActuatorData actuator : mActuators) {
						// Each id owns two bytes, low byte first, starting at (id - 1) * 2, so id
						// 16 uses bytes 30 and 31, the end of the 32-byte block.
						int index = (actuator.id - 1) * 2;
						// Shift binds tighter than OR, so this reads as low | (high << 8). Values
						// above 1024 encode negatives. For example, low 6 and high 4 give 1030,
						// which becomes -6, while 1024 itself stays 1024.
						actuator.offSet = (bytes[index] | bytes[index+1] << 8);
						if (actuator.offSet > 1024) actuator.offSet = (actuator.offSet - 1024) * -1;
					}
					// Speed is set before the position write, so the joints travel to their offset
					// positions at that speed.
					writeGoalSpeed(GOAL_SPEED_TO_INIT);
					int i = 0;
					for (ActuatorData actuator : mActuators) {
						actuator.torqueEnable = 1;
						TextView offsetView = (TextView) mRootLayout.findViewWithTag(i + PREFIX_OFFSET_TAG);
						offsetView.setText(Integer.toString(actuator.offSet));
						i++;
					}
					writeGoalPosition();
					// Reached only when every bus call above succeeded, which unlocks taps and
					// long presses.
					isInited = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
		TextView download = titleBar.getTextView(R.id.custom3);
		download.setVisibility(View.VISIBLE);
		download.setText(R.string.download);
		download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Asks for confirmation first; Cancel and Back close the dialog without doing
				// anything.
				AlertDialog.Builder builder = new AlertDialog.Builder(MotionOffsetActivity.this).setTitle(R.string.download_confirm_message);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int none) {
						// The download waits up to about 20 s for the robot, so it runs on its own
						// thread while a dialog that cannot be cancelled holds the screen.
						final AlertDialog progress = ProgressDialog.show(MotionOffsetActivity.this, getString(R.string.download), null, true, false);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Download steps: enter the bootloader and wait up to 15 x 100 ms for
									// "-". Then send the load command and wait up to 8 s for "Ready..".
									// Then send the stream plus a checksum and wait up to 8 s for
									// "Success..". After a 1 s pause, "AT&GM" is sent. Every wait runs
									// on this thread.
									boolean enteringBootloaderIsSucceed = false;
									boolean ready = false;
									boolean downloadSuccess = false;
									int errorCheck;
									// Error checking wraps only the first write, so its return
									// code can show whether the robot accepted it.
									mDxl.errorCheck(true);
									mDxl.clearInputStream();
									errorCheck = mDxl.writeByte(200, 0x15, 0x04); //bootloder 진입.
									mDxl.errorCheck(false);
									if (errorCheck == 0) {
										// Each loop below polls every 100 ms and stops early on
										// its marker; an interrupt ends the wait and leaves that
										// step marked as failed.
										for (int i = 0; i < 15; i++) {	//100ms * 15회 부트로더 진입 대기
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
												break;
											}
											int[] temp = mDxl.readInputStream();
											if (temp != null) {
												// The int values from the stream are narrowed to
												// bytes and decoded with the platform's default
												// charset, which is enough to search them for ASCII
												// markers.
												byte[] temp2 = new byte[temp.length];
												for (int j = 0; j < temp.length; j++) {
													temp2[j] = (byte)temp[j];
												}
												String receivedMsg = new String(temp2);
												// Only the chunk read in this 100 ms poll is
												// searched, so no text carries over between polls.
												if (receivedMsg.indexOf("-") >= 0) {
													enteringBootloaderIsSucceed = true;
													break;
												}
											}
										}
									}
									if (enteringBootloaderIsSucceed) {
										// Input left over from the bootloader step is cleared so
										// that its text cannot satisfy the next wait.
										mDxl.clearInputStream();
										String command = "ld 800f800 200";
										mDxl.write(command.getBytes());
										for (int i = 0; i < 80; i++) {	//100ms * 80회 ready... 대기
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
												break;
											}
											int[] temp = mDxl.readInputStream();
											if (temp != null) {
												byte[] temp2 = new byte[temp.length];
												for (int j = 0; j < temp.length; j++) {
													temp2[j] = (byte)temp[j];
												}
												String receivedMsg = new String(temp2);
												if (receivedMsg.indexOf("Ready..") >= 0) {
													ready = true;
													break;
												}
											}
										}
									}
									if (ready) {
										mDxl.clearInputStream();
										// The array is indexed by joint id, not by array index, so
										// slot 0 and any slot without a joint stay 0; every id
										// must be below Offset.MAX_JOINT_NUM.
										int[] offset26 = new int[Offset.MAX_JOINT_NUM];
										for (ActuatorData actuator : mActuators)
											offset26[actuator.id] = actuator.offSet;
										byte[] paramsTemp = Offset.makeOffsetStram(offset26);
										long byteSum = 0;
										// The low 8 bits of the sum are the same whether the bytes
										// count as signed or unsigned. For example, 0x10 and 0xF0
										// sum to 0 as signed bytes (16 - 16) and to 256 as
										// unsigned, and both give a checksum byte of 0.
										for (int i = 0; i < paramsTemp.length; i++) byteSum += paramsTemp[i];
										byte[] params = new byte[paramsTemp.length + 1];
										System.arraycopy(paramsTemp, 0, params, 0, paramsTemp.length);
										params[params.length - 1] = (byte) (byteSum & 0x00000000000000FF);
										mDxl.write(params);
										for (int i = 0; i < 80; i++) {	//100ms * 80회 + 1초 Success... 대기
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
												break;
											}
											int[] temp = mDxl.readInputStream();
											if (temp != null) {
												byte[] temp2 = new byte[temp.length];
												for (int j = 0; j < temp.length; j++) {
													temp2[j] = (byte)temp[j];
												}
												String receivedMsg = new String(temp2);
												if (receivedMsg.indexOf("Success..") >= 0) {
													downloadSuccess = true;
													break;
												}
											}
										}
										// A 1 s pause and "AT&GM" follow whether or not the
										// success text arrived.
										try {
											Thread.sleep(1000);
											mDxl.write("AT&GM".getBytes());
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										// Toasts must be shown on the UI thread, so results go
										// through toastOnUiThread.
										if(downloadSuccess)
											toastOnUiThread(R.string.download_motion_offset_ok);
										else {	//다운로드 실패
											toastOnUiThread(R.string.download_motion_offset_error);
											try {
												Thread.sleep(1000);
												mDxl.write("AT&GM".getBytes());
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									} else {
										// Reached when the bootloader or "Ready.." wait timed out,
										// or the first write returned a non-zero code; no stream
										// is sent then.
										toastOnUiThread(R.string.download_motion_offset_error);
										try {
											Thread.sleep(1000);
											mDxl.write("AT&GM".getBytes());
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								} catch (UnsupportedEncodingException e) {
									toastOnUiThread(R.string.download_motion_offset_error);
									e.printStackTrace();
								} catch (IOException e) {
									toastOnUiThread(R.string.download_motion_offset_error);
									e.printStackTrace();
								}
								// Runs after both the success and error paths handled above;
								// Dialog.dismiss may be called from this background thread.
								try { progress.dismiss(); } catch (Exception e) { e.printStackTrace(); }
							}
						}).start();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int none) {
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
					}
				});
				builder.show();
			}
		});
		
		// Both listener fields point at the activity itself, whose onClick and onLongClick serve
		// every joint button.
		mOnClickListener = this;
		mOnLongClickListener = this;
		mRootLayout = (RelativeLayout) findViewById(R.id.root);
		mImageView = (ImageView) findViewById(R.id.imgView);
		// Decoded at full size; onDestroy recycles this bitmap.
		mImageView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.img_darwin_back)));
		try {
			// Positions are derived from the image's on-screen rectangle, which exists only after
			// layout, so the joint buttons are built in a global-layout callback.
			ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = mImageView.getViewTreeObserver();
					// The listener removes itself on its first call, so later layouts do not add a
					// second set of buttons.
					obs.removeGlobalOnLayoutListener(this);
					Rect r = new Rect();
					mRootLayout.getGlobalVisibleRect(r);
					// The root's top is subtracted so that y is measured from the root layout,
					// which the buttons' top margins are relative to.
					int rootTop = r.top;
					mImageView.getGlobalVisibleRect(r);
					
					// Each centre is a fixed fraction of the image's width and height; left and
					// right partners use mirrored fractions, for example 0.29 and 0.71 for ids 2
					// and 1. The order here sets each joint's index, and so its button and label
					// tags.
					mActuators = new ActuatorData[] {
						new ActuatorData(2, 512, r.left + (int)(r.width() * 0.29f), r.top - rootTop + (int)(r.height() * 0.26f)),
						new ActuatorData(4, 512, r.left + (int)(r.width() * 0.18f), r.top - rootTop + (int)(r.height() * 0.34f)),
						new ActuatorData(6, 512, r.left + (int)(r.width() * 0.07f), r.top - rootTop + (int)(r.height() * 0.43f)),
						new ActuatorData(1, 512, r.left + (int)(r.width() * 0.71f), r.top - rootTop + (int)(r.height() * 0.26f)),
						new ActuatorData(3, 512, r.left + (int)(r.width() * 0.82f), r.top - rootTop + (int)(r.height() * 0.34f)),
						new ActuatorData(5, 512, r.left + (int)(r.width() * 0.93f), r.top - rootTop + (int)(r.height() * 0.43f)),
						new ActuatorData(8, 512, r.left + (int)(r.width() * 0.40f), r.top - rootTop + (int)(r.height() * 0.52f)),
						new ActuatorData(10, 512, r.left + (int)(r.width() * 0.25f), r.top - rootTop + (int)(r.height() * 0.58f)),
						new ActuatorData(12, 512, r.left + (int)(r.width() * 0.40f), r.top - rootTop + (int)(r.height() * 0.66f)),
						new ActuatorData(14, 512, r.left + (int)(r.width() * 0.24f), r.top - rootTop + (int)(r.height() * 0.74f)),
						new ActuatorData(16, 512, r.left + (int)(r.width() * 0.37f), r.top - rootTop + (int)(r.height() * 0.81f)),
						new ActuatorData(7, 512, r.left + (int)(r.width() * 0.60f), r.top - rootTop + (int)(r.height() * 0.52f)),
						new ActuatorData(9, 512, r.left + (int)(r.width() * 0.74f), r.top - rootTop + (int)(r.height() * 0.58f)),
						new ActuatorData(11, 512, r.left + (int)(r.width() * 0.59f), r.top - rootTop + (int)(r.height() * 0.66f)),
						new ActuatorData(13, 512, r.left + (int)(r.width() * 0.75f), r.top - rootTop + (int)(r.height() * 0.74f)),
						new ActuatorData(15, 512, r.left + (int)(r.width() * 0.63f), r.top - rootTop + (int)(r.height() * 0.81f)),
					};
					
					
					int i;
					for (i = 0; i < mActuators.length; i++) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						// Each button is a square one ninth of the image width and is centred on
						// its (x, y) by subtracting half its size. For example, a 900 px wide
						// image gives 100 px buttons, text size 14 and label text size 11.
						params.width = r.width() / 9;
						params.height = params.width;
						params.leftMargin = mActuators[i].x - params.width / 2;
						params.topMargin = mActuators[i].y - params.width / 2;
						Button btn = new Button(getApplicationContext());
						btn.setTag(i);
						btn.setTextSize(params.width / 7);
						btn.setTypeface(null, Typeface.BOLD);
						btn.setTextColor(Color.BLACK);
						btn.setText(Integer.toString(mActuators[i].id));
						btn.setLayoutParams(params);
						btn.setBackgroundResource(R.drawable.ic_actuator_id);
						btn.setOnClickListener(mOnClickListener);
						btn.setOnLongClickListener(mOnLongClickListener);
						mRootLayout.addView(btn);
						
						// The label copies the button's size and margins, takes half its height,
						// and starts 2 px above the button's bottom edge so the two overlap
						// slightly.
						RelativeLayout.LayoutParams paramsOffset = new RelativeLayout.LayoutParams((MarginLayoutParams)params);
						paramsOffset.height /= 2;
						paramsOffset.topMargin = params.topMargin + params.height - 2;
						TextView tv = new TextView(getApplicationContext());
						tv.setTag(i + PREFIX_OFFSET_TAG);
						tv.setTextSize(params.width / 9);
						tv.setTypeface(null,Typeface.BOLD);
						tv.setTextColor(Color.BLACK);
						tv.setBackgroundResource(R.drawable.img_offset_bg);
						tv.setText(Integer.toString(0));
						tv.setGravity(Gravity.CENTER);
						tv.setLayoutParams(paramsOffset);
						mRootLayout.addView(tv);
					}
					TextView textView = new TextView(getApplicationContext());
					textView.setText(getString(R.string.setting_motion_offset_description));
					textView.setPadding(10, 10, 0, 0);
					mRootLayout.addView(textView);
					
					try {
						if (mDxl.mConnection == null) {
							mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
						}
						// Tries the offset read up to three times. A failure shows a toast each
						// time; if all three fail, offsets stay 0 and isInited stays false.
						for (i = 0; i < 3; i++) {
							int[] bytes = mDxl.read(200, ADDRESS_OFFSET, 32);
							if (bytes == null) {
								Toast.makeText(getApplicationContext(), getString(R.string.error_read_offset), Toast.LENGTH_SHORT).show();
								// If the init-position action already succeeded, its offsets are
								// kept and no further reads are tried.
								if (isInited) break;
								continue;
							}
							for (ActuatorData actuator : mActuators) {
								int index = (actuator.id - 1) * 2;
								actuator.offSet = (bytes[index] | bytes[index+1] << 8);
								if (actuator.offSet > 1024) actuator.offSet = (actuator.offSet - 1024) * -1;
							}
							isInited = true;
							break;
						}
						mDxl.errorCheck(true);
						// The speed write is sent twice, both times with error checking on.
						for (i = 0; i < 2; i++) writeGoalSpeed(GOAL_SPEED_TO_INIT);
						mDxl.errorCheck(false);
						i = 0;
						// Every joint is marked torque-on and its label refreshed before the
						// joints are driven to default plus offset.
						for (ActuatorData actuator : mActuators) {
							actuator.torqueEnable = 1;
							TextView offsetView = (TextView) mRootLayout.findViewWithTag(i + PREFIX_OFFSET_TAG);
							offsetView.setText(Integer.toString(actuator.offSet));
							i++;
						}
						writeGoalPosition();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Created after the layout listener is registered but before it runs, since the first
		// global layout comes only after onCreate returns.
		mDxl = new Dynamixel();
		mDxl.setConnection(((ApplicationROBOTIS)getApplicationContext()).mConnection);
		IntentFilter bluetootnFilter = new IntentFilter();  
		bluetootnFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);  
		// When a Bluetooth link drops while the application still holds a connection, the receiver
		// shows a toast, calls onTerminate and closes this screen.
		mBluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
					if (((ApplicationROBOTIS)getApplicationContext()).mConnection == null) return;
					Toast.makeText(getApplicationContext(), R.string.disconnected, Toast.LENGTH_LONG).show();
					((ApplicationROBOTIS)getApplicationContext()).onTerminate();
					finish();
				}
			}
		};
		registerReceiver(mBluetoothReceiver, bluetootnFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Any failure while recycling the background bitmap is ignored so that teardown continues.
		try {
			((BitmapDrawable)mImageView.getDrawable()).getBitmap().recycle();
		} catch (Exception e) {
		}
		// The receiver is unregistered only if it was created, which pairs with the registration
		// at the end of onCreate.
		if(mBluetoothReceiver != null)
			unregisterReceiver(mBluetoothReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Tapping before a successful offset read only shows a prompt.
		if (!isInited) {
			Toast.makeText(getApplicationContext(), R.string.please_init_pos, Toast.LENGTH_SHORT).show();
		} else {
			if (mDxl.mConnection == null) {
				mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
			}
			final Message msg = new Message();
			msg.what = MENU_TORQUE_OFF;
			// The tag is the joint's index in mActuators, the same value used for
			// mActuators[msg.arg1] and its label in mHandler.
			msg.arg1 = (Integer) v.getTag();
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Long press follows the same isInited gate as a tap.
		if (!isInited) {
			Toast.makeText(getApplicationContext(), R.string.please_init_pos, Toast.LENGTH_SHORT).show();
		} else {
			final int position = (Integer) v.getTag();
			// Only the local copy is set to torque-on; no torque write is made here.
			mActuators[position].torqueEnable = 1;
			TextView offsetView = (TextView) mRootLayout.findViewWithTag(position + PREFIX_OFFSET_TAG);
			offsetView.setText(Integer.toString(mActuators[position].offSet));
			View view = getLayoutInflater().inflate(R.layout.dialog_motion_offset, null);
			final TextView tvPlus = (TextView) view.findViewById(R.id.textViewPlus);
			final TextView tvMinus = (TextView) view.findViewById(R.id.textViewMinus);
			final TextView tvOffset = (TextView) view.findViewById(R.id.textViewOffset);
			final SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekBar1);
			tvPlus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					seekbar.setProgress(seekbar.getProgress() + 1);
				}
			});
			tvMinus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					seekbar.setProgress(seekbar.getProgress() - 1);
				}
			});
			seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress));
			seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				@Override
				public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
					try {
						int offset = 0;
						// Maps the bar to an offset with two progress values for zero: 512 and 513
						// both give 0, 514 gives 1, and 511 gives -1.
						if (arg0.getProgress() >= 513)
							offset = arg0.getProgress() - 513;
						else
							offset = arg0.getProgress() - 512;
						// Keeps the goal within 0 to 1024. With a default of 512, an offset of
						// -600 becomes -512 (goal 0), and +600 becomes 512 (goal 1024).
						int goalPosition = mActuators[position].defaultPosition + offset;
						if (goalPosition < 0) {
							offset -= goalPosition;
						} else if (goalPosition > 1024) {
							offset = 1024 - mActuators[position].defaultPosition;
						}
						tvOffset.setText(Integer.toString(offset));
						// Each change moves the joint at once, so the user sees the offset on the
						// robot while dragging.
						mDxl.writeWord(mActuators[position].id, 30, mActuators[position].defaultPosition + offset);
					} catch (IOException e) {}
				}
			});
			// Inverse of the mapping above. For example, an offset of 3 sets progress 516, and an
			// offset of -5 sets 507.
			if (mActuators[position].offSet >= 0)
				seekbar.setProgress(mActuators[position].offSet + 513);
			else
				seekbar.setProgress(mActuators[position].offSet + 512);

			final AlertDialog.Builder builder = new AlertDialog.Builder(MotionOffsetActivity.this);
			builder.setView(view);
			builder.setTitle("ID " + mActuators[position].id);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The confirmed offset is read back from the dialog's label, which
					// onProgressChanged keeps up to date.
					mActuators[position].offSet = Integer.parseInt(tvOffset.getText().toString());
					TextView offsetView = (TextView) mRootLayout.findViewWithTag(position + PREFIX_OFFSET_TAG);
					offsetView.setText(tvOffset.getText());
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						// Cancel and Back return the joint to its stored offset, dropping whatever
						// the bar was moved to.
						mDxl.writeWord(mActuators[position].id, 30, mActuators[position].defaultPosition + mActuators[position].offSet);
					} catch (IOException e) {}
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						mDxl.writeWord(mActuators[position].id, 30, mActuators[position].defaultPosition + mActuators[position].offSet);
					} catch (IOException e) {}
				}
			});
			builder.show();
		}
		// Returns true so that a long press does not also trigger the tap handler.
		return true;
	}
	
	/**
	 * In-memory record for one joint: its bus id, a local copy of its torque state, its signed
	 * offset, its default position, and its button centre in root-layout pixels.
	 */
	class ActuatorData {
		/**
		 * defaultPosition starts at -1, which mHandler treats as having no default; every joint
		 * built in onCreate passes 512.
		 */
		int id, torqueEnable = 1, offSet = 0, defaultPosition = -1, x, y;
		public ActuatorData(int id, int defPos, int x, int y) {
			this.id = id;
			this.defaultPosition = defPos;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Shows a short toast from the download's thread.
	 */
	private void toastOnUiThread(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(resId), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Turns a Dynamixel status code into a toast; any code not listed falls back to the general
	 * communication error.
	 */
	private void errorMessage(int errorCheck) {
		switch (errorCheck) {
		case Dynamixel.ERROR_RESULT_FAIL:
			Toast.makeText(getApplicationContext(), getString(R.string.error_result_fail), Toast.LENGTH_SHORT).show();
			break;
		case Dynamixel.ERROR_INSTRUCTION_ERROR:
			Toast.makeText(getApplicationContext(), getString(R.string.error_instruction_error), Toast.LENGTH_SHORT).show();
			break;
		case Dynamixel.ERROR_CRC_ERROR: 
			Toast.makeText(getApplicationContext(), getString(R.string.error_crc_error), Toast.LENGTH_SHORT).show();
			break;
		case Dynamixel.ERROR_DATA_RANGE_ERROR:
			Toast.makeText(getApplicationContext(), getString(R.string.error_data_range_error), Toast.LENGTH_SHORT).show();
			break;
		case Dynamixel.ERROR_DATA_LENGTH_ERROR:
			Toast.makeText(getApplicationContext(), getString(R.string.error_data_lenth_error), Toast.LENGTH_SHORT).show();
			break;
		case Dynamixel.ERROR_DATA_LIMIT_ERROR:
			Toast.makeText(getApplicationContext(), getString(R.string.error_data_limit_error), Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(getApplicationContext(), getString(R.string.error_communication), Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * Sends one bulk write that sets register 30 on each of the 16 joints to default plus offset,
	 * split by getLowByte and getHighByte. It requires mActuators to hold at least 16 entries, so
	 * it can only run after the layout callback.
	 */
	private void writeGoalPosition() throws IOException {
		BulkWriteParam[] params = new BulkWriteParam[] {
				new BulkWriteParam(mActuators[0].id, 30,
						Dynamixel.getLowByte(mActuators[0].defaultPosition + mActuators[0].offSet),
						Dynamixel.getHighByte(mActuators[0].defaultPosition + mActuators[0].offSet)),
				new BulkWriteParam(mActuators[1].id, 30,
						Dynamixel.getLowByte(mActuators[1].defaultPosition + mActuators[1].offSet),
						Dynamixel.getHighByte(mActuators[1].defaultPosition + mActuators[1].offSet)),
				new BulkWriteParam(mActuators[2].id, 30,
						Dynamixel.getLowByte(mActuators[2].defaultPosition + mActuators[2].offSet),
						Dynamixel.getHighByte(mActuators[2].defaultPosition + mActuators[2].offSet)),
				new BulkWriteParam(mActuators[3].id, 30,
						Dynamixel.getLowByte(mActuators[3].defaultPosition + mActuators[3].offSet),
						Dynamixel.getHighByte(mActuators[3].defaultPosition + mActuators[3].offSet)),
				new BulkWriteParam(mActuators[4].id, 30,
						Dynamixel.getLowByte(mActuators[4].defaultPosition + mActuators[4].offSet),
						Dynamixel.getHighByte(mActuators[4].defaultPosition + mActuators[4].offSet)),
				new BulkWriteParam(mActuators[5].id, 30,
						Dynamixel.getLowByte(mActuators[5].defaultPosition + mActuators[5].offSet),
						Dynamixel.getHighByte(mActuators[5].defaultPosition + mActuators[5].offSet)),
				new BulkWriteParam(mActuators[6].id, 30,
						Dynamixel.getLowByte(mActuators[6].defaultPosition + mActuators[6].offSet),
						Dynamixel.getHighByte(mActuators[6].defaultPosition + mActuators[6].offSet)),
				new BulkWriteParam(mActuators[7].id, 30,
						Dynamixel.getLowByte(mActuators[7].defaultPosition + mActuators[7].offSet),
						Dynamixel.getHighByte(mActuators[7].defaultPosition + mActuators[7].offSet)),
				new BulkWriteParam(mActuators[8].id, 30,
						Dynamixel.getLowByte(mActuators[8].defaultPosition + mActuators[8].offSet),
						Dynamixel.getHighByte(mActuators[8].defaultPosition + mActuators[8].offSet)),
				new BulkWriteParam(mActuators[9].id, 30,
						Dynamixel.getLowByte(mActuators[9].defaultPosition + mActuators[9].offSet),
						Dynamixel.getHighByte(mActuators[9].defaultPosition + mActuators[9].offSet)),
				new BulkWriteParam(mActuators[10].id, 30,
						Dynamixel.getLowByte(mActuators[10].defaultPosition + mActuators[10].offSet),
						Dynamixel.getHighByte(mActuators[10].defaultPosition + mActuators[10].offSet)),
				new BulkWriteParam(mActuators[11].id, 30,
						Dynamixel.getLowByte(mActuators[11].defaultPosition + mActuators[11].offSet),
						Dynamixel.getHighByte(mActuators[11].defaultPosition + mActuators[11].offSet)),
				new BulkWriteParam(mActuators[12].id, 30,
						Dynamixel.getLowByte(mActuators[12].defaultPosition + mActuators[12].offSet),
						Dynamixel.getHighByte(mActuators[12].defaultPosition + mActuators[12].offSet)),
				new BulkWriteParam(mActuators[13].id, 30,
						Dynamixel.getLowByte(mActuators[13].defaultPosition + mActuators[13].offSet),
						Dynamixel.getHighByte(mActuators[13].defaultPosition + mActuators[13].offSet)),
				new BulkWriteParam(mActuators[14].id, 30,
						Dynamixel.getLowByte(mActuators[14].defaultPosition + mActuators[14].offSet),
						Dynamixel.getHighByte(mActuators[14].defaultPosition + mActuators[14].offSet)),
				new BulkWriteParam(mActuators[15].id, 30,
						Dynamixel.getLowByte(mActuators[15].defaultPosition + mActuators[15].offSet),
						Dynamixel.getHighByte(mActuators[15].defaultPosition + mActuators[15].offSet))};
		mDxl.bulkWrite(params);
	}
	
	/**
	 * Gives all 16 joints the same speed in one sync write at address 32, re-attaching the shared
	 * connection first if none is set.
	 */
	private void writeGoalSpeed(int speed) throws IOException {
		SyncWriteParam[] params = new SyncWriteParam[] {
				new SyncWriteParam(mActuators[0].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[1].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[2].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[3].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[4].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[5].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[6].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[7].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[8].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[9].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[10].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[11].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[12].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[13].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[14].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed)),
				new SyncWriteParam(mActuators[15].id, Dynamixel.getLowByte(speed), Dynamixel.getHighByte(speed))};
		if (mDxl.mConnection == null) {
			mDxl.setConnection(((ApplicationROBOTIS)getApplication()).mConnection);
		}
		mDxl.syncWrite(32, params);
	}
	
	/**
	 * Returns the smaller of the rounded height and width ratios, or 1 when neither dimension
	 * exceeds the request. For example, 4000x3000 against 1000x1000 gives ratios 3 and 4, so 3 is
	 * returned. Only outWidth and outHeight are read from the options.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
}
