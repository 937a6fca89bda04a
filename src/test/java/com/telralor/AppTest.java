package com.telralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app's screens as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The server a test started last, from ContentServer or gatedFile; a test that starts another
	 * reassigns it, so it must stop the earlier one itself first.
	 */
	private HttpServer server;
	/** Lets gatedFile send the rest of one answer per permit. */
	private final Semaphore gate = new Semaphore(0);

	/** AsyncTasks run their background part at once; their results wait for idle(). */
	@Before
	public void runTasksAtOnce() {
		// Runnable::run runs each task on the thread that calls execute, so a fetch finishes
		// before the click or setup that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// Releasing permits first unblocks any handler still waiting to send its last 10 bytes;
		// ten covers every answer a test here leaves waiting.
		gate.release(10);
		if (server != null) server.stop(0);
	}

	/** The intent the splash sends: any extras select the menu. */
	static Intent menuIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("t", "2");
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views and adapters exist on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static Showlist openCategory(String t) {
		Showlist showlist = start(Showlist.class, new Intent(RuntimeEnvironment.getApplication(), Showlist.class).putExtra("t", t));
		idle();
		return showlist;
	}

	static GridView grid(Showlist showlist) {
		return showlist.findViewById(R.id.list_goods);
	}

	static void idle() {
		// Runs main-looper tasks that are due now; delayed ones, such as the splash's, need
		// idleFor to move the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int pictureWidth(View image) {
		// Works only when the view holds a BitmapDrawable; the width shows the scale the picture
		// was decoded at.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	static Down openDown() {
		Down down = start(Down.class, new Intent(RuntimeEnvironment.getApplication(), Down.class));
		idle();
		return down;
	}

	static View app(Down down, int position) {
		ListView list = down.findViewById(R.id.downlist);
		// Asks the adapter for the row directly, with no layout pass, so a row can be read and
		// clicked without measuring the list.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int shown(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	static File downloaded(String name) {
		// Where a download of name is written; for "../x" this path leads to x.apk at the storage
		// root, which the last test checks stays absent.
		return new File(Environment.getExternalStorageDirectory() + "/youxidownload/" + name + ".apk");
	}

	/** Lets the download thread run, delivering its progress, until done holds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms, about 5 s; each round's idle() delivers what the download
		// thread posted before done is asked again.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** An app list as the server sends it, of apps with these names that all download from url. */
	static String apps(String url, String... names) {
		StringJoiner info = new StringJoiner(",", "{\"info\":[", "]}");
		for (int i = 0; i < names.length; i++) {
			// Ids count from 1, so apps(u, "a", "b") gives ids "1" and "2"; names and url go in
			// unescaped, so they must hold no quotes.
			info.add(String.format("{\"id\":\"%d\",\"title\":\"t\",\"description\":\"d\",\"logo\":\"\",\"version\":\"1\","
					+ "\"version2\":\"1\",\"downcount\":\"0\",\"name\":\"%s\",\"url\":\"%s\"}", i + 1, names[i], url));
		}
		return info.toString();
	}

	/**
	 * Serves size bytes at any path, as server, with or without their length; the last 10 bytes of
	 * each answer wait for a permit of gate. Returns the file's url.
	 */
	String gatedFile(int size, boolean sayLength) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Length 0 makes HttpServer send the body chunked with no Content-Length, so the
			// client can't know the total.
			ex.sendResponseHeaders(200, sayLength ? size : 0);
			OutputStream body = ex.getResponseBody();
			// size must be at least 10; with 2048, 2038 bytes go out at once, the point where the
			// tests wait for the bar to read 99.
			body.write(new byte[size - 10]);
			// Flushing before the wait makes the first part reach the client while the handler is
			// blocked.
			body.flush();
			gate.acquireUninterruptibly();
			body.write(new byte[10]);
			body.close();
		});
		// A thread per answer, so two answers held at the gate don't stop each other; by default
		// handlers run one at a time on the server's own thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/f";
	}

	@Test
	public void splashOpensTheMenuAfterThreeSecondsAndCountsTheStartWhenConnected() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1, ShadowLog.getLogsForTag("MobileProbe").size());
		// 2900 ms leaves the splash's delayed start pending; the next 100 ms reaches 3000 and it
		// fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(next(splash));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent menu = next(splash);
		assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
		assertNotNull(menu.getStringExtra("t"));
		assertTrue(splash.isFinishing());

		offline();
		MainActivity quit = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Still the one log from the first splash: starting offline makes no startStatistic call.
		assertEquals(1, ShadowLog.getLogsForTag("MobileProbe").size());
		quit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After confirming exit no menu starts, even once the 3000 ms have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(next(quit));
	}

	@Test
	public void menuListsTheCategoriesAndOpensOne() {
		MainActivity menu = start(MainActivity.class, menuIntent());
		ListView list = menu.findViewById(R.id.listtype);
		assertEquals(10, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("射击", text(row, R.id.infoItem));
		assertEquals(R.drawable.t103, shown(row.findViewById(R.id.imgItem)));

		// Position 2 carries category "103", the same number as its icon t103 and the list's
		// banner b103.
		shadowOf(list).performItemClick(2);
		Intent intent = next(menu);
		assertEquals(Showlist.class.getName(), intent.getComponent().getClassName());
		assertEquals("103", intent.getStringExtra("t"));
		offline();
		Showlist showlist = start(Showlist.class, intent);
		assertEquals(R.drawable.b103, shown(showlist.findViewById(R.id.imglisttype)));
		assertEquals("全部", ((TextView) showlist.findViewById(R.id.tvselect)).getText().toString());
	}

	@Test
	public void helpShowsTheVersionAndOpensTheLinks() {
		MainActivity menu = start(MainActivity.class, menuIntent());
		menu.findViewById(R.id.imgask).performClick();
		Intent intent = next(menu);
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		About about = start(About.class, intent);
		assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.txtver)).getText().toString());
		about.findViewById(R.id.imgabout1).performClick();
		assertEquals("1", next(about).getStringExtra("t"));
		about.findViewById(R.id.imgabout4).performClick();
		Intent link = next(about);
		assertEquals(Web.class.getName(), link.getComponent().getClassName());
		assertEquals("2", link.getStringExtra("t"));

		Web web = start(Web.class, link);
		assertEquals("意见反馈", ((TextView) web.findViewById(R.id.webtitle)).getText().toString());
		WebView page = web.findViewById(R.id.bbsview);
		assertEquals("http://127.0.0.1:8089/feedback", shadowOf(page).getLastLoadedUrl());
		// Two history entries let the first back go back in the page instead of closing; after
		// that goBack the second back finishes the activity.
		shadowOf(page).pushEntryToHistory("http://127.0.0.1:8089/feedback");
		shadowOf(page).pushEntryToHistory("http://127.0.0.1:8089/bbs");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(web.isFinishing());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(web.isFinishing());
	}

	@Test
	public void newAppBannerShowsUntilTappedOnce() {
		MainActivity menu = start(MainActivity.class, menuIntent());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.laynewapp).getVisibility());
		menu.findViewById(R.id.imgtj).performClick();
		assertEquals(Down.class.getName(), next(menu).getComponent().getClassName());
		// A new menu instance still hides the banner, so the tap is kept beyond the activity that
		// saw it.
		MainActivity again = start(MainActivity.class, menuIntent());
		assertEquals(View.GONE, again.findViewById(R.id.laynewapp).getVisibility());
	}

	@Test
	public void backOnTheMenuAsksBeforeClosing() {
		MainActivity menu = start(MainActivity.class, menuIntent());
		// This constructor sets repeat count 1; a repeated back press opens no dialog.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(menu.isFinishing());
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void categoryGridFetchesOnceThenShowsTheStoredRow() throws Exception {
		// This open, with no server running, must not keep the next one from fetching once the
		// server is up.
		openCategory("101");
		server = ContentServer.start();
		GridView grid = grid(openCategory("101"));
		assertEquals(3, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("街头格斗", text(cell, R.id.infoItem));
		assertEquals(100, pictureWidth(cell.findViewById(R.id.imgItem)));

		server.stop(0);
		// With the server stopped, the three items still show, taken from what the previous open
		// stored.
		assertEquals(3, grid(openCategory("101")).getAdapter().getCount());

		offline();
		openCategory("102");
		assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filterMenuRefetchesTheGridForTheLastChosenValue() throws Exception {
		server = ContentServer.start();
		Showlist showlist = openCategory("101");
		showlist.findViewById(R.id.tvselect).performClick();
		PopupWindow menu = latestPopup();
		assertTrue(menu.isShowing());
		// Two choices in a row: the grid and label must follow the second, btn3.
		menu.getContentView().findViewById(R.id.btn2).performClick();
		showlist.findViewById(R.id.tvselect).performClick();
		menu.getContentView().findViewById(R.id.btn3).performClick();
		idle();
		assertFalse(menu.isShowing());
		assertEquals("最热", ((TextView) showlist.findViewById(R.id.tvselect)).getText().toString());
		GridView grid = grid(showlist);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("街头格斗", text(grid.getAdapter().getView(0, null, grid), R.id.infoItem));
	}

	@Test
	public void tappingAnItemShowsItsDetailLayerUntilTouched() throws Exception {
		server = ContentServer.start();
		GridView grid = grid(openCategory("101"));
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
		idle();
		PopupWindow layer = latestPopup();
		assertTrue(layer.isShowing());
		View detail = layer.getContentView();
		assertEquals("功夫大师", text(detail, R.id.infoshow));
		assertEquals(110, pictureWidth(detail.findViewById(R.id.imgshow)));
		detail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(layer.isShowing());
	}

	@Test
	public void menuOffersTheUpdateOnlyWhenTheServerNamesANewerVersion() throws Exception {
		// No server, so the version fetch fails and no dialog may appear.
		start(MainActivity.class, menuIntent());
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server = ContentServer.start();
		MainActivity menu = start(MainActivity.class, menuIntent());
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新的版本更新", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent browser = next(menu);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.update.example", browser.getDataString());

		// Each menu start asks for the version again, so this third start offers the update once
		// more.
		start(MainActivity.class, menuIntent());
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void recommendedAppsComeFromTheServerThenFromTheStoredList() throws Exception {
		// No server is running yet; a failed fetch gives the same network-failure toast as having
		// no connection.
		openDown();
		assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());

		server = ContentServer.start();
		View app = app(openDown(), 0);
		idle();
		assertEquals("方块消除", text(app, R.id.title));
		assertEquals("120人下载", text(app, R.id.downcount));
		assertEquals("经典的方块消除游戏，简单好玩", text(app, R.id.desp));
		assertEquals(60, pictureWidth(app.findViewById(R.id.logo)));

		server.stop(0);
		// Row 1 comes from the list stored by the previous, served open.
		assertEquals("极速赛车", text(app(openDown(), 1), R.id.title));
	}

	@Test
	public void aFailedDownloadSaysSoThenTheNextFillsTheBarInstallsAndCountsTheApp() throws Exception {
		server = ContentServer.start();
		Down down = openDown();
		View app = app(down, 0);
		ImageView button = app.findViewById(R.id.imginstall);
		// The list is loaded, but the apk request now finds nothing listening.
		server.stop(0);
		button.performClick();
		waitFor(() -> "下载失败!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.download, shown(button));

		server = ContentServer.start();
		button.performClick();
		assertEquals(R.drawable.cannel, shown(button));
		// Tag "3" marks a finished download, "2" a running one and "1" one cancelled, as the next
		// test shows.
		waitFor(() -> "3".equals(button.getTag()));
		assertEquals(100, ((ProgressBar) app.findViewById(R.id.downloadProgressBar)).getProgress());
		assertEquals(R.drawable.install, shown(button));
		assertEquals(4268, downloaded("fangkuai").length());

		button.performClick();
		idle();
		Intent install = next(down);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(downloaded("fangkuai")), install.getData());
		// The install click also counted the app, taking its downcount from 120, as shown in the
		// previous test, to 121.
		assertTrue(Common.file_get_contents("http://127.0.0.1:8089/apps").contains("\"downcount\":\"121\""));
	}

	@Test
	public void twoDownloadsRunSideBySideAndShowInstallOnlyWhenComplete() throws Exception {
		Down down = openDown();
		// getData takes a list straight from the test, in place of the fetched one; both apps
		// download from the same gated url.
		down.getData(apps(gatedFile(2048, true), "first", "second"));
		View first = app(down, 0), second = app(down, 1);
		ImageView firstButton = first.findViewById(R.id.imginstall), button = second.findViewById(R.id.imginstall);
		ProgressBar firstBar = first.findViewById(R.id.downloadProgressBar), bar = second.findViewById(R.id.downloadProgressBar);
		firstButton.performClick();
		// 99 is where the first answer stalls at the gate, 2038 of 2048 bytes.
		waitFor(() -> firstBar.getProgress() == 99);
		button.performClick();
		waitFor(() -> bar.getProgress() == 99);
		assertEquals(99, firstBar.getProgress());
		assertEquals("2", firstButton.getTag());
		assertEquals("2", button.getTag());
		assertTrue(downloaded("first").exists());

		firstButton.performClick();
		assertFalse(downloaded("first").exists());
		assertEquals(0, firstBar.getProgress());
		assertEquals(R.drawable.download, shown(firstButton));
		// Two permits: one lets the second answer finish, the other the cancelled first one, whose
		// last bytes must not bring its file back.
		gate.release(2);
		waitFor(() -> "3".equals(button.getTag()));
		assertEquals(2048, downloaded("second").length());
		assertEquals("1", firstButton.getTag());
		assertFalse(downloaded("first").exists());
	}

	@Test
	public void downloadsWithNoLengthOrOver21MbComplete() throws Exception {
		Down down = openDown();
		// 22,000,000 times 100 passes Integer.MAX_VALUE, 2,147,483,647, as any count from
		// 21,474,837 bytes up does, so a percentage taken as bytes * 100 in int would overflow
		// here.
		down.getData(apps(gatedFile(22_000_000, true), "large"));
		View app = app(down, 0);
		ImageView large = app.findViewById(R.id.imginstall);
		ProgressBar bar = app.findViewById(R.id.downloadProgressBar);
		large.performClick();
		waitFor(() -> bar.getProgress() == 99);
		// The large answer takes one of the two permits; the other is left for the unsized answer
		// below, which needs no release of its own.
		gate.release(2);
		waitFor(() -> "3".equals(large.getTag()));
		assertEquals(22_000_000, downloaded("large").length());

		// The first gated server stops here; gatedFile then starts another and keeps it in server.
		server.stop(0);
		// Sent chunked with no length, so completion is checked by the tag and the file's size,
		// not the bar.
		down.getData(apps(gatedFile(2048, false), "unsized"));
		ImageView unsized = app(down, 0).findViewById(R.id.imginstall);
		unsized.performClick();
		waitFor(() -> "3".equals(unsized.getTag()));
		assertEquals(2048, downloaded("unsized").length());
	}

	@Test
	public void aNameOutsideTheDownloadFolderFailsAndWritesNothing() {
		Down down = openDown();
		// In downloaded's form "../x" would give youxidownload/../x.apk, that is x.apk at the
		// storage root.
		down.getData(apps("http://127.0.0.1:8089/files/fangkuai.apk", "../x"));
		ImageView button = app(down, 0).findViewById(R.id.imginstall);
		button.performClick();
		assertEquals("下载失败!", ShadowToast.getTextOfLatestToast());
		assertNull(button.getTag());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "x.apk").exists());
	}
}
