/*
 * Sends each Dynamixel write either to a server through ClientThread (client run mode) or out
 * through the superclass, and gives feedback when the motion-play address is written. writeByte,
 * writeWord and writeDWord share the same route: they forward or write the value, then call
 * vibrate and playSound if the address matches. The vibrator and player are optional, come from
 * setAdditionalFunction, and are ended by stopSound or releaseAdditionalFunction.
 */
package com.prinotra.darwinmini;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.prinotra.sdk.connection.Dynamixel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class CustomDynamixel extends Dynamixel {

	/**
	 * Writing this address through any of the three write methods also vibrates the device and
	 * plays the sound file matching the written value.
	 */
	public static final int ADDRESS_MOTION_PLAY = 66;

	public static final int PAGE_MOTION_STOP = 0;
	public static final int PAGE_MOTION_INIT_POS = 1;
	public static final int PAGE_MOTION_STAND_UP = 2;
	
	public static final int REPEAT_DELAY = 200;
	   Context mContext;
	    /**
	     * Compared with HomeActivity.RUN_MODE_CLIENT on every write to choose between forwarding
	     * and a direct write.
	     */
	    int mRunMode;

	    public CustomDynamixel(Context context, int runMode) {
	       
	        mContext = context;
	       
	        mRunMode = runMode;
	    }
	    Vibrator mViberator;
		MediaPlayer mPlayer;
	
		public void setAdditionalFunction(Vibrator viberator, MediaPlayer player) {
			mViberator = viberator;
			mPlayer = player;
		}
		public void releaseAdditionalFunction() {
			if(mPlayer!=null) {
				mPlayer.reset();
				mPlayer.release();
			}
		}

		@Override
		public int writeByte(int id, int address, int value) throws IOException {

			// In client mode no direct write happens, so the caller gets -1 instead of the
			// superclass result.
			int result = -1;

			// Only the value is passed to ClientThread; id and address are not forwarded.
			if( mRunMode == HomeActivity.RUN_MODE_CLIENT ){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				ClientThread.run(pref.getString("server_ip", "192.168.43.1"), value);
			}else{
				result = super.writeByte(id, address, value);
			}
			
			// Feedback runs after the write in both modes, but an IOException from the superclass
			// write skips it.
			if(address == ADDRESS_MOTION_PLAY) {
				vibrate();
				playSound(value);
			}
			
			return result;
		}

		@Override
		public int writeWord(int id, int address, int value) throws IOException {

			int result = -1;
			
			// Same routing as writeByte: client mode forwards only the value and returns -1.
			if( mRunMode == HomeActivity.RUN_MODE_CLIENT ){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				ClientThread.run(pref.getString("server_ip", "192.168.43.1"), value);
			}else{
				result = super.writeWord(id, address, value);
			}
			
			if(address == ADDRESS_MOTION_PLAY) {
				vibrate();
				playSound(value);
			}
			
			return result;
		}

		@Override
		public int writeDWord(int id, int address, int value) throws IOException {

			int result = -1;

			if( mRunMode == HomeActivity.RUN_MODE_CLIENT ){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				ClientThread.run(pref.getString("server_ip", "192.168.43.1"), value);
			}else{
				result = super.writeDWord(id, address, value);
			}
			
			if(address == ADDRESS_MOTION_PLAY) {
				vibrate();
				playSound(value);
			}
			
			return result;
		}

		private void vibrate() {
			if(mViberator!=null) {
				mViberator.vibrate(30);
			}
		}

		/**
		 * Plays the first file in the sound directory whose lowercased name starts with the value
		 * zero-padded to five digits; for example, value 7 matches a name beginning "00007". With
		 * no match the player is only reset and stays silent.
		 */
		private void playSound(final int value) throws IOException {
			if( mPlayer != null ){
				try {
					File dir = new File( RobotisMiniConst.PATH_ROBOTIS_MINI_SOUND );
					// listFiles returns null when the directory is missing or unreadable, so
					// files.length then throws a NullPointerException that the catch below prints.
					// The order listFiles returns is not defined, so with several matches it is
					// not fixed which file plays.
					File[] files = dir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().toLowerCase().startsWith(String.format("%05d", value));
						}
					});
					// Resetting stops the previous sound and puts the player in the idle state
					// that setDataSource needs.
					mPlayer.reset();
					mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					if(files.length>0) {
						mPlayer.setDataSource(files[0].getAbsolutePath());
						// prepare loads the file on the calling thread before start. An
						// IOException from setDataSource or prepare is not caught here and leaves
						// through the write method.
						mPlayer.prepare();
						mPlayer.start();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Ends playback by resetting only, so the player can still be used by the next playSound.
		 */
		public void stopSound() {
			if(mPlayer!=null) {
				mPlayer.reset();
			}
		}

		
}
