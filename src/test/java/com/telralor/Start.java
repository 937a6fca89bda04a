package com.telralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as the launcher does: `mvn -q test -Dtest=Start`. The splash
 * shows for 3 s, then the menu that it opens prints its categories and any update offer, and the
 * first category prints the items that the content server (stubs/server) sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		System.out.println("splash shown");
		// Three seconds reaches the splash's delay, so its menu intent is then queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity menu = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView list = menu.findViewById(R.id.listtype);
		printLabels("menu (" + menu.getString(R.string.app_name) + "):", list.getAdapter());
		settle();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("update offer: " + (update == null ? "none" : shadowOf(update).getTitle()));
		// Position 0 opens the first category, whose Showlist is built from the intent the menu
		// queued.
		shadowOf(list).performItemClick(0);
		Showlist showlist = Robolectric.buildActivity(Showlist.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		settle();
		printLabels("first category:", ((GridView) showlist.findViewById(R.id.list_goods)).getAdapter());
	}

	/** Prints the title, then the label of each of the adapter's items (none if it has no adapter). */
	static void printLabels(String title, ListAdapter adapter) {
		System.out.println(title);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Menu rows and grid cells both hold their label in R.id.infoItem, so one loop prints
			// either.
			TextView label = adapter.getView(i, null, null).findViewById(R.id.infoItem);
			System.out.println("  " + label.getText());
		}
	}

	/** Lets the background fetches finish and their results reach the screen. */
	static void settle() throws InterruptedException {
		// Fetches run on background threads here, so ten rounds of 100 ms, about one second, give
		// them time, and each idle delivers what they posted; a slower server shows as missing
		// output, not a failure.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
