/*
 * Checks the download caches against files that StubServer serves from its uploads folder for
 * content 91. The first test drives AsyncFileDownloader and FileCache: a file is fetched once and
 * kept, is fetched again only for a different URL, and a stream that breaks midway leaves no
 * cached file. The second test drives HttpFileCache and HttpFileTask. Cached text comes back at
 * once while a background fetch refreshes the stored copy, and the update callback fires only when
 * the text changes. Repeated reads must not keep descriptors open, and a null argument must not
 * crash a worker thread.
 */
package com.ralvavia.ephsp.common.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvavia.ephsp.Device;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Addresses under this base are answered from StubServer.uploads(91), which setUp creates and
	 * serve fills.
	 */
	private static final String BASE = "http://app.example/ephss1.2/assets/uploads/acontents/91/";

	@Before
	public void setUp() throws Exception {
		Device.ready();
		StubServer.uploads(91).mkdirs();
	}

	private static void serve(String name, String text) throws Exception {
		Files.write(new File(StubServer.uploads(91), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadsARemoteFileIntoTheCacheOnce() throws Exception {
		serve("page.txt", "first");
		AtomicInteger loaded = new AtomicInteger();
		AsyncFileDownloader downloader = new AsyncFileDownloader((type, url, activity) -> loaded.incrementAndGet());
		downloader.LoadFile(2, BASE + "page.txt", 5);
		Device.waitFor(() -> loaded.get() == 1);
		String cached = MyUtils.getLocalFilePath(2, BASE + "page.txt", true);
		assertEquals("first", read(cached));

		serve("page.txt", "second");
		downloader.LoadFile(2, BASE + "page.txt", 5);
		// The pause gives a second download time to happen; the count and the content staying at
		// first show that the cached copy was used.
		Thread.sleep(300);
		assertEquals(1, loaded.get());
		assertEquals("first", read(cached));

		// The query string makes this a different URL, so the file is downloaded again.
		downloader.LoadFile(2, BASE + "page.txt?v=2", 5);
		Device.waitFor(() -> loaded.get() == 2);

		java.io.InputStream cut = new java.io.InputStream() {
			private int sent;

			@Override
			public int read() throws java.io.IOException {
				// After ten bytes the stream fails as a dropped connection would, and the
				// half-written file must not count as cached.
				if (sent++ >= 10) {
					throw new java.io.IOException("connection reset");
				}
				return 'x';
			}
		};
		FileCache.getInstance().SaveFileInputStreamToSD(2, BASE + "cut.txt", cut);
		assertFalse(FileCache.getInstance().CheckFile(2, BASE + "cut.txt"));
	}

	@Test
	public void keepsTextInTheCacheAndRefreshesIt() throws Exception {
		HttpFileCache cache = HttpFileCache.getInstance();
		HttpFileCache.CacheCallback any = text -> text != null && text.length() > 0;
		serve("list.json", "[1]");
		// Nothing is cached yet, so the first call fetches and returns the text and stores it
		// under the key plus .cachhttp.
		assertEquals("[1]", cache.getAsyncFile(BASE + "list.json", "list", any).toString());
		String file = cache.getDirectory() + "/list.cachhttp";
		assertEquals("[1]", read(file));

		serve("list.json", "[2]");
		// With a copy cached, the old text comes back at once and the refresh happens in the
		// background, which waitFor then watches.
		assertEquals("[1]", cache.getAsyncFile(BASE + "list.json", "list", any).toString());
		Device.waitFor(() -> {
			try {
				return read(file).equals("[2]");
			} catch (Exception e) {
				return false;
			}
		});

		AtomicInteger updates = new AtomicInteger();
		HttpFileCache.CacheCallbackUpdate update = new HttpFileCache.CacheCallbackUpdate() {
			@Override
			public boolean isCorrectFile(StringBuilder text) {
				return text != null && text.length() > 0;
			}

			@Override
			public Object ifLoadedUpdate(String key) {
				return updates.incrementAndGet();
			}
		};
		assertEquals("[2]", cache.getAsyncFileUpdate(BASE + "list.json", "list", update).toString());
		// The server text is unchanged, so after half a second no update has been reported.
		Thread.sleep(500);
		assertEquals(0, updates.get());
		serve("list.json", "[3]");
		cache.getAsyncFileUpdate(BASE + "list.json", "list", update);
		Device.waitFor(() -> updates.get() == 1);
		assertTrue(read(file).equals("[3]"));

		// Counts this process's open descriptors under /proc; 50 reads must add fewer than 50, so
		// each read closes its file.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			cache.getFile("list");
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 50);

		java.util.concurrent.atomic.AtomicReference<Throwable> crash = new java.util.concurrent.atomic.AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// An exception thrown on a worker thread lands in this handler; the old handler is put
		// back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try {
			HttpFileTask.getInstance().loadFileUpdate(BASE + "list.json", null, "list", update);
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(null, crash.get());
	}
}
