/*
 * Settings screen that edits the preferences Dialer reads (delay, pause and volume), turns
 * NOC_BroadcastReceiver on or off through the package manager, and controls an ongoing status-bar
 * notification. The receiver's enabled state is held only by the package manager; the checkbox,
 * notification and widget are redrawn from it. The static Notification and Widget helpers can also
 * set that state from an Enable or Disable action. Preferences load in onCreate and are written in
 * onPause. While notify is checked, a receiver for the package's "Switched" broadcast keeps the
 * enabled checkbox in step with switches made from the notification.
 */
package org.cynono.tonedialer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.SeekBar;

public final class ToneDialer extends Activity {
	private static final String COPYRIGHT =
		"Tone Dialer for Android, Copyright (C) 2011 Hanako Sample";

	private SharedPreferences prefs;	//設定
	/**
	 * The receiver component whose enabled state this screen shows and sets.
	 */
	private ComponentName comp_NOC;		//コンポーネント参照先
	private PackageManager pack_man;	//同
	private CheckBox enabled;			//有効チェックボックス
	private EditText delay;				//待ち時間ボックス
	private CheckBox pause;				//入力後ポーズチェックボックス
	private SeekBar volume;				//音量
	private CheckBox notify;			//常駐
	/**
	 * Registered only while the screen is resumed and notify is checked; onPause and the notify
	 * listener unregister it under the same test, so registration and the checkbox must stay
	 * paired.
	 */
	private switcher_BroadcastReceiver sw_receiver;	//enabled チェックボックスの連動

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			Window window = getWindow();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		setContentView(R.layout.main);
		
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		comp_NOC = new ComponentName(
				"org.cynono.tonedialer",
				"org.cynono.tonedialer.NOC_BroadcastReceiver"
		);
		pack_man = getPackageManager();
		
		{//enabled チェックボックス
			enabled = (CheckBox)findViewById(R.id.enabled);
			enabled.setOnClickListener(new enabled_OnClickListener());
		}
		
		{//delay エディットテキスト
			delay = (EditText)findViewById(R.id.delay);
			// Kept as raw text; Dialer parses it and treats bad values as 0.
			delay.setText(prefs.getString("delay", ""));
		}
		
		{//pause チェックボックス
			pause = (CheckBox)findViewById(R.id.pause);
			pause.setChecked(prefs.getBoolean("pause", false));
		}
		
		{//volume シークバー
			volume = (SeekBar)findViewById(R.id.volume);
			int pad = volume.getThumbOffset();
			volume.setPadding(pad, 0, pad, 0);	//左右の余白を消す
			volume.setMax(100);
			int vol;
			// A saved volume outside 0..100 shows as 50, the same fallback Dialer uses.
			volume.setProgress(
					(vol = prefs.getInt("volume", 50)) >= 0
					&& vol <= 100
					?vol: 50
			);
		}

