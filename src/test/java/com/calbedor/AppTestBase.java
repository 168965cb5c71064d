/*
 * A base for Robolectric tests that run the real app against a local StubServer. Before each test
 * it starts the server once per JVM, recopies the site files, clears the app's storage and points
 * the JVM's HTTP proxy at the server. After each test it runs the main looper until no thread
 * executes app code, then empties the static caches. The helpers drive the app from there: waitFor
 * alternates looper idling with polling, launch and follow start activities the way the system
 * would, and find, shownList and texts search view trees for assertions.
 */
package com.calbedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.SplashActivity;
import com.calbedor.cssn.czb.WCMMainActivity;
import com.calbedor.persistent.Document;
import com.calbedor.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Runs the app against the stub server: a fresh copy of stubs/data per test (so a test may change
 * the site), the JVM's proxy pointed at the server, and helpers that let the app's worker threads
 * and main-looper messages run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public abstract class AppTestBase {
	// Static so the server and its folder live across all tests in this JVM; only their contents
	// are refreshed per test.
	protected static File site;
	private static int port;

	@Before
	public void startServer() throws Exception {
		if (site == null) {
			site = Files.createTempDirectory("site").toFile();
			// The port returned here is the one the proxy settings below point at.
			port = StubServer.start(0, site);
		}
		// Files that exist in stubs/data overwrite their copies, so edits an earlier test made
		// through writeSite are undone before this test runs.
		copy(new File("stubs/data").toPath(), site.toPath());
		// a fresh install: no files left on external storage by an earlier test
		com.calbedor.util.FileHelper.deleteDir(new File(com.calbedor.util.FilePathHelper.getProjectFilePath()));
		// Plain HTTP requests made through the JVM's standard networking honour these properties,
		// so the app's absolute addresses reach the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void clearStatics() {
		// the app's worker threads end within this test, so that none posts into the next test's setup
		long end = System.currentTimeMillis() + 5000;
		// Allows up to 5 s of main-looper time, so worker threads waiting on posted work can
		// finish; after that the test moves on regardless.
		while (System.currentTimeMillis() < end && !appThreadsEnded()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// These static caches would otherwise carry one test's config and list types into the next
		// test.
		com.calbedor.cssn.manage.ServerConfigInfoHelper.m_oConfigInfo.clear();
		com.calbedor.listtype.ListTypeHelper.m_oListType.clear();
	}

	/** No thread but the test's own runs the app's code. */
	protected static boolean appThreadsEnded() {
		// A thread counts as app work when any frame of its stack belongs to a com.calbedor class.
		// The current thread is excluded because it is running this very check.
		return Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
				&& Stream.of(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.calbedor.")));
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk visits a directory before its contents, so each folder is created before
			// files are copied into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Writes a file of the stub site, e.g. "wcm-server.example/lmt.txt". */
	protected static void writeSite(String path, String content) throws Exception {
		// The path is relative to the site root, so the host folder comes first; an existing file
		// is overwritten.
		Files.write(new File(site, path).toPath(), content.getBytes("UTF-8"));
	}

	/** Lets worker threads and the main looper run until the condition holds (or fails after 20 s). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first lets queued main-looper work, such as results posted by worker threads,
			// run before each check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Boolean ok;
			try {
				ok = condition.call();
			} catch (RuntimeException e) {
				// A RuntimeException, for example from a view that does not exist yet, counts as
				// not ready rather than failing the test.
				ok = false;
			}
			if (Boolean.TRUE.equals(ok)) {
				return;
			}
			// The deadline is checked after the condition, so a condition that holds on the last
			// poll still passes. The sleep gives worker threads real time to progress.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** Taps the launcher icon: starts SplashActivity and follows it into the activity it opens. */
	protected static <T extends Activity> T launch(Class<T> expected) throws Exception {
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash may start its next screen some time after setup, so the test waits until a
		// started intent is recorded.
		waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		return follow(splash.get(), expected);
	}

	/** Starts the activity that `from` started last, as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		Intent next = shadowOf(from).peekNextStartedActivity();
		if (next == null) {
			throw new AssertionError("nothing started from " + from);
		}
		// Consumes the intent so that a later peek or follow sees the next one.
		shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Taps the main screen's row of the given document and starts the screen that the tap opens. */
	protected static <T extends Activity> T tapDocument(WCMMainActivity main, int docId, Class<T> cls) throws Exception {
		// Waits for at least 20 rows so that the target document's row has been loaded before the
		// search.
		waitFor(() -> shownList(main) != null && shownList(main).getCount() >= 20);
		ListView list = shownList(main);
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Document && ((Document) adapter.getItem(i)).getId() == docId) {
				// The position is passed as the id as well.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return follow(main, cls);
			}
		}
		throw new AssertionError("no row for " + docId);
	}

	/** The first list on screen other than the side menu. */
	protected static ListView shownList(Activity activity) {
		return shownList(activity.getWindow().getDecorView());
	}

	private static ListView shownList(View view) {
		// R.id.list_content is skipped because it belongs to the side menu.
		return find(view, ListView.class, list -> list.isShown() && list.getId() != R.id.list_content);
	}

	/** The 服务 tab's grid of five channels (the ViewPager keeps the 栏目 tab's grid of three shown too). */
	protected static GridView serviceGrid(View view) {
		return find(view, GridView.class, grid -> grid.isShown() && grid.getCount() == 5);
	}

	/** The first view under a view, itself included, of the given type that passes the test. */
	protected static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
		// Depth-first, with the view itself checked before its children, so an outer match wins
		// over a nested one and earlier children win over later ones.
		if (type.isInstance(view) && test.test(type.cast(view))) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Each row of a list as the texts it shows, joined with " | ". */
	protected static List<String> rowTexts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		}
		return out;
	}

	/** Every TextView text under a view, in order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Views that are not VISIBLE, and everything under a group that is not VISIBLE, are
		// skipped, so the result lists only text a user could see.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
