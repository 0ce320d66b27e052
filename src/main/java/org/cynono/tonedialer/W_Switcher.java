package org.cynono.tonedialer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class W_Switcher extends Service {
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		{//ウィジェットのアイコン変更
			// The action names the new state; Widget switches the component before redrawing.
			ToneDialer.Widget(this, true, intent.getAction());
		}
		
		{//設定画面のチェックボックスへ切り替えを通知
			Intent sub_intent = new Intent("org.cynono.tonedialer.Switched");
			sub_intent.setPackage("org.cynono.tonedialer");
			sendBroadcast(sub_intent);
		}

		{//ステータスバーアイコン変更
			// Only while the notification is shown; the component was already switched above.
			if (getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("notify", false)) {
				ToneDialer.Notification(this, false, null);
			}
		}

		stopSelf();
		return START_STICKY;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}	
}
