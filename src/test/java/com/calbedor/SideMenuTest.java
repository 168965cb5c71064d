/*
 * Tests the main screen's side menu and the screens it leads to. tapMenu opens the menu, which is
 * held in WCMMainActivity's static list_content, and clicks an entry by its 1-based type. The
 * tests then follow the screen that was started or build it from its intent. Favourites and
 * offline download live in static state that outlives one activity, so every test clears them
 * before and after. Files under the served site are rewritten within tests to change push stamps,
 * lists and documents, and the database is written directly to seed favourites.
 */
package com.calbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.cssn.czb.*;
import com.calbedor.cssn.db.ArticleService;
import com.calbedor.download.OfflineDownload;
import com.calbedor.persistent.Document;
import com.calbedor.push_info.PushService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.DatabaseHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.Tool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The main screen's side menu: favourites, push messages and PushService, search, settings, offline download, day/night, exit. */
public class SideMenuTest extends AppTestBase {
	/**
	 * The folder of the push list and its stamp file within the served site.
	 */
	private static final String PUSH = "wcm-server.example/push/";

	@Before
	@After
	public void resetShared() {
		// Without clearing, the static favourite lists and the download singleton would carry one
		// test's state into the next. Running this after each test as well stops a download left
		// running.
		DocumentService.collectionsList.clear();
		DocumentService.collectionsMap.clear();
		OfflineDownload.getInstance().cancel();
	}

	/** Opens the side menu (again, if the news list hides it) and taps the entry of the given type (1..7). */
	private static View tapMenu(WCMMainActivity main, int type) throws Exception {
		final ListView menu = WCMMainActivity.list_content;
		// taps the menu button whenever the menu is hidden and not animating: the news list's scroll callback may hide it again
		waitFor(() -> {
			// A click is sent only while the menu is hidden and any animation has ended, so a show
			// in progress is never met by a second click.
			if (menu.getVisibility() != View.VISIBLE && (menu.getAnimation() == null || menu.getAnimation().hasEnded())) {
				main.findViewById(R.id.main_menu_iv).performClick();
			}
			// The menu counts as ready only when it is visible and all seven entries are laid out,
			// since getChildAt below needs them.
			return menu.getVisibility() == View.VISIBLE && menu.getChildCount() == 7;
		});
		// Types are 1-based and positions 0-based, so type 2, favourites, is position 1.
		View row = menu.getChildAt(type - 1);
		menu.performItemClick(row, type - 1, type - 1);
		return row;
	}

