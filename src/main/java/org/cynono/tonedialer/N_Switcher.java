/*
 * Service that the notification's tap starts. It switches NOC_BroadcastReceiver as the intent's
 * Enable or Disable action asks, redrawing the notification, then sends a package-only "Switched"
 * broadcast for the settings screen. It then redraws the widget from the new state and stops
 * itself.
 */
package org.cynono.tonedialer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class N_Switcher extends Service {
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		{//ステータスバーアイコン変更
			ToneDialer.Notification(this, true, intent.getAction());
		}
		
		{//設定画面のチェックボックスへ切り替えを通知
			Intent sub_intent = new Intent("org.cynono.tonedialer.Switched");
			sub_intent.setPackage("org.cynono.tonedialer");
			sendBroadcast(sub_intent);
		}

		{//ウィジェットのアイコン変更
			ToneDialer.Widget(this, false, null);
		}

		stopSelf();
		return START_STICKY;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}	
}
