/*
 * Drives AudioCacheService under Robolectric against a real HTTP server on loopback, and checks
 * downloads, deletes, saves, loads, merges and evictions through the broadcasts sent and the files
 * left behind. The server answers by path prefix: /err/ fails with 500, /html/ sends an HTML
 * content type, /slow/ stops after 100 bytes until release opens, and any other path sends the
 * whole body as audio. Commands go in through start() or through the service's own methods.
 * runServices() then runs any service the code started, and await() polls until the expected state
 * appears.
 */
package com.de.abril.mantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.de.abril.mantap.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Action and broadcast names both start with A, and extra keys start with X.
	 */
	static final String A = "com.de.abril.mantap.AudioCache.", X = "com.de.abril.mantap.extra.";
	/**
	 * All zero bytes; only the length matters, as the size a finished download must reach.
	 */
	static final byte[] BODY = new byte[20000];

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> got = new ArrayList<>();
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	/**
	 * Holds one controller per started service class, so later starts reach the same instance, as
	 * they would on a device.
	 */
	final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
	/**
	 * Opened at most once per test. tearDown opens it too, so no slow handler is left waiting out
	 * its ten seconds.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	HttpServer server;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	int startId;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/err/")) {
				exchange.sendResponseHeaders(500, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html/") ? "text/html; charset=utf-8" : "audio/mpeg");
				// The declared length is the full body, so a download stopped early falls short of
				// it.
				exchange.sendResponseHeaders(200, BODY.length);
				OutputStream out = exchange.getResponseBody();
				out.write(BODY, 0, 100);
				// Flushing the first 100 bytes lets the client start its download, and reach
				// DOWNLOADING, before the slow path waits.
				out.flush();
				if (path.startsWith("/slow/")) {
					try {
						// If release never opens, the wait ends after ten seconds and the rest of
						// the body is sent anyway.
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						return;
					}
				}
				out.write(BODY, 100, BODY.length - 100);
			}
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// Every broadcast action the tests look at goes into one list, in arrival order.
		for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
			filter.addAction(A + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		newService();
	}

	@After
	public void tearDown() {
		release.countDown();
		controller.destroy();
		// Services created by runServices() are destroyed here along with the one under test.
		running.values().forEach(ServiceController::destroy);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	void newService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	String url(String path) throws Exception {
		InetSocketAddress address = server.getAddress();
		// The multi-argument URI constructor quotes the path and puts an IPv6 host in brackets, so
		// the result is a valid http URL either way.
		return new URI("http", null, address.getAddress().getHostAddress(), address.getPort(), path, null, null).toString();
	}

	void start(String action, String extra, Object value) {
		Intent intent = new Intent(A + "action." + action);
		// Booleans need their own putExtra overload; every other value is passed as a String.
		if (value instanceof Boolean) {
			intent.putExtra(X + extra, (Boolean)value);
		} else {
			intent.putExtra(X + extra, (String)value);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** Plays the system's part: runs each started service, in the instance already running. */
	void runServices() {
		Intent intent;
		// getNextStartedService removes, oldest first, each intent the app passed to startService,
		// until none remain.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<?> started = running.get(cls);
				if (started == null) {
					running.put(cls, started = Robolectric.buildService(cls, intent).create());
				}
				started.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// At most 2000 rounds with a 5 ms sleep each, about ten seconds, before the test fails
			// as timed out.
			assertTrue("timed out", i < 2000);
			runServices();
			// Idling the main looper delivers pending local broadcasts to recorder.
			shadowOf(Looper.getMainLooper()).idle();
			if (!condition.getAsBoolean()) {
				Thread.sleep(5);
			}
		}
	}

	List<Intent> got(String action) {
		return got.stream().filter(i -> i.getAction().equals(A + "broadcast." + action)).collect(Collectors.toList());
	}

	/**
	 * Calls the service method directly and waits for a chosen status, which may be a midway one
	 * such as DOWNLOADING on a /slow/ path.
	 */
	String download(String path, CacheItemStatus end) throws Exception {
		String uri = url(path);
		assertTrue(service.download(uri));
		await(() -> service.getItem(uri).status == end);
		return uri;
	}

	/**
	 * Reads a saved cache file into a map of its own, to check what a save wrote.
	 */
	AudioCacheMap readFile(String fileName) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.read(app, fileName);
		return map;
	}

	/**
	 * The file is expected in the cache directory under the URL's last path segment, holding all
	 * 20000 bytes. A repeat download only broadcasts ALREADY_IN_CACHE and ends the foreground
	 * state. A 500 reply and an HTML reply both end in ERROR with no file, and the first ERROR
	 * names the 500.
	 */
	@Test
	public void downloadLandsInCacheThenAlreadyInCacheAndServerErrorsFail() throws Exception {
		String uri = url("/ok/one.mp3");
		start("DOWNLOAD", "FROM_URI", uri);
		await(() -> got("DOWNLOADED").size() == 1);
		assertEquals(uri, got("DOWNLOADING").get(0).getStringExtra(X + "FROM_URI"));
		CacheItem item = service.getItem(uri);
		assertTrue(item.downloaded);
		assertEquals(CacheItemStatus.DOWNLOADED, item.status);
		File file = new File(item.path);
		assertEquals(new File(service.getCacheDirectory(), "one.mp3"), file);
		assertEquals(BODY.length, file.length());

		assertTrue(service.download(uri));
		await(() -> got("ALREADY_IN_CACHE").size() == 1);
		assertTrue(shadowOf(service).isForegroundStopped());
		String status = download("/err/two.mp3", CacheItemStatus.ERROR);
		String html = download("/html/three.mp3", CacheItemStatus.ERROR);
		await(() -> got("ERROR").size() == 2);
		assertTrue(got("ERROR").get(0).getStringExtra(X + "FILE").contains("500"));
		assertFalse(new File(service.getItemPath(status)).exists() || new File(service.getItemPath(html)).exists());
	}

	/**
	 * The slow server holds the download at DOWNLOADING while it is cancelled. runServices() runs
	 * the command that cancelDownload started, release lets the server finish, and the item must
	 * end CANCELLED with no file and no cache entry.
	 */
	@Test
	public void cancelledDownloadLeavesNoFile() throws Exception {
		String uri = download("/slow/two.mp3", CacheItemStatus.DOWNLOADING);
		service.cancelDownload(uri);
		runServices();
		release.countDown();
		await(() -> service.getItem(uri).status == CacheItemStatus.CANCELLED);
		assertFalse(new File(service.getItemPath(uri)).exists());
		assertFalse(service.hasCachedItem(uri));
	}

	/**
	 * DELETED must carry the file's former path as TO_PATH.
	 */
	@Test
	public void deleteRemovesDownloadedFile() throws Exception {
		String uri = download("/ok/three.mp3", CacheItemStatus.DOWNLOADED);
		String path = service.getItemPath(uri);
		start("DELETE", "FROM_URI", uri);
		await(() -> got("DELETED").size() == 1);
		assertEquals(path, got("DELETED").get(0).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.hasCachedItem(uri));
	}

	/**
	 * A second instance that selects "four" must read back the downloaded flag, progress 42 and
	 * status CANCELLED saved by the first.
	 */
	@Test
	public void savedFileIsLoadedBackByAnotherInstance() throws Exception {
		service.updateItem("u1", 42, CacheItemStatus.CANCELLED);
		service.setItemDownloaded("u1", true);
		start("SAVE_CACHE", "FILENAME", "four");
		await(() -> got("SAVED").size() == 1);
		controller.destroy();
		AudioCacheService.registerMap("four", null);
		newService();
		service.selectCacheFile("four");
		await(() -> got("LOADED").size() == 1);
		CacheItem item = service.getItem("u1");
		assertTrue(item.downloaded);
		assertEquals(42, item.progress);
		assertEquals(CacheItemStatus.CANCELLED, item.status);
	}

	/**
	 * Selecting five-b must save five-a, named in SAVED's FILENAME extra, with u5 marked
	 * downloaded, and u5 must not carry over into five-b.
	 */
	@Test
	public void switchingFilesSavesThePreviousOne() throws Exception {
		service.selectCacheFile("five-a");
		service.setItemDownloaded("u5", true);
		service.selectCacheFile("five-b");
		service.setItemStatus("u6", CacheItemStatus.QUEUED);
		await(() -> got("SAVED").size() == 1);
		assertEquals("five-a", got("SAVED").get(0).getStringExtra(X + "FILENAME"));
		assertTrue(readFile("five-a").isDownloaded("u5"));
		assertFalse(service.hasCachedItem("u5"));
		// five-a's save leaves the change made on five-b unsaved
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		await(() -> got("SAVED").size() == 2);
		assertTrue(readFile("five-b").contains("u6"));
	}

	/**
	 * Switching to six-a saves six-b first. Merging then must load b beside a, delete the six-b
	 * file and leave no map under that name.
	 */
	@Test
	public void mergeAndDeleteJoinsItemsAndRemovesFile() throws Exception {
		service.selectCacheFile("six-b");
		service.setItemDownloaded("b", true);
		service.selectCacheFile("six-a");
		await(() -> got("SAVED").size() == 1);
		service.setItemDownloaded("a", true);
		service.mergeAndDelete("six-b");
		await(() -> got("LOADED").size() == 1 && !app.getFileStreamPath("six-b").exists());
		assertTrue(service.hasCachedItem("a") && service.hasCachedItem("b"));
		assertNull(AudioCacheService.findMap("six-b"));
	}

	/**
	 * The download starts while seven-a is current and finishes after the switch. seven-a's file
	 * must record it as downloaded at the broadcast's TO_PATH, and seven-b must not count it.
	 */
	@Test
	public void downloadForFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
		service.selectCacheFile("seven-a");
		String uri = download("/slow/seven.mp3", CacheItemStatus.QUEUED);
		service.selectCacheFile("seven-b");
		await(() -> got("SAVED").size() == 1);
		release.countDown();
		await(() -> got("DOWNLOADED").size() == 1);
		AudioCacheMap saved = readFile("seven-a");
		assertTrue(saved.isDownloaded(uri));
		assertEquals(got("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"), saved.getPath(uri));
		assertTrue(new File(saved.getPath(uri)).exists());
		assertFalse(service.isItemDownloaded(uri));
	}

	/**
	 * eight.mp3 and dir.mp3 come before a full capacity of new QUEUED items, so both are expected
	 * to be pushed out. eight.mp3's file is gone as soon as the loop ends. dir.mp3 is a non-empty
	 * directory where the download would write, so it fails the download and later gives
	 * unable_to_delete_file.
	 */
	@Test
	public void leastRecentlyUsedFileIsDeletedPastCapacity() throws Exception {
		String evicted = download("/ok/eight.mp3", CacheItemStatus.DOWNLOADED);
		String path = service.getItemPath(evicted);
		File undeletable = new File(service.getCacheDirectory(), "dir.mp3");
		assertTrue(new File(undeletable, "inside").mkdirs());
		download("/ok/dir.mp3", CacheItemStatus.ERROR);
		for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
			service.setItemStatus("u" + i, CacheItemStatus.QUEUED);
		}
		assertFalse(new File(path).exists());
		await(() -> got("DELETED").size() == 1 && got("ERROR").size() == 2);
		assertEquals(evicted, got("DELETED").get(0).getStringExtra(X + "FROM_URI"));
		assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
				got("ERROR").get(1).getStringExtra(X + "ERROR_MESSAGE"));
		assertFalse(service.isItemDownloaded(evicted));
	}

	/**
	 * Three status writes are made, yet only two STATUS_CHANGE broadcasts are expected, the last
	 * carrying DOWNLOADED. A repeated QUEUED must still raise progress to 6, and the cancel at the
	 * end must start no service.
	 */
	@Test
	public void boundQueriesAndStatusChanges() throws Exception {
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
		String uri = url("/music/song.mp3");
		assertEquals(CacheItemStatus.READY, bound.getItem(uri).status);
		assertFalse(bound.isItemDownloaded(uri));
		bound.updateItem(uri, 5, CacheItemStatus.QUEUED);
		bound.updateItem(uri, 6, CacheItemStatus.QUEUED);
		// For a QUEUED item the two queries differ: isItemDownloaded is true and hasCachedItem is
		// false.
		assertTrue(bound.isItemDownloaded(uri));
		assertFalse(bound.hasCachedItem(uri));
		assertEquals(6, bound.getItem(uri).progress);
		bound.setItemStatus(uri, CacheItemStatus.DOWNLOADED);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> changes = got("STATUS_CHANGE");
		assertEquals(2, changes.size());
		assertEquals("DOWNLOADED", changes.get(1).getStringExtra(X + "STATUS"));
		assertEquals(uri, changes.get(1).getStringExtra(X + "FILE"));
		bound.cancelDownload(uri);
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals("", bound.getItemName(uri));
	}

	/**
	 * Selecting a file that does not exist yet gives the first ERROR. ONLY_IF_CHANGED must start a
	 * save only after a change. Once a failed save raises the second ERROR, the next
	 * ONLY_IF_CHANGED must still start one.
	 */
	@Test
	public void onlyIfChangedSavesDirtyCacheAndFailedSaveStaysDirty() throws Exception {
		service.selectCacheFile("dirty");
		await(() -> got("ERROR").size() == 1);
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		assertNull(shadowOf(app).peekNextStartedService());
		service.setItemStatus("u", CacheItemStatus.QUEUED);
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		await(() -> got("SAVED").size() == 1);
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		assertNull(shadowOf(app).peekNextStartedService());
		// The service counts a change in the millisecond of the save as saved
		long saved = System.currentTimeMillis();
		await(() -> System.currentTimeMillis() > saved);

		File file = app.getFileStreamPath("dirty");
		// delete() followed by mkdirs() leaves a non-empty directory where the file was, so the
		// next save cannot write it.
		assertTrue(file.delete() && new File(file, "inside").mkdirs());
		service.setItemStatus("u", CacheItemStatus.READY);
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		await(() -> got("ERROR").size() == 2);
		start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		assertNotNull(shadowOf(app).peekNextStartedService());
	}

	/**
	 * A file holding only "{" cannot be parsed and gives one ERROR. A missing merge source is
	 * recorded as notfound_missing in the AudioCacheService preferences, so asking again starts
	 * nothing and adds no ERROR.
	 */
	@Test
	public void unreadableAndMissingFiles() throws Exception {
		try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
			out.write("{".getBytes());
		}
		service.selectCacheFile("bad");
		await(() -> got("ERROR").size() == 1);
		service.mergeAndDelete("missing");
		await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_missing", false));
		service.mergeAndDelete("missing");
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(1, got("ERROR").size());
	}
}