	private static Activity open(Intent intent) throws Exception {
		// The intent's component must name an Activity subclass.
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps a row of the activity's list and returns the screen class it opened, or the toast it showed. */
	private static String tapRow(Activity activity, int position) {
		ListView list = shownList(activity);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// getShortClassName gives ".DocumentDetailActivity" for classes in the app's package, and
		// substring(1) drops the dot. When no screen was started, the latest toast's text is
		// returned instead.
		return next != null ? next.getComponent().getShortClassName().substring(1) : ShadowToast.getTextOfLatestToast();
	}

	private static String title(View menuRow) {
		return ((TextView) menuRow.findViewById(R.id.title)).getText().toString();
	}

	private static TextView find(View view, String text) {
		// The predicate matches a TextView by its exact text.
		return find(view, TextView.class, shown -> text.equals(shown.getText().toString()));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String search(SearchActivity screen, String text) throws Exception {
		// Clearing earlier toasts first makes the returned text belong to this search.
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.search_value)).setText(text);
		screen.findViewById(R.id.search).performClick();
		// The loading layer hiding marks the search as done, whether it found results or showed a
		// toast.
		waitFor(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void favouritesListSavedDocumentsWithDatesAcrossRestarts() throws Exception {
		Activity detail = tapDocument(launch(WCMMainActivity.class), 1001, DocumentDetailActivity.class);
		detail.findViewById(R.id.collection_btn).performClick();
		detail.onBackPressed();

		WCMMainActivity restarted = launch(WCMMainActivity.class);
		waitFor(() -> DocumentService.collectionsList.size() == 1);
		tapMenu(restarted, 2);
		FavouriteListActivity favourites = follow(restarted, FavouriteListActivity.class);
		// Each row is the title followed by the date written as year, month and day with spaced
		// separators.
		assertEquals("[城市更新行动全面启动 | 2024 年 05 月 20 日]", rowTexts(shownList(favourites)).toString());
		assertEquals("DocumentDetailActivity", tapRow(favourites, 0));
		favourites.findViewById(R.id.back_view).performClick();
		assertTrue(favourites.isFinishing());
	}

	@Test
	public void favouriteOpensEachKindOfDocumentAsRouted() throws Exception {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Six URLs, one per route: an XML article, an HTML page, a PDF file, another web address,
		// an empty URL and a non-HTTP scheme. The expected screens or error toasts below match
		// them by index.
		String[] urls = { "http://wcm-server.example/c10/1001.xml", "http://wcm-server.example/c10/1006.html",
				"http://wcm-server.example/c10/1007.pdf", "http://wcm-server.example/links/page", "", "ftp://wcm-server.example/a.xml" };
		for (int i = 0; i < urls.length; i++) {
			ContentValues row = new ContentValues();
			row.put("document_id", String.valueOf(i + 1));
			row.put("name", "doc" + i);
			row.put("url", urls[i]);
			row.put("channel_id", "10");
			// Rows go straight into collections_tb. After the launch, DocumentService's static
			// list must hold all six, which the wait checks.
			db.getWritableDatabase().insert("collections_tb", null, row);
		}
		db.close();
		WCMMainActivity main = launch(WCMMainActivity.class);
		waitFor(() -> DocumentService.collectionsList.size() == urls.length);
		tapMenu(main, 2);
		FavouriteListActivity favourites = follow(main, FavouriteListActivity.class);
		assertEquals("DocumentDetailActivity", tapRow(favourites, 0));
		assertEquals("DocWebViewActivity", tapRow(favourites, 1));
		assertEquals("FileDocActivity", tapRow(favourites, 2));
		assertEquals("DocWebViewActivity", tapRow(favourites, 3));
		// The empty URL and the ftp URL start nothing, so their rows return toasts, which are
		// compared with the app's error strings.
		assertEquals(favourites.getString(R.string.open_error_doc_link_empty), tapRow(favourites, 4));
		assertEquals(favourites.getString(R.string.open_error_must_http_front), tapRow(favourites, 5));
	}

	@Test
	public void pushListOpensEachPushedMessage() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		tapMenu(main, 3);
		PushListActivity push = follow(main, PushListActivity.class);
		// Three rows are expected, one for each message in the served list.
		waitFor(() -> shownList(push) != null && shownList(push).getCount() == 3);
		assertEquals("[推送：暴雨黄色预警发布, 推送：部分区域停水通知, 推送：防汛工作手册]", rowTexts(shownList(push)).toString());
		for (int i = 0; i < 3; i++) {
			ListView list = shownList(push);
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			// Each started intent is built into its screen to check that the screen opens without
			// finishing.
			Activity opened = open(shadowOf(push).getNextStartedActivity());
			Document doc = (Document) opened.getIntent().getSerializableExtra("doc");
			// Pushed ids run from 90001 to 90003 in list order.
			assertEquals("9000" + (i + 1), String.valueOf(doc.getId()));
			assertFalse(opened.isFinishing());
		}
		push.findViewById(R.id.back_view).performClick();
		assertTrue(push.isFinishing());
	}

	@Test
	public void pushListIsFetchedAgainOnlyWhenItsStampChanges() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		tapMenu(main, 3);
		PushListActivity first = follow(main, PushListActivity.class);
		waitFor(() -> shownList(first) != null && shownList(first).getCount() == 3);
		// The served list gains a new first entry while its stamp file stays the same.
		String list = new String(Files.readAllBytes(new File(site, PUSH + "push_list.xml").toPath()), "UTF-8");
		writeSite(PUSH + "push_list.xml", list.replace("<ds>",
				"<ds>\n <d id=\"90004\" n=\"推送：新消息\" rt=\"2024-05-21 10:00:00\" url=\"http://wcm-server.example/push/90001.xml\" ky=\"\"/>"));

		tapMenu(main, 3);
		PushListActivity same = follow(main, PushListActivity.class);
		// With the stamp unchanged, the app keeps its three-row copy and does not fetch the new
		// list.
		waitFor(() -> shownList(same) != null && shownList(same).getCount() == 3);
		// A new stamp makes the next open fetch the list: four rows, with the new entry first.
		writeSite(PUSH + "listlpt.txt", "2024-05-21 10:00:00");
		tapMenu(main, 3);
		PushListActivity changed = follow(main, PushListActivity.class);
		waitFor(() -> shownList(changed) != null && shownList(changed).getCount() == 4);
		assertEquals("推送：新消息", rowTexts(shownList(changed)).get(0));

		// a list that fails to download under a new stamp is fetched on the next open, the stamp unchanged
		new File(site, PUSH + "push_list.xml").delete();
		// Four rows while the file is gone mean the old copy is kept. Three rows after restoring
		// the file mean that fetch then happened.
		writeSite(PUSH + "listlpt.txt", "2024-05-22 10:00:00");
		tapMenu(main, 3);
		PushListActivity failed = follow(main, PushListActivity.class);
		waitFor(() -> shownList(failed) != null && shownList(failed).getCount() == 4);
		writeSite(PUSH + "push_list.xml", list);
		tapMenu(main, 3);
		PushListActivity retried = follow(main, PushListActivity.class);
		waitFor(() -> shownList(retried) != null && shownList(retried).getCount() == 3);
	}

