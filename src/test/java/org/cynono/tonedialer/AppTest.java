/*
 * Drives the app under Robolectric through its settings screen, notification, widget,
 * outgoing-call receiver and countdown dialer, checking what each shows and which tones play. The
 * on/off switch is the enabled state of the NOC_BroadcastReceiver component, so tests set it with
 * setSwitch and read it with switchedOn through the package manager. After a notification or
 * widget tap, the tests start the recorded service themselves with startService, as the system
 * would. The dialer's timers run on real time, so its tests poll with waitFor, which also drains
 * the paused main looper between checks.
 */
package org.cynono.tonedialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.RemoteViews;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToneGenerator;

/** One test for each thing the app does, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowWidgets.class)
public class AppTest {
	/** Robolectric's shadow lacks the update by provider that ToneDialer.Widget makes. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgets extends ShadowAppWidgetManager {
		/**
		 * Forwards the provider-wide update to the per-id update for every widget id of that
		 * provider, so the shadow's stored views, which assertWidget reads, change too.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * A new instance is built for each test, so these fields always point at that test's fresh
	 * application and its preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	/**
	 * Its enabled setting is the app's on/off switch that the tests set and check.
	 */
	private final ComponentName noc = new ComponentName(app, NOC_BroadcastReceiver.class);
	private final AppWidgetManager awm = AppWidgetManager.getInstance(app);

	/**
	 * The stored volume of 150 is expected to show as progress 50, while a progress of 80 set
	 * later is saved as 80, so the bar does not hold the stored int as it is.
	 */
	@Test
	public void settingsScreenShowsAndSavesTheSettings() {
		prefs.edit().putString("delay", "7").putBoolean("pause", true).putInt("volume", 150).commit();
		setSwitch(true);
		ActivityController<ToneDialer> c = settings();
		ToneDialer a = c.get();
		assertEquals("7", text(a, R.id.delay));
		assertTrue(checked(a, R.id.pause));
		assertEquals(50, ((SeekBar)a.findViewById(R.id.volume)).getProgress());
		assertFalse(checked(a, R.id.notify));
		assertTrue(checked(a, R.id.enabled));

		((EditText)a.findViewById(R.id.delay)).setText("3");
		// Clicking flips the stored true to false, which the assert after the pause checks.
		a.findViewById(R.id.pause).performClick();
		((SeekBar)a.findViewById(R.id.volume)).setProgress(80);
		a.findViewById(R.id.notify).performClick();
		// The values are saved only once the screen pauses, so the asserts below must come after
		// this call.
		c.pause();
		assertEquals("3", prefs.getString("delay", null));
		assertFalse(prefs.getBoolean("pause", true));
		assertEquals(80, prefs.getInt("volume", 0));
		assertTrue(prefs.getBoolean("notify", false));
	}

	@Test
	public void enabledBoxSwitchesAndRedrawsNotificationAndWidget() {
		prefs.edit().putBoolean("notify", true).commit();
		int widget = placeWidget();
		ToneDialer a = settings().get();
		a.findViewById(R.id.enabled).performClick();
		// Each click of the box flips the component, then the notification icon and the widget's
		// text and icon must follow in the same step.
		assertTrue(switchedOn());
		assertEquals(R.drawable.enabled_n, notification().icon);
		assertWidget(widget, "Enabled", R.drawable.enabled_w);

		a.findViewById(R.id.enabled).performClick();
		assertFalse(switchedOn());
		assertEquals(R.drawable.disabled_n, notification().icon);
		assertWidget(widget, "Disabled", R.drawable.disabled_w);
	}

	@Test
	public void notifyBoxPostsAndRemovesTheNotification() {
		ToneDialer a = settings().get();
		a.findViewById(R.id.notify).performClick();
		Notification n = notification();
		assertEquals(R.drawable.disabled_n, n.icon);
		// Title and text are read from the notification extras, where the builder stores them.
		assertEquals("Tone Dialer Disabled", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(a.getString(R.string.notify_text1), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		a.findViewById(R.id.notify).performClick();
		assertNull(notification());
	}

	@Test
	public void notificationTapSwitchesAndTheScreenFollows() throws Exception {
		prefs.edit().putBoolean("notify", true).commit();
		int widget = placeWidget();
		ToneDialer a = settings().get();
		// Sending the content intent only records the service start, so startService must run it
		// before the switch can be checked.
		notification().contentIntent.send();
		startService();
		assertTrue(switchedOn());
		assertEquals(R.drawable.enabled_n, notification().icon);
		// The open screen's box follows the switch, fed by the Switched broadcast that W_Switcher
		// sends.
		assertTrue(checked(a, R.id.enabled));
		assertWidget(widget, "Enabled", R.drawable.enabled_w);
	}

	@Test
	public void widgetShowsTheStateAndItsTapSwitches() {
		prefs.edit().putBoolean("notify", true).commit();
		int widget = placeWidget();
		assertWidget(widget, "Disabled", R.drawable.disabled_w);
		ToneDialer a = settings().get();
		// The click fires the widget's pending intent, recorded like the notification tap above.
		shadowOf(awm).getViewFor(widget).findViewById(R.id.widget).performClick();
		startService();
		assertTrue(switchedOn());
		assertWidget(widget, "Enabled", R.drawable.enabled_w);
		assertTrue(checked(a, R.id.enabled));
		assertEquals(R.drawable.enabled_n, notification().icon);
	}

	@Test
	public void outgoingCallIsTakenOnlyWhileSwitchedOn() throws Exception {
		// While switched off no receiver resolves, so call returns the number untouched.
		assertEquals("5551234", call("5551234"));
		setSwitch(true);
		// While on, the receiver clears the result data and starts the dialer with the number as
		// an extra.
		assertNull(call("5551234"));
		// The dialer start may come after the broadcast returns, so the test polls for it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Dialer.class.getName(), dial.getComponent().getClassName());
		assertEquals("5551234", dial.getStringExtra("org.cynono.tonedialer.Data"));

		// Another receiver already cleared the number: the dialer closes without a tone.
		assertNull(call(null));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The start intent the receiver made is used to build the dialer, so its null number
		// reaches the activity as sent.
		Dialer d = Robolectric.buildActivity(Dialer.class, shadowOf(app).getNextStartedActivity()).setup().get();
		d.findViewById(R.id.dial).performClick();
		assertTrue(d.isFinishing());
		assertTrue(tones().isEmpty());
	}

	// The comma waits 2 s, x is skipped.
	@Test
	public void dialerCountsDownThenPlaysTheTonesAndCloses() {
		prefs.edit().putString("delay", "2").commit();
		long start = System.nanoTime();
		Dialer d = dialer("1A*#,x9");
		assertEquals("1A*#,x9", text(d, R.id.phone));
		// With a delay of 2 the count from 2 down to "0" takes at least 2 s.
		waitFor(() -> text(d, R.id.time).equals("0"));
		long zero = System.nanoTime();
		assertTrue(zero - start >= 2_000_000_000L);
		waitFor(d::isFinishing);
		// The comma adds a second 2 s wait before the last tone and the close.
		assertTrue(System.nanoTime() - zero >= 2_000_000_000L);
		// Traced in order: 1 gives 1, A gives 12, * gives 10, # gives 11, the comma only waits, x
		// plays nothing and 9 gives 9; these are the ToneGenerator DTMF constants.
		assertEquals(Arrays.asList(1, 12, 10, 11, 9), tones());
	}

	@Test
	public void pauseStopsTheCountAndResumeDialsFromTheEditedValue() throws Exception {
		prefs.edit().putString("delay", "5").commit();
		Dialer d = dialer("5");
		d.findViewById(R.id.pause).performClick();
		assertEquals("Resume", text(d, R.id.pause));
		// Paused, the time field becomes editable.
		assertTrue(d.findViewById(R.id.time).isFocusable());
		String left = text(d, R.id.time);
		// Over a second passes and the looper runs, yet the shown count must not change while
		// paused.
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(left, text(d, R.id.time));

		((EditText)d.findViewById(R.id.time)).setText("x");
		d.findViewById(R.id.pause).performClick();
		assertEquals("0", text(d, R.id.time));
		waitFor(d::isFinishing);
		assertEquals(Arrays.asList(5), tones());
	}

	@Test
	public void dialPlaysAtOnceAndCancelStopsTheCount() throws Exception {
		prefs.edit().putString("delay", "9").commit();
		Dialer d = dialer("7");
		// Dial skips the remaining nine seconds and plays at once.
		d.findViewById(R.id.dial).performClick();
		waitFor(d::isFinishing);
		assertEquals(Arrays.asList(7), tones());

		prefs.edit().putString("delay", "1").commit();
		Dialer e = dialer("8");
		e.findViewById(R.id.cancel).performClick();
		assertTrue(e.isFinishing());
		// After cancel, over a second passes with a one-second delay, yet "1" stays, so no count
		// went on.
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", text(e, R.id.time));
	}

	@Test
	public void zeroDelayDisablesTheControlsAndDialsOnceDrawn() {
		prefs.edit().putString("delay", "0").commit();
		Dialer d = dialer("3");
		// With no count to run, the time, pause and dial controls are all disabled.
		for (int id : new int[] {R.id.time, R.id.pause, R.id.dial}) {
			assertFalse(d.findViewById(id).isEnabled());
		}
		// Drawing the window into a bitmap gives the dialer its first draw, which is what starts
		// dialing when the delay is zero.
		View decor = d.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(d::isFinishing);
		assertEquals(Arrays.asList(3), tones());
	}

	@Test
	public void bootPostsTheNotificationOnlyWhenNotifyIsSet() {
		// With notify unset, the boot broadcast must leave no notification; after setting it, the
		// same broadcast posts the disabled icon.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		prefs.edit().putBoolean("notify", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.disabled_n, notification().icon);
	}

	@Test
	public void badOrNegativeDelayMeansZero() {
		// Both a non-number and a negative value must act as a zero delay: "0" shown and dial
		// disabled.
		for (String delay : new String[] {"x", "-3"}) {
			prefs.edit().putString("delay", delay).commit();
			Dialer d = dialer("1");
			assertEquals("0", text(d, R.id.time));
			assertFalse(d.findViewById(R.id.dial).isEnabled());
		}
	}

	@Test
	public void pauseSettingOpensTheDialerPaused() {
		prefs.edit().putString("delay", "5").putBoolean("pause", true).commit();
		Dialer d = dialer("1");
		// The pause setting opens the dialer already paused, with dial still enabled.
		assertEquals("Resume", text(d, R.id.pause));
		assertTrue(d.findViewById(R.id.time).isFocusable());
		assertTrue(d.findViewById(R.id.dial).isEnabled());
	}

	@Test
	public void emptyNumberClosesWithoutATone() {
		prefs.edit().putString("delay", "5").commit();
		// An empty number must close on dial without any tone, as the null number does.
		Dialer d = dialer("");
		d.findViewById(R.id.dial).performClick();
		assertTrue(d.isFinishing());
		assertTrue(tones().isEmpty());
	}

	@Test
	public void widgetTapLeavesTheNotificationAloneWhenNotifyIsOff() {
		int widget = placeWidget();
		shadowOf(awm).getViewFor(widget).findViewById(R.id.widget).performClick();
		startService();
		assertTrue(switchedOn());
		assertNull(notification());
	}

	private ActivityController<ToneDialer> settings() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(app.getPackageName());
		assertEquals(ToneDialer.class.getName(),
			app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
		return Robolectric.buildActivity(ToneDialer.class, launch).setup();
	}

	private Dialer dialer(String number) {
		return Robolectric.buildActivity(Dialer.class,
			new Intent(app, Dialer.class).putExtra("org.cynono.tonedialer.Data", number)).setup().get();
	}

	/** Android gives the call only to the receivers the package manager resolves, enabled ones. */
	private String call(String number) {
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		// A disabled receiver is not resolved and so would get no call, and the number then goes
		// through unchanged.
		if (app.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) return number;
		final String[] result = new String[1];
		// The ordered broadcast starts with the number as result data; this last receiver reads
		// what the app's receivers left, null when one cleared it.
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		// Idling delivers the broadcast and runs the final receiver before result[0] is read.
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	/** Starts the service the last PendingIntent named, as Android would. */
	private void startService() {
		// Takes the intent that the pending intent recorded, and fails with a null pointer if no
		// service start was recorded.
		Intent intent = shadowOf(app).getNextStartedService();
		try {
			// The service class comes from the intent's component; create then start with flags 0
			// and start id 1 runs onStartCommand once.
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Service.class), intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Runs what the service posted, such as the Switched broadcast to the open screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int placeWidget() {
		// Creating the widget runs the provider's update, so the returned id already shows the
		// current state.
		return shadowOf(awm).createWidget(Switcher_AppWidgetProvider.class, R.layout.w_switcher);
	}

	private void assertWidget(int widget, String text, int icon) {
		View v = shadowOf(awm).getViewFor(widget);
		assertEquals(text, ((TextView)v.findViewById(R.id.w_text)).getText().toString());
		// The icon is compared by the resource id its drawable was made from.
		assertEquals(icon, shadowOf(((ImageView)v.findViewById(R.id.w_icon)).getDrawable()).getCreatedFromResId());
	}

	private void setSwitch(boolean on) {
		app.getPackageManager().setComponentEnabledSetting(noc, on? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
			: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	private boolean switchedOn() {
		return app.getPackageManager().getComponentEnabledSetting(noc)
			== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	private Notification notification() {
		// The app's notification has id 1; the result is null when none is posted.
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox)a.findViewById(id)).isChecked();
	}

	private static List<Integer> tones() {
		List<Integer> types = new ArrayList<>();
		// Keeps just each tone's type, in the order played, for comparison with the DTMF
		// constants.
		for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) types.add(t.type());
		return types;
	}

	/** The dialer's timers run on real time and post to the paused main looper. */
	private static void waitFor(BooleanSupplier done) {
		// Allows 10 s of real time before failing with "timed out".
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Timer callbacks land on the paused main looper and run only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets real time pass for the dialer's timers between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
