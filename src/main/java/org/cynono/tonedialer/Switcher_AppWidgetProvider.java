/*
 * Draws the on/off widget from the enabled state of NOC_BroadcastReceiver in the package manager,
 * where only an explicit ENABLED counts as on and the default state shows as off. One RemoteViews
 * holding the icon, the caption and a tap PendingIntent is built once and applied to every widget
 * id passed in. The tap starts the W_Switcher service with the action opposite to the current
 * state: Disable when on, Enable when off. ToneDialer.Widget builds the same views again after a
 * switch.
 */
package org.cynono.tonedialer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

public final class Switcher_AppWidgetProvider extends AppWidgetProvider {
	public void onUpdate(Context context, AppWidgetManager awm, int[] appWidgetIds) {
		final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.w_switcher);
		boolean enabled = context.getPackageManager().getComponentEnabledSetting(
			new ComponentName("org.cynono.tonedialer",
				"org.cynono.tonedialer.NOC_BroadcastReceiver")
		) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

		rv.setImageViewResource(R.id.w_icon,
			enabled?R.drawable.enabled_w: R.drawable.disabled_w
		);
		rv.setTextViewText(R.id.w_text,
			context.getString(enabled?R.string.enabled: R.string.disabled)
		);
		
		final Intent intent = new Intent(context, W_Switcher.class);
		intent.setAction(enabled?"org.cynono.tonedialer.Disable"
				:"org.cynono.tonedialer.Enable"
		);
		PendingIntent pendingIntent = PendingIntent.getService(context,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);

		rv.setOnClickPendingIntent(R.id.widget, pendingIntent);
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			awm.updateAppWidget(appWidgetIds[i], rv);
		}
	}
}