	@Test
	public void pushServiceStartedBySplashNotifiesNewestMessageWhichOpensIt() throws Exception {
		launch(WCMMainActivity.class);
		// Launching the app starts PushService, so the intent is taken from the application's
		// started services and the service is built from it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, started).create();
		// destroy in finally ends the service even when the wait fails, so it cannot keep running
		// into later tests.
		try {
			// The test expects notification id 1 to carry the newest pushed message.
			waitFor(() -> shadowOf(notifications()).getNotification(1) != null);
		} finally {
			service.destroy();
		}
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals("推送：暴雨黄色预警发布", n.extras.getString(Notification.EXTRA_TEXT));
		// The notification's pending intent is replayed by building the activity it saved.
		Activity opened = open(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(opened instanceof DocumentDetailActivity);
		waitFor(() -> texts(opened.getWindow().getDecorView()).contains("推送：暴雨黄色预警发布"));
	}

	@Test
	public void pushServiceObeysTheSwitchAndNotifiesOnlyWhenTheStampChanges() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		tapMenu(main, 7);
		SettingActivity settings = follow(main, SettingActivity.class);
		// The first click turns pushing off, as the settings test shows through the stored
		// preference.
		settings.findViewById(R.id.info_push_check).performClick();
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
		try {
			// Eleven real seconds pass with pushing off, and no notification may appear in that
			// time.
			Thread.sleep(11000);
			assertNull("switched off", shadowOf(notifications()).getNotification(1));
			settings.findViewById(R.id.info_push_check).performClick();
			waitFor(() -> shadowOf(notifications()).getNotification(1) != null);

			notifications().cancelAll();
			// After cancelAll, 10.5 seconds under an unchanged stamp must bring no new
			// notification.
			Thread.sleep(10500);
			assertNull("same stamp", shadowOf(notifications()).getNotification(1));
			String list = new String(Files.readAllBytes(new File(site, PUSH + "push_list.xml").toPath()), "UTF-8");
			// A new entry that points to an HTML page is appended and the stamp is changed. The
			// notification must then show that entry, and its page opens in the web view screen.
			writeSite(PUSH + "push_list.xml", list.replace("</ds>",
					" <d id=\"90004\" n=\"推送：新消息\" rt=\"2024-05-21 10:00:00\" url=\"http://wcm-server.example/push/90002.html\" ky=\"\"/>\n</ds>"));
			writeSite(PUSH + "listlpt.txt", "2024-05-21 10:00:00");
			waitFor(() -> shadowOf(notifications()).getNotification(1) != null);
		} finally {
			service.destroy();
		}
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals("推送：新消息", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(open(shadowOf(n.contentIntent).getSavedIntent()) instanceof DocWebViewActivity);
	}

	@Test
	public void searchListsMatchesAndWalksThem() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		tapMenu(main, 4);
		SearchActivity search = follow(main, SearchActivity.class);
		search(search, "城市");
		// Eighteen matches are expected for this text.
		assertEquals(18, shownList(search).getCount());
		assertEquals("城市更新行动全面启动 | 2024-05-20 23:00:00", rowTexts(shownList(search)).get(0));
		ListView results = shownList(search);
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		Activity detail = follow(search, DocumentDetailActivity.class);
		// Next walks the search's own result list, so the detail it starts gets the second entry
		// of SearchActivity.documents.
		detail.findViewById(R.id.next_btn).performClick();
		Document next = (Document) shadowOf(detail).getNextStartedActivity().getSerializableExtra("doc");
		assertEquals(SearchActivity.documents.get(1).getTitle(), next.getTitle());
	}

