/*
 * Shows a small dialog that runs Android speech recognition while it is open and keeps the
 * recognised phrases. show creates a SpeechRecognizer, starts listening and opens the window. The
 * RecognitionListener updates the display through the handler messages READY, END and FINISH, and
 * also stops listening itself after a second has passed since loud input began once the level
 * drops. FINISH dismisses the dialog three seconds after END; dismiss destroys the recognizer and
 * drops pending messages. getResultList returns the phrases from the last onResults and is empty
 * before then.
 */
package com.prinotra.darwinmini;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class CustomRecognizerDialog extends Dialog {

	private SpeechRecognizer mRecognizer;
	private ProgressBar mProgress;
	private ImageView[] mLeftVolume;
	private ImageView[] mRightVolume;
	private TextView mProgressText;
	private ArrayList<String> resultList;
	/**
	 * Padding in pixels around the microphone, the spinner and the prompt text.
	 */
	private int MARGIN = 10;

	/**
	 * Message codes for mHandler: READY shows the prompt, END shows the spinner and schedules
	 * FINISH, and FINISH dismisses.
	 */
	private final int READY = 0;
	private final int END = 1;
	private final int FINISH = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 다이얼로그 형식으로 출력하기 위함
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Created here, so getResultList returns null until the dialog has been created.
		resultList = new ArrayList<String>();

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;

		LinearLayout layoutAll = new LinearLayout(getContext());
		layoutAll.setGravity(Gravity.CENTER);
		setContentView(layoutAll);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(param);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);

		mLeftVolume = new ImageView[3];
		mRightVolume = new ImageView[3];

		LinearLayout layout2 = new LinearLayout(getContext());
		layout2.setLayoutParams(param);
		layout2.setGravity(Gravity.CENTER);

		// 좌우 마이크 입력 상태 표시
		for (int i = 0; i < 3; i++) {
			ImageView img = new ImageView(getContext());
			img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_dot));
			img.setVisibility(View.INVISIBLE);

			ImageView img2 = new ImageView(getContext());
			img2.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_dot));
			img2.setVisibility(View.INVISIBLE);

			mLeftVolume[i] = img;
			mRightVolume[i] = img2;
		}

		// 좌우 반전 제어
		for (int i = mLeftVolume.length - 1; i >= 0; i--) {
			layout2.addView(mLeftVolume[i]);
		}

		FrameLayout frameMic = new FrameLayout(getContext());
		frameMic.setLayoutParams(param);
		// 마이크 이미지 넣기
		ImageView micImg = new ImageView(getContext());
		micImg.setImageDrawable(getContext().getResources().getDrawable(
				R.drawable.ic_microphone));
		micImg.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		frameMic.addView(micImg);

		// 인식 중에 표시되는 프로그래스바
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		mProgress = new ProgressBar(getContext());
		mProgress.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.custom_progress_indeterminate));
		mProgress.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgress.setLayoutParams(params);
		// The spinner is layered over the microphone image in the same frame; READY hides it and
		// END shows it.
		frameMic.addView(mProgress);

		layout2.addView(frameMic);

		// 우측 마이크 입력 상태 표시
		for (int i = 0; i < mRightVolume.length; i++) {
			layout2.addView(mRightVolume[i]);
		}

		// 중간 설명 문구
		mProgressText = new TextView(getContext());
		mProgressText.setPadding(MARGIN, MARGIN, MARGIN, MARGIN);
		mProgressText.setText(getContext().getString(
				R.string.label_input_order));
		mProgressText.setGravity(Gravity.CENTER);

		layout.addView(mProgressText);
		layout.addView(layout2);
		layoutAll.addView(layout);
	}

	@Override
	public void show() {
		// The READY message passes through the queue, so it is handled after the window appears.
		mHandler.sendEmptyMessage(READY);
		Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
		// Up to 100 alternatives are requested, so the result list can hold many candidate
		// phrases.
		i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 100);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
		mRecognizer.setRecognitionListener(listener);
		// With no recognition service the dialog still opens, but no listener callbacks arrive to
		// close it.
		if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
			mRecognizer.startListening(i);
		}

		super.show();
	}

	@Override
	public void dismiss() {
		// destroy may throw; the exception is printed and dismissal goes on.
		if (mRecognizer != null) {
			try{
				mRecognizer.destroy();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Removing queued messages stops a pending FINISH from calling dismiss again after the
		// window has closed.
		mHandler.removeMessages(READY);
		mHandler.removeMessages(END);
		mHandler.removeMessages(FINISH);
		try{
			super.dismiss();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created without a Looper, so it uses the looper of the thread that builds the dialog, where
	 * the views are updated.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case READY:
				mProgress.setVisibility(View.GONE);
				mProgressText.setText(getContext().getString(R.string.label_input_order));
				break;
			case END:
				mProgress.setVisibility(View.VISIBLE);
				mProgressText.setText(getContext().getString(R.string.label_recognizing));
				sendEmptyMessageDelayed(FINISH, 3000);
				break;
			case FINISH:
				dismiss();
				break;
			}

		};

	};

	private RecognitionListener listener = new RecognitionListener() {
		// -1 means not tracking, 0 means armed with no loud input yet, and a positive value is the
		// time loud input began.
		long speechTime = -1;
		int interval = 1000;
		@Override
		public void onRmsChanged(float rmsdB) {
			// 음역대 표시
			int db = (int) (rmsdB / 5);
			setVolumeImg(db);

			if (db >= 2) {
				// Only the first loud sample after onReadyForSpeech records the time; later loud
				// samples keep it.
				if (speechTime == 0) {
					speechTime = Calendar.getInstance().getTimeInMillis();
				}
			} else if (speechTime > 0) {
				// Measured from when loud input began, not from when it went quiet. If loud input
				// starts at 0 ms, a quiet sample at 400 ms only waits, while one at 1200 ms ends
				// listening.
				if (Calendar.getInstance().getTimeInMillis() - speechTime >= interval) {
					onEndOfSpeech();
					speechTime = -1;
				}
			}
		}

		@Override
		public void onResults(Bundle results) {
			// 결과가 취소된 경우 빈 값으로 표시
			resultList.clear();
			if (results != null) {
				// The key is the value of SpeechRecognizer.RESULTS_RECOGNITION; if the bundle
				// lacks it, resultList becomes null.
				resultList = results.getStringArrayList("results_recognition");
			}
			// Drops an END not yet handled; a FINISH that is already scheduled still dismisses the
			// dialog.
			mHandler.removeMessages(END);
		}

		// 시작시 호출됨
		@Override
		public void onReadyForSpeech(Bundle params) {
			// Arms the loud-input timer and clears the previous phrases for this round.
			speechTime = 0;
			resultList.clear();
			mHandler.sendEmptyMessage(READY);
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		// 말하기 시작시
		@Override
		public void onBeginningOfSpeech() {
		}

		// 말하기 끝났을 시
		@Override
		public void onEndOfSpeech() {
			// Called both by the service and by onRmsChanged; setting speechTime to -1 stops the
			// quiet check from calling it again.
			mRecognizer.stopListening();
			speechTime = -1;
			mHandler.sendEmptyMessage(END);
		}

		@Override
		public void onError(int error) {
			// Codes not listed here, such as ERROR_NO_MATCH, show no message.
			switch (error) {
			case SpeechRecognizer.ERROR_AUDIO:
				//오디오 에러
				Toast.makeText(getContext(),getContext().getString(R.string.speechrecognizer_error_audio), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				//클라이언트 에러
				Toast.makeText(getContext(),getContext().getString(R.string.speechrecognizer_error_client), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				//네트워크 에러
				Toast.makeText(getContext(),getContext().getString(R.string.speechrecognizer_error_network), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				//네트워크 타임아웃
				Toast.makeText(getContext(),getContext().getString(R.string.speechrecognizer_error_network_timeout), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_SERVER:
				//서버로 부터 수신된 에러
				Toast.makeText(getContext(),getContext().getString(R.string.speechrecognizer_error_server), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				Toast.makeText(getContext(),getContext().getString(R.string.speechrecognizer_error_speech_timeout), Toast.LENGTH_SHORT).show();
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			    // RecognitionService가 busy 상태인 경우 명시적 표시.
				Toast.makeText(getContext(),getContext().getString(R.string.speechrecognizer_error_recognizer_busy), Toast.LENGTH_SHORT).show();
				break;
			}
			// Only an audio error closes the dialog; after other errors it stays open until
			// something else dismisses it.
			if(error==SpeechRecognizer.ERROR_AUDIO)
				dismiss();
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

	};

	// 음량에 따른 마이크 업데이트 표시
	private void setVolumeImg(int db) {
		// Dots whose index is below db are shown, so db 1 shows only the innermost pair and db 3
		// or more shows all three.
		for (int i = 0; i < 3; i++) {
			if (i < db) {
				mLeftVolume[i].setVisibility(View.VISIBLE);
				mRightVolume[i].setVisibility(View.VISIBLE);
			} else {
				mLeftVolume[i].setVisibility(View.INVISIBLE);
				mRightVolume[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	public CustomRecognizerDialog(Context context) {
		super(context);
	}

	public ArrayList<String> getResultList() {
		return resultList;
	}

}
