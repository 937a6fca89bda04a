package com.telralor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher does: `mvn -q test -Dtest=Start`. The splash
 * shows for 3 s, then the menu that it opens prints its categories.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		System.out.println("splash shown");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity menu = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView list = menu.findViewById(R.id.listtype);
		ListAdapter adapter = list.getAdapter();
		System.out.println("menu (" + menu.getString(R.string.app_name) + "):");
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView label = adapter.getView(i, null, list).findViewById(R.id.infoItem);
			System.out.println("  " + label.getText());
		}
	}
}