	@Test
	public void searchToastsEmptyTextNoMatchAndOffline() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		tapMenu(main, 4);
		SearchActivity search = follow(main, SearchActivity.class);
		// Empty text and a text with no match each give a toast, no match also leaves the list
		// hidden, and offline mode gives its toast even for text that matches.
		assertEquals(search.getString(R.string.search_content_empty), search(search, ""));
		assertEquals("没有找到任何相关信息", search(search, "zzz"));
		assertFalse(shownList(search) != null && shownList(search).isShown());
		Tool.setOffline(search, true);
		assertEquals(search.getString(R.string.net_error_set_offline), search(search, "城市"));
	}

	@Test
	public void settingsStoreSwitchesAndClearCacheAndHistory() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		// At least 20 rows are waited for so the clicked row exists. Opening row 1 records it in
		// the history that is checked next.
		waitFor(() -> shownList(main) != null && shownList(main).getCount() >= 20);
		ListView docs = shownList(main);
		docs.performItemClick(docs.getAdapter().getView(1, null, docs), 1, 1);
		assertFalse(ArticleService.getAll(main).isEmpty());
		tapMenu(main, 7);
		SettingActivity settings = follow(main, SettingActivity.class);

		settings.findViewById(R.id.info_push_check).performClick();
		// getBoolean defaults to true, so reading false proves the switch wrote false.
		assertFalse(settings.getSharedPreferences(SettingActivity.SWITCH_INFO_PUSH, 0).getBoolean(SettingActivity.IS_PUSH, true));
		settings.findViewById(R.id.offline_state_tv).performClick();
		assertTrue(Tool.isOffline(settings));

		TextView size = (TextView) settings.findViewById(R.id.clear_cache_size_tv);
		// The cache size reads in kb before clearing and 0b after, and the channel 10 folder goes
		// with it.
		assertTrue(size.getText().toString(), size.getText().toString().endsWith("kb"));
		settings.findViewById(R.id.config_clear_layout).performClick();
		waitFor(() -> "0b".equals(size.getText().toString()));
		assertFalse(new File(FilePathHelper.getRootFilePath(), "10").exists());

		settings.findViewById(R.id.config_clear_history_layout).performClick();
		// Clearing the history asks first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ArticleService.getAll(main).isEmpty());
		settings.findViewById(R.id.back_view).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void configAndAboutScreensWork() throws Exception {
		launch(WCMMainActivity.class);
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		assertTrue(texts(config.getWindow().getDecorView()).contains("当前版本：1.0"));
		config.findViewById(R.id.config_offline_layout).performClick();
		assertTrue(Tool.isOffline(config));
		assertEquals(config.getString(R.string.already_open), ((TextView) config.findViewById(R.id.offline_state_tv)).getText());
		config.findViewById(R.id.config_search_layout).performClick();
		// getShortClassName is relative to the app's package, hence the leading dot.
		assertEquals(".SearchActivity", shadowOf(config).getNextStartedActivity().getComponent().getShortClassName());
		config.findViewById(R.id.config_collect_layout).performClick();
		assertEquals(".FavouriteListActivity", shadowOf(config).getNextStartedActivity().getComponent().getShortClassName());
		config.findViewById(R.id.config_about_layout).performClick();
		AboutActivity about = follow(config, AboutActivity.class);
		assertEquals("掌上资讯编辑部 地址：示例市示例路1号 电话：010-00000000\nCopyright © 2024 掌上资讯 版权所有",
				((TextView) about.findViewById(R.id.textview)).getText().toString());
	}

	@Test
	public void offlineDownloadCachesChannelsAndTappingAgainCancels() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		// An attachment already on disk is skipped, not the ones after it.
		File notice = new File(FilePathHelper.getRootFilePath(), "10/1004_notice.pdf");
		notice.getParentFile().mkdirs();
		Files.write(notice.toPath(), "kept".getBytes());
		View row = tapMenu(main, 5);
		// While the run goes on the entry reads cancel download, and it reads offline download
		// again once the run is finished.
		assertEquals(main.getString(R.string.cancel_download), title(row));
		waitFor(() -> OfflineDownload.getInstance().isFinished());
		assertEquals(main.getString(R.string.offline_download), title(row));
		// Notification 101 ends with the system's download-done icon.
		assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(notifications()).getNotification(101).getSmallIcon().getResId());
		// Files from channels 10 and 11 must be on disk: an article, its pictures and its
		// attachments.
		for (String path : new String[] { "10/1004.xml", "10/1004_3.jpg", "10/p1001.jpg", "10/1002_report.pdf", "11/1108.xml" }) {
			assertTrue(path, new File(FilePathHelper.getRootFilePath(), path).exists());
		}
		assertEquals("kept", new String(Files.readAllBytes(notice.toPath())));
		tapMenu(main, 5);
		// Tapping the finished entry starts a new run instead of cancelling, and resetShared
		// cancels that run after the test.
		assertFalse(OfflineDownload.getInstance().isFinished());
	}

	@Test
	public void offlineDownloadOfAListThatCameEmptyFetchesItOnTheNextRun() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		waitFor(() -> shownList(main) != null && shownList(main).getCount() >= 20);
		// three hours on, the channel's list has changed on the server and comes back empty once
		File cached = new File(FilePathHelper.getRootFilePath(), "10/10.documents.xml");
		// The local stamp is older than the server's new one, so the list counts as changed, and
		// the server then answers with an empty body.
		Files.write(new File(cached.getParentFile(), "lastlmt.txt").toPath(), "2024-05-20 08:00:00".getBytes());
		String list = new String(Files.readAllBytes(new File(site, "wcm-server.example/c10/documents.xml").toPath()), "UTF-8");
		writeSite("wcm-server.example/c10/lmt.txt", "2024-05-21 08:00:00");
		writeSite("wcm-server.example/c10/documents.xml", "");
		tapMenu(main, 5);
		waitFor(() -> OfflineDownload.getInstance().isFinished());
		// The list returns with one title changed, so the cached file can show whether it was
		// fetched again.
		writeSite("wcm-server.example/c10/documents.xml", list.replace("城市更新行动全面启动", "新的标题"));
		tapMenu(main, 5);
		tapMenu(main, 5);
		waitFor(() -> OfflineDownload.getInstance().isFinished());
		assertTrue(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("新的标题"));
	}

	@Test
	public void offlineDownloadCancelledMidwayDropsItsNotification() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		View row = tapMenu(main, 5);
		// The second tap follows the first at once and cancels the run before it finishes, and the
		// label reverts straight away.
		tapMenu(main, 5);
		assertEquals(main.getString(R.string.offline_download), title(row));
		waitFor(() -> OfflineDownload.getInstance().isFinished());
		// A cancelled run leaves no notification 101.
		assertNull(shadowOf(notifications()).getNotification(101));
	}

	@Test
	public void dayNightSwitchesThemeColoursAndLabel() throws Exception {
		WCMMainActivity day = launch(WCMMainActivity.class);
		// More than three rows drawn means the list is laid out before the theme switch.
		waitFor(() -> shownList(day) != null && shownList(day).getChildCount() > 3);
		tapMenu(day, 6);
		// Switching the theme brings up a new main activity. The static menu then belongs to that
		// activity, and its context tells it apart from the old one.
		waitFor(() -> WCMMainActivity.list_content.getContext() != day);
		WCMMainActivity night = (WCMMainActivity) WCMMainActivity.list_content.getContext();
		assertTrue(night.isNightTheme());
		waitFor(() -> shownList(night) != null && find(shownList(night), "城市更新行动全面启动") != null);
		assertEquals(night.getResources().getColor(R.color.night_doc_list_item_title_text_color),
				find(shownList(night), "城市更新行动全面启动").getCurrentTextColor());
		waitFor(() -> WCMMainActivity.list_content.getChildCount() == 7);
		// In night mode the menu entry offers day mode, drawn in the night menu colour.
		TextView label = find(WCMMainActivity.list_content, night.getString(R.string.menu_day_mode));
		assertEquals(night.getResources().getColor(R.color.night_menu_text_color), label.getCurrentTextColor());

		tapMenu(night, 6);
		waitFor(() -> WCMMainActivity.list_content.getContext() != night);
		assertFalse(((WCMMainActivity) WCMMainActivity.list_content.getContext()).isNightTheme());
		// Back in day mode, the sixth row (type 6) offers night mode again.
		assertEquals(night.getString(R.string.menu_night_mode), title(WCMMainActivity.list_content.getChildAt(5)));
	}

	@Test
	public void exitClosesEveryOpenScreen() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		tapMenu(main, 7);
		SettingActivity settings = follow(main, SettingActivity.class);
		// The exit item of the main screen's options menu also finishes the settings screen opened
		// from it.
		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
	}
}
