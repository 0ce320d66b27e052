/*
 * Opens the first activity the package manager resolves for MAIN/LAUNCHER in this package and
 * prints its view tree, one line per view. Each line shows the view's class and, where present,
 * its id entry name, its text or empty-text hint, a check mark and progress over max with its
 * content description. Children are printed depth first, two spaces deeper than their parent.
 */
package org.cynono.tonedialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): Robolectric as the phone's launcher opens the activity that the manifest
 * names for MAIN/LAUNCHER and prints what its screen shows. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(app.getPackageName());
		// Takes the first match and throws if no launcher activity is resolved.
		ActivityInfo info = app.getPackageManager().queryIntentActivities(intent, 0)
			.get(0).activityInfo;
		// The intent names the resolved class, as the launcher would send it.
		intent.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(
			Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
		System.out.println("== " + info.loadLabel(app.getPackageManager()));
		// Starts at the content frame, so only the activity's own layout is printed.
		print(activity.findViewById(android.R.id.content), "");
	}

	private static void print(View v, String indent) {
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		// Views without a positive id get no name.
		if (v.getId() > 0) line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
		if (v instanceof TextView) {
			TextView tv = (TextView)v;
			line.append(" \"").append(tv.getText()).append('"');
			// The hint is added only when the field is empty and has one.
			if (tv.getText().length() == 0 && tv.getHint() != null) line.append(" (").append(tv.getHint()).append(')');
		}
		if (v instanceof CompoundButton) line.append(((CompoundButton)v).isChecked()? " [x]": " [ ]");
		if (v instanceof ProgressBar) line.append(' ').append(((ProgressBar)v).getProgress())
			.append('/').append(((ProgressBar)v).getMax()).append(" (").append(v.getContentDescription()).append(')');
		System.out.println(line);
		if (v instanceof ViewGroup) {
			// Recurses into each child with two more spaces of indent.
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) print(((ViewGroup)v).getChildAt(i), indent + "  ");
		}
	}
}