		{//notify チェックボックス
			notify = (CheckBox)findViewById(R.id.notify);
			notify.setOnClickListener(new notify_OnClickListener());
			boolean notify_f = prefs.getBoolean("notify", false);
			notify.setChecked(notify_f);
			if (notify_f) {
				Notification(this, false, null);
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		// Read again on every resume because the notification or widget may have switched the
		// receiver while this screen was away.
		enabled.setChecked(
				pack_man.getComponentEnabledSetting(comp_NOC
				) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
		);
		if (notify.isChecked()) {
			sw_receiver = new switcher_BroadcastReceiver();
			registerReceiver(sw_receiver,
					new IntentFilter("org.cynono.tonedialer.Switched")
			);
		}
	}
	
	protected void onPause() {
		{//設定の保存
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("delay", delay.getText().toString());
			editor.putBoolean("pause", pause.isChecked());
			editor.putInt("volume", volume.getProgress());
			editor.putBoolean("notify", notify.isChecked());
			// commit writes synchronously, so a Dialer started afterwards reads the new values.
			editor.commit();
		}

		if (notify.isChecked()) {
			unregisterReceiver(sw_receiver);
			sw_receiver = null;
		}
		
		super.onPause();
	}
	
	/*************************************************
     * ステータスバーアイコンを変更する
     * @param context - コンテキスト
     * @param enabled_f - 有効/無効を切り替えるか否か
     * @param action - enabled_f が false なら使わない
     */
	final static void Notification(Context context,
			boolean enabled_f, String action) {
		boolean enabled;
		ComponentName comp_NOC = new ComponentName(
			"org.cynono.tonedialer",
			"org.cynono.tonedialer.NOC_BroadcastReceiver"
		);
		// When enabled_f is true, only "org.cynono.tonedialer.Enable" enables; any other action
		// disables, and a null action throws.
		if (enabled_f) {
			enabled = action.equals("org.cynono.tonedialer.Enable");
			context.getPackageManager().setComponentEnabledSetting(comp_NOC,
				enabled? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP
			);
		} else {
			// Only an explicit ENABLED counts as on; the default state shows as off.
			enabled = context.getPackageManager().getComponentEnabledSetting(
				comp_NOC
			) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		// Ongoing notification with id 1, the same id notify_OnClickListener cancels; tapping it
		// starts N_Switcher with the opposite action, so while enabled the tap asks for Disable.
		Notification notification = new Notification(
			enabled?R.drawable.enabled_n: R.drawable.disabled_n, null, 0);
		PendingIntent pi = PendingIntent.getService(context,
			0,
			new Intent(context, N_Switcher.class)
				.setAction(enabled?"org.cynono.tonedialer.Disable"
					: "org.cynono.tonedialer.Enable"
				),
			0
		);
		notification.setLatestEventInfo(context,
			context.getString(R.string.app_name) + " "
				+ context.getString(
					enabled?R.string.enabled
						: R.string.disabled
				),
			context.getString(enabled?R.string.notify_text2
				: R.string.notify_text1),
			pi
		);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		((NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE)
		).notify(1, notification);
	}
	
	/*************************************************
	 * アプリウィジェットアイコンを変更する
	 * @param context - コンテキスト
	 * @param enabled_f - 有効/無効を切り替えるか否か
	 * @param action - enabled_f が false なら使わない
	 */
	final static void Widget(Context context, boolean enabled_f, String action) {
		boolean enabled;
		final ComponentName comp_NOC = new ComponentName(
				"org.cynono.tonedialer",
				"org.cynono.tonedialer.NOC_BroadcastReceiver"
			);
		if (enabled_f) {
			enabled = action.equals("org.cynono.tonedialer.Enable");
			context.getPackageManager().setComponentEnabledSetting(comp_NOC,
				enabled? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					:PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP
			);
		} else {
			enabled = context.getPackageManager().getComponentEnabledSetting(
					comp_NOC
			) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		{
			final AppWidgetManager awm = AppWidgetManager.getInstance(context);
			if (awm.getAppWidgetIds(
				new ComponentName("org.cynono.tonedialer",
					"org.cynono.tonedialer.Switcher_AppWidgetProvider")
			).length > 0) {//ウィジェットが配置されている場合のみ実行
				final RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.w_switcher
				);
				rv.setImageViewResource(R.id.w_icon,
					enabled?R.drawable.enabled_w: R.drawable.disabled_w
				);
				rv.setTextViewText(R.id.w_text,
					context.getString(enabled?R.string.enabled: R.string.disabled)
				);
				final Intent intent = new Intent(context, W_Switcher.class);
				intent.setAction(enabled?"org.cynono.tonedialer.Disable"
					: "org.cynono.tonedialer.Enable"
				);
				PendingIntent pendingIntent = PendingIntent.getService(context,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT
				);
				rv.setOnClickPendingIntent(R.id.widget, pendingIntent);
				// Updates all placed instances at once, with the same views
				// Switcher_AppWidgetProvider.onUpdate builds.
				awm.updateAppWidget(
						new ComponentName(context,
						Switcher_AppWidgetProvider.class
					), rv
				);
			}
		}
	}
	
	private class enabled_OnClickListener implements OnClickListener {
		public void onClick(View v) {
			// Writes the box's new state to the package manager, then redraws the notification
			// (only if it is shown) and the widget from that state.
			pack_man.setComponentEnabledSetting(comp_NOC,
					((CheckBox)v).isChecked()? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						:PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP
			);
			if (notify.isChecked()) {
				Notification(ToneDialer.this, false, null);
			}
			Widget(ToneDialer.this, false, null);
		}
	}
	
	private class notify_OnClickListener implements OnClickListener {
		public void onClick(View v) {
			// Checking registers the Switched receiver and shows the notification; unchecking
			// removes notification 1 and the receiver. The preference itself is saved only in
			// onPause.
			if (((CheckBox)v).isChecked()) {
				sw_receiver = new switcher_BroadcastReceiver();
				registerReceiver(sw_receiver,
						new IntentFilter("org.cynono.tonedialer.Switched")
				);
				Notification(ToneDialer.this, false, null);
			} else {
				((NotificationManager)
					getSystemService(Context.NOTIFICATION_SERVICE)
				).cancel(1);
				unregisterReceiver(sw_receiver);
				sw_receiver = null;
			}
		}
	}
		
	private class switcher_BroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Reads the package manager again, since the broadcast carries no state of its own.
			enabled.setChecked(
				pack_man.getComponentEnabledSetting(comp_NOC
				) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
			);
		}
	}
}
