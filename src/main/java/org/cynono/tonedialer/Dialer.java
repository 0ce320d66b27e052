/*
 * Shows the number handed in by NOC_BroadcastReceiver, counts down a delay taken from preferences,
 * then plays the number as DTMF tones and closes. A one-second Timer task drives the countdown,
 * and the pause button stops and restarts it. The dial button starts playback; it is clicked by
 * hand, by the countdown's last tick, or by the Dummy view when the delay is zero. Playback chains
 * tasks on the shared timer field: tone_TimerTask starts a tone, pause_TimerTask stops it and
 * advances i_tone, and lpause_TimerTask waits out a comma. Timer tasks run off the UI thread, and
 * the countdown posts its view changes back to it.
 */
package org.cynono.tonedialer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public final class Dialer extends Activity {
	Button dial;
	
	private SharedPreferences prefs;	//設定
	/**
	 * Shared by the countdown and the tone chain; while the countdown can still run, null means it
	 * is stopped, which is the test pause_OnClickListener uses.
	 */
	private Timer timer = null;
	
	private Button pause;
	private EditText time;
	private String tone;			//電話番号
	private int time_rem;			//dial までの残り時間(秒)
	/**
	 * Installed whenever the delay field must not take typing; see time_InputFilter.
	 */
	private InputFilter[] time_filter = {new time_InputFilter()};
	
	private ToneGenerator tone_gen = null;
	private int i_tone;			//トーンの位置 (番号index)
	/**
	 * Set in onCreate only when the screen does not start paused and the delay is 0; Dummy.onDraw
	 * consumes it to click dial once.
	 */
	private boolean immed;		//電話番号受け取り直後 (強制ディレイ処理のため)
	
	/**
	 * Maps an index in "0123456789ABCD*#," to a ToneGenerator DTMF constant. Index 16, the comma,
	 * has no entry.
	 */
	private static final int[] toneType_tbl = {
		ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
		ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
		ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
		ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_A, ToneGenerator.TONE_DTMF_B,
		ToneGenerator.TONE_DTMF_C, ToneGenerator.TONE_DTMF_D, ToneGenerator.TONE_DTMF_S,
		ToneGenerator.TONE_DTMF_P
		//	0, 1, 2, 3, 4, 5, 6, 7, 8, 9, A, B, C, D, *, #
	};
	/**
	 * Lifts the read-only filter, both for editing while paused and around each countdown setText.
	 */
	private static final InputFilter[] NO_FILTERS = new InputFilter[0];

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			Window window = getWindow();
			// Lets the window lay out beyond the screen edges, and keeps the soft keyboard hidden
			// at start even though the delay field is an EditText.
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		setContentView(R.layout.dialer);
		
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		{
			TextView tv = (TextView)findViewById(R.id.phone);
			tone = getIntent().getStringExtra("org.cynono.tonedialer.Data");
			if (tone == null) tone = "";	// a number another receiver cleared counts as empty
			tv.setText(tone);
		}
		
		time = (EditText)findViewById(R.id.time);
		// A missing, non-numeric or negative "delay" preference gives 0, so "abc" or "-5" means no
		// countdown.
		try {
			time_rem = Integer.parseInt(prefs.getString("delay", ""));
			if (time_rem < 0) time_rem = 0;
		} catch (NumberFormatException e) {
			time_rem = 0;
		}
		time.setText(Integer.toString(time_rem));
		
		pause = (Button)findViewById(R.id.pause);
		pause.setOnClickListener(new pause_OnClickListener());
		
		dial = (Button)findViewById(R.id.dial);
		dial.setOnClickListener(new dial_OnClickListener());
		
		{//cancel ボタン
			Button cancel = (Button)findViewById(R.id.cancel);
			cancel.setOnClickListener(new cancel_OnClickListener());
		}
		
		immed = false;
		// With "pause" set the screen opens paused: no timer, an editable field, and the caption
		// the pause button shows while paused.
		if (prefs.getBoolean("pause", false)) {
			time.setFocusable(true);            //フォーカス復活
			time.setFocusableInTouchMode(true);
			time.setFilters(NO_FILTERS);        //入力フィルター解除
			pause.setText(getString(R.string.pause_cap2));
		} else {
			time.setFocusable(false);           //フォーカス不能
			time.setFocusableInTouchMode(false);
			time.setFilters(time_filter);       //入力フィルター
			pause.setText(getString(R.string.pause_cap1));
			// A zero delay skips the countdown: the controls are disabled and Dummy.onDraw clicks
			// dial after the first draw.
			if (time_rem == 0) {
				immed = true;
				time.setEnabled(false);
				pause.setEnabled(false);
				dial.setEnabled(false);
			} else {
				timer = new Timer();
				// First tick one second from now, then one every second.
				timer.scheduleAtFixedRate(new delay_TimerTask(), 1000, 1000);
			}
		}
	}
	
	protected void onDestroy() {
		// Stops any pending countdown or tone task and frees the ToneGenerator if playback was
		// still running.
		if (timer != null) timer.cancel();
		if (tone_gen != null) {
			tone_gen.stopTone();
			tone_gen.release();
		}
		super.onDestroy();
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		// Leaving the screen ends the dialer instead of saving its state.
		finish();
	}

	/**
	 * Must be inflated in a Dialer's layout, because its constructor casts the context to Dialer.
	 */
	public static final class Dummy extends View {
		Dialer dialer;
		
		public Dummy(Context context, AttributeSet attrs) {
			super(context, attrs);
			dialer = (Dialer)context;
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Clearing immed right after posting means only the first draw schedules the click, 50
			// ms later.
			if (dialer.immed) {
				postDelayed(new Runnable() {
					public void run() {
						dialer.dial.performClick();
					}
				}, 50);
				dialer.immed = false;
			}
		}
	}
	
	/**
	 * Replaces every edit with the text it would overwrite, so typing and deleting change nothing;
	 * because it also applies to setText, delay_TimerTask lifts it around each update.
	 */
	private class time_InputFilter implements InputFilter {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int d_start, int d_end) {
			return dest.subSequence(d_start, d_end);
		}
	}
	
	private class cancel_OnClickListener implements OnClickListener {
		public void onClick(View view) {
			//タイマーとトーンを停止
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (tone_gen != null) {
				tone_gen.stopTone();
				tone_gen.release();
				tone_gen = null;
			}
			finish();
		}
	}
	
	/**
	 * Button whose shadow follows its text color: on each state change it draws a shadow in the
	 * color the original text colors give for the new state, half a pixel to the right.
	 */
	public static final class Dial extends Button {
		private ColorStateList csl;	//色定義
		
		public Dial(Context context, AttributeSet attrs) {
			super(context, attrs);
			csl = getTextColors();
		}
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			setShadowLayer(Float.MIN_VALUE, 0.5f, 0, csl.getColorForState(getDrawableState(), 0));
		}
	}
	
	private class dial_OnClickListener implements OnClickListener {
		public void onClick(View view) {
			// Cancels the countdown whether the click came from the user, from the countdown's
			// last tick or from Dummy.
			if (timer != null) timer.cancel();
			
			// An empty number has nothing to play, so the dialer just closes.
			if (tone.length() == 0) {
				timer = null;
				finish();
			} else {
				time.setEnabled(false);
				pause.setEnabled(false);
				view.setEnabled(false);
				i_tone = 0;
				// Plays on the alarm stream at the saved volume; anything outside 0..100 falls
				// back to 50, so 120 gives 50.
				tone_gen = new ToneGenerator(AudioManager.STREAM_ALARM,
					((volume = prefs.getInt("volume", 50)) >= 0 && volume <= 100)
						?volume: 50
				);
				// A fresh Timer is needed because a cancelled Timer rejects new tasks.
				timer = new Timer();
				// The first tone starts 100 ms after this posted runnable runs on the UI thread.
				dial.post(new Runnable() {
					public void run() {
						timer.schedule(new tone_TimerTask(), 100);	//トーン出力開始遅延
					}
				});
			}
		}
		private int volume;
	}
	
	private class delay_TimerTask extends TimerTask {
		public void run() {
			// Runs on the Timer thread; at 0 the timer is cancelled so no more ticks run. Starting
			// from 3, ticks at 1, 2 and 3 s show 2, 1 and 0, and the last tick clicks dial.
			--time_rem;
			if (time_rem == 0) {
				timer.cancel();
				timer = null;
			}
			time.post(new Runnable() {
				public void run() {
					// The read-only filter also applies to setText, so it is lifted just for this
					// update.
					time.setFilters(NO_FILTERS);
					time.setText(Integer.toString(time_rem));
					time.setFilters(time_filter);
					if (time_rem == 0) {
						dial.post(new Runnable() {
							public void run() {
								dial.performClick();
							}
						});
					}
				}
			});
		}
	}
	
	private class pause_OnClickListener implements OnClickListener {
		public void onClick(View view) {
			// While the countdown can run, a null timer means it is stopped, so this click resumes
			// it from whatever was typed; otherwise the click pauses it.
			if (timer == null) {
				try {
					// Typed text that is empty, non-numeric or negative becomes 0, which dials at
					// once.
					time_rem = Integer.parseInt(time.getText().toString());
					if (time_rem < 0) time_rem = 0;
				} catch (NumberFormatException e) {
					time_rem = 0;
				}
				time.setText(Integer.toString(time_rem));
				time.setFocusable(false);           //フォーカス不能
				time.setFocusableInTouchMode(false);
				time.setFilters(time_filter);       //入力フィルター
				((Button)view).setText(getString(R.string.pause_cap1));
				if (time_rem == 0) {
					dial.performClick();
				} else {
					timer = new Timer();
					timer.scheduleAtFixedRate(new delay_TimerTask(), 1000, 1000);
				}
			} else {
				// Pausing unlocks the field; the remaining seconds stay in it as the start value
				// for resuming.
				timer.cancel();
				timer = null;
				time.setFocusable(true);  //フォーカス復活
				time.setFocusableInTouchMode(true);
				time.setFilters(NO_FILTERS);        //入力フィルター解除
				((Button)view).setText(getString(R.string.pause_cap2));
			}
		}
	}
	
	/**
	 * Entered with i_tone inside the number: dial_OnClickListener refuses an empty number, and the
	 * other two tasks reschedule this one only while characters remain.
	 */
	private class tone_TimerTask extends TimerTask {
		public void run() {
			int type;
			do {
				// Characters outside "0123456789ABCD*#," are skipped, so in "1-2" the dash is
				// passed over; index 16 is the comma, and lower indexes select from toneType_tbl.
				type = TextUtils.indexOf("0123456789ABCD*#,", tone.charAt(i_tone));
				if (type >= 0) {
					if (type == 16) {	//ロングポーズ
						// A comma gives 2 s of silence, after which lpause_TimerTask moves past
						// it.
						timer.schedule(new lpause_TimerTask(), 2000);
					} else {
						tone_gen.startTone(toneType_tbl[type], 100);
						// Asks for a 100 ms tone but stops it after 70 ms, and the next tone task
						// runs 50 ms after that, so in "12" the tone for 2 starts 120 ms after the
						// tone for 1.
						timer.schedule(new pause_TimerTask(), 70);
					}
					return;
				}
				++i_tone;
			} while (i_tone != tone.length());
			// Reached only when the rest of the number has no playable character.
			tone_gen.release();
			tone_gen = null;
			finish();
		}
	}
	
	private class pause_TimerTask extends TimerTask {
		public void run() {
			// Advances past the digit just played and finishes if it was the last one.
			tone_gen.stopTone();
			++i_tone;
			if (i_tone == tone.length()) {
				tone_gen.release();
				tone_gen = null;
				finish();
			} else {
				timer.schedule(new tone_TimerTask(), 50);	//トーン間遅延
			}
		}
	}
	
	private class lpause_TimerTask extends TimerTask {
		public void run() {
			++i_tone;
			if (i_tone == tone.length()) {
				tone_gen.release();
				tone_gen = null;
				finish();
			} else {
				// No extra delay, because the 2 s wait for the comma has already passed.
				timer.schedule(new tone_TimerTask(), 0);
			}
		}
	}
}
