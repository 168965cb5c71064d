/*
 * Robolectric tests that open document screens from the main screen and check what each one shows,
 * which activities it starts, its toasts and the rows it keeps in collections_tb. Most tests call
 * open or article, which launch the main activity and tap a document row; tap then opens more rows
 * from that same main screen. Server content comes from files under site, and some tests rewrite
 * those files before the screen reads them. Favourites live in static DocumentService collections
 * that outlive each activity, so they are cleared after every test.
 */
package com.calbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.cssn.czb.DocWebViewActivity;
import com.calbedor.cssn.czb.DocumentDetailActivity;
import com.calbedor.cssn.czb.FavouriteListActivity;
import com.calbedor.cssn.czb.FileDocActivity;
import com.calbedor.cssn.czb.ImageGalleryActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.ShareActivity;
import com.calbedor.cssn.czb.VideoPlayActivity;
import com.calbedor.cssn.czb.WCMMainActivity;
import com.calbedor.cssn.imagezoom.ImageViewZoomActivity;
import com.calbedor.oauth.OAuth2Util;
import com.calbedor.persistent.AppMenu;
import com.calbedor.persistent.Document;
import com.calbedor.service.DocumentService;
import com.calbedor.util.DatabaseHelper;
import com.calbedor.util.FilePathHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

/** Document detail: native and web articles, web and file documents, favourites, comments, share. */
public class DocDetailTest extends AppTestBase {
	/**
	 * Without this, favourites added in one test would still be in the static list and map in the
	 * next. favouritesOfWebAndFileDocumentsAndAfterRestart also calls it directly to empty the
	 * statics while keeping the database.
	 */
	@After
	public void clearFavourites() {
		DocumentService.collectionsList.clear();
		DocumentService.collectionsMap.clear();
	}

	/**
	 * Only open sets this, and tap and the favourites test read it, so a test must call open (or
	 * article) before tap.
	 */
	private static WCMMainActivity main;

	/** Launches the app and taps the first channel's row of the given document. */
	private static <T extends Activity> T open(int docId, Class<T> cls) throws Exception {
		// Each call launches a new main activity and replaces the one kept in main.
		main = launch(WCMMainActivity.class);
		return tap(docId, cls);
	}

	/** Taps the row of the given document on the main screen. */
	private static <T extends Activity> T tap(int docId, Class<T> cls) throws Exception {
		return tapDocument(main, docId, cls);
	}

	private static DocumentDetailActivity article(int docId) throws Exception {
		// A native article waits in loaded until its content view is shown.
		return loaded(open(docId, DocumentDetailActivity.class));
	}

	private static DocumentDetailActivity loaded(final DocumentDetailActivity d) throws Exception {
		// Native articles show the content view and web articles show the webview, so one
		// condition waits for either kind.
		waitFor(() -> d.findViewById(R.id.content).isShown() || d.findViewById(R.id.webview).isShown());
		return d;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// String.valueOf turns a missing toast into the text "null", so the equals checks inside
		// waitFor never hit a null.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static int icon(Activity a) {
		// Reads the resource id the button's drawable was built from, so tests can compare it with
		// R.drawable constants.
		return shadowOf(((ImageView) a.findViewById(R.id.collection_btn)).getDrawable()).getCreatedFromResId();
	}

	/** collections_tb rows of a document. */
	private static int rows(String docId) {
		// Queries the database directly through a new helper, so the count shows what was stored,
		// not the in-memory favourites.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM collections_tb WHERE document_id = ?", new String[] { docId });
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void nativeArticleShowsItsParts() throws Exception {
		final DocumentDetailActivity d = article(1001);
		// The channel title is filled in later than the article body, so the test waits for it.
		waitFor(() -> "要闻".equals(text(d, R.id.doc_channel_title)));
		assertEquals("城市更新行动全面启动", text(d, R.id.doc_title));
		assertEquals("2024-05-20 23:00:00", text(d, R.id.release_time));
		assertEquals("本报", text(d, R.id.doc_source));
		assertTrue(text(d, R.id.doc_content).contains("第二段介绍了事件的背景"));
		// The body is shown as text with its HTML tags removed.
		assertFalse(text(d, R.id.doc_content).contains("<p>"));
		waitFor(() -> d.findViewById(R.id.doc_at_img).isShown());
		d.findViewById(R.id.doc_at_img).performClick();
		Intent zoom = shadowOf(d).getNextStartedActivity();
		assertEquals(ImageViewZoomActivity.class.getName(), zoom.getComponent().getClassName());
		// The zoom screen gets the picture's full server URL in the "imageurl" extra.
		assertEquals("http://wcm-server.example/c10/1001_1.jpg", zoom.getStringExtra("imageurl"));
	}

	@Test
	public void nativeArticleShowsGalleryAttachmentsOrVideo() throws Exception {
		final DocumentDetailActivity d = article(1002);
		waitFor(() -> d.findViewById(R.id.doc_at_imgs).isShown());
		// For this document the indicator row under the gallery must hold exactly four children.
		assertEquals(4, ((ViewGroup) d.findViewById(R.id.gallery_point_linear)).getChildCount());
		TextView links = (TextView) d.findViewById(R.id.attachments);
		assertEquals("附件：report.pdf", links.getText().toString());
		// The attachment line shows only the file name, and its URLSpan carries the full server
		// address.
		URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
		assertEquals("http://wcm-server.example/c10/1002_report.pdf", spans[0].getURL());

		// Uses the main screen that article(1002) left in main.
		final DocumentDetailActivity v = loaded(tap(1003, DocumentDetailActivity.class));
		assertTrue(v.findViewById(R.id.playvideoBtnBg).isShown());
		// A video document shows the play button in place of the single picture.
		assertFalse(v.findViewById(R.id.doc_at_img).isShown());
		v.findViewById(R.id.playvideoBtn).performClick();
		Intent play = shadowOf(v).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://wcm-server.example/c10/1003.mp4", play.getStringExtra("url"));
	}

	@Test
	public void webArticleShowsPageAndPictureTapOpensGalleryAtThatPicture() throws Exception {
		DocumentDetailActivity d = article(1004);
		WebView web = (WebView) d.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.endsWith("/10/1004.html"));
		String html = new String(Files.readAllBytes(new File(page.substring("file:///".length())).toPath()), "UTF-8");
		assertTrue(html.contains("<h1>图文：博物馆新展开幕</h1>"));
		assertFalse(html.contains("{#rootpath}"));
		// The {#rootpath} placeholder must be replaced by the local root path in the stylesheet
		// link.
		assertTrue(html, html.contains("href=\"file:///" + FilePathHelper.getRootFilePath() + "/default.css\""));

		// attachment first, then 1004_1, 1004_2, 1004_3: the gallery (pictures only) opens at 1
		((DocumentDetailActivity.MyJavaScriptObject) shadowOf(web).getJavascriptInterface("imagestool"))
				.showimages("1004_2.jpg");
		Intent gallery = shadowOf(d).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The position counts pictures only, so the attachment listed first does not shift it.
		assertEquals(1, gallery.getIntExtra("position", -1));
	}

	@Test
	public void webPageRules() throws Exception {
		// without the downloaded default.css/js the page takes the app's own (assets)
		new File(site, "wcm-server.example/images/default.css").delete();
		// The stylesheet must be deleted before the article opens, because the page is written
		// while the document loads.
		DocumentDetailActivity d = article(1005);
		WebView web = (WebView) d.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		String html = new String(Files.readAllBytes(new File(page.substring("file:///".length())).toPath()), "UTF-8");
		assertTrue(html, html.contains("href=\"file:///android_asset/default.css\""));
		// a page with one picture opens the zoom
		((DocumentDetailActivity.MyJavaScriptObject) shadowOf(web).getJavascriptInterface("imagestool"))
				.showimages("1005_1.jpg");
		// With only one picture the zoom screen opens instead of the gallery, and it gets the name
		// exactly as passed in.
		Intent zoom = shadowOf(d).getNextStartedActivity();
		assertEquals(ImageViewZoomActivity.class.getName(), zoom.getComponent().getClassName());
		assertEquals("1005_1.jpg", zoom.getStringExtra("imageurl"));
	}

	@Test
	public void refreshPrevNextSwipeAndBack() throws Exception {
		final DocumentDetailActivity d = article(1001);
		// The server copy is changed only after the first load, so the new title can appear only
		// through refresh.
		writeSite("wcm-server.example/c10/1001.xml", new String(Files.readAllBytes(
				new File(site, "wcm-server.example/c10/1001.xml").toPath()), "UTF-8").replace("城市更新行动全面启动", "改过的标题"));
		// the refresh fetches off the UI thread (Android refuses network there)
		final Thread ui = Thread.currentThread();
		// A one-element array lets the anonymous selector record a result that the test can read
		// afterwards.
		final boolean[] fetchedOnUi = { false };
		final ProxySelector proxies = ProxySelector.getDefault();
		// URL connections ask the default ProxySelector which proxy to use when they connect, so
		// select records whether any connection ran on the test thread. It then passes the call on
		// to the original selector so the fetch still works.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				fetchedOnUi[0] |= Thread.currentThread() == ui;
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		try {
			d.findViewById(R.id.refresh).performClick();
			waitFor(() -> "改过的标题".equals(text(d, R.id.doc_title)));
		} finally {
			// Restored in finally so a failed wait cannot leave the wrapper installed for later
			// tests.
			ProxySelector.setDefault(proxies);
		}
		assertFalse(fetchedOnUi[0]);

		d.findViewById(R.id.go_back_btn).performClick();
		// Document 1001 is the first in its channel, so going back only shows a toast.
		assertEquals("当前已经是第一篇文档", toast());
		// Reaching the first document must not load the channel's next page file.
		assertFalse("the channel's later pages are not read", new File(FilePathHelper.getRootFilePath(), "10/10.documents_1.xml").exists());
		d.findViewById(R.id.next_btn).performClick();
		// Next starts the detail screen again with the next Document in the "doc" extra and
		// finishes the current one.
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(1002, ((Document) next.getSerializableExtra("doc")).getId());
		assertTrue(d.isFinishing());

		// Builds the next screen from the intent that was just captured.
		DocumentDetailActivity s = loaded(Robolectric.buildActivity(DocumentDetailActivity.class, next).setup().get());
		long t = SystemClock.uptimeMillis();
		View content = s.findViewById(R.id.content);
		// A horizontal swipe: x moves from 20 to 400 while y moves only 10, within 80 ms; it must
		// finish the screen.
		content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 205, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 400, 210, 0));
		assertTrue(s.isFinishing());

		// A second instance, so the back check does not depend on the swipe.
		DocumentDetailActivity b = Robolectric.buildActivity(DocumentDetailActivity.class, next).setup().get();
		b.onBackPressed();
		assertTrue(b.isFinishing());
		// Back press sets result code 1 before finishing.
		assertEquals(1, shadowOf(b).getResultCode());
	}

	@Test
	public void nextToAWebPageSaysUnsupportedAndLoadsNothing() throws Exception {
		DocumentDetailActivity d = article(1005);
		d.findViewById(R.id.next_btn).performClick();
		// The next document is a web page, which this screen does not support.
		DocumentDetailActivity n = follow(d, DocumentDetailActivity.class);
		assertTrue(n.isFinishing());
		assertEquals("文档格式暂不支持", toast());
		// once the detail screen's threads end, the web page has not been read as an article
		waitFor(AppTestBase::appThreadsEnded);
		assertEquals("文档格式暂不支持", toast());
		assertFalse(n.findViewById(R.id.content).isShown());
	}

	@Test
	public void favouritesAddShowInListAndRemove() throws Exception {
		final DocumentDetailActivity d = article(1001);
		d.findViewById(R.id.collection_btn).performClick();
		assertEquals("收藏成功", toast());
		assertEquals(R.drawable.collect_iv_yes, icon(d));

		ListView menu = (ListView) main.findViewById(R.id.list_content);
		// Clicks every menu row whose AppMenu tag has type 2; follow then expects the favourites
		// list to open.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (((AppMenu) row.getTag()).type == 2) {
				menu.performItemClick(row, i, i);
			}
		}
		FavouriteListActivity favourites = follow(main, FavouriteListActivity.class);
		ListView list = (ListView) favourites.findViewById(R.id.collections_listview);
		// The saved article must be the first row in the favourites list.
		assertTrue(rowTexts(list).toString(), rowTexts(list).toString().startsWith("[城市更新行动全面启动"));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		DocumentDetailActivity again = follow(favourites, DocumentDetailActivity.class);
		assertEquals(R.drawable.collect_iv_yes, icon(again));
		again.findViewById(R.id.collection_btn).performClick();
		assertEquals("已取消收藏", toast());
		assertEquals(R.drawable.collect_iv_no, icon(again));
		// Removing the favourite from the detail screen also empties the favourites list already
		// on screen.
		assertEquals(0, list.getAdapter().getCount());
		// The table row is deleted too, not only the in-memory entry.
		assertEquals(0, rows("1001"));
	}

	@Test
	public void favouritesOfWebAndFileDocumentsAndAfterRestart() throws Exception {
		DocWebViewActivity web = open(1006, DocWebViewActivity.class);
		web.findViewById(R.id.collection_btn).performClick();
		// The web and file screens use other drawables than the article screen for the same state.
		assertEquals(R.drawable.collection_yellow, icon(web));
		FileDocActivity file = tap(1007, FileDocActivity.class);
		file.findViewById(R.id.collection_btn).performClick();
		// The second click undoes the first, so the icon is dark again and no row is kept for
		// 1007.
		file.findViewById(R.id.collection_btn).performClick();
		assertEquals(R.drawable.collection_dark, icon(file));
		assertEquals(1, rows("1006"));
		assertEquals(0, rows("1007"));

		// a new process (empty statics) reads the favourites back from collections_tb at the start
		clearFavourites();
		DocWebViewActivity reopened = open(1006, DocWebViewActivity.class);
		assertEquals(R.drawable.collection_yellow, icon(reopened));
		// Only 1006 was stored, so exactly one favourite is loaded back.
		assertEquals(1, DocumentService.collectionsList.size());
	}

	@Test
	public void commentsListAndPage() throws Exception {
		final DocumentDetailActivity d = article(1001);
		d.findViewById(R.id.toogle_tab).performClick();
		final View page = d.findViewById(R.id.detail_page_comments);
		final ListView list = (ListView) page.findViewById(R.id.show_comments_list);
		waitFor(() -> page.isShown() && list.getAdapter() != null);
		assertEquals(11, list.getAdapter().getCount()); // 10 comments and the "more" footer
		assertEquals("网友 | 2024-05-20 10:55:00 | 第12条评论：支持城市更新！", rowTexts(list).get(0));

		final TextView more = (TextView) page.findViewById(R.id.show_more_button);
		more.performClick();
		// After a page loads, the button's label changes back; 12 comments plus the footer make 13
		// rows.
		waitFor(() -> "更多".equals(more.getText().toString()));
		assertEquals(13, list.getAdapter().getCount());
		more.performClick();
		// A second click finds no more comments and adds no rows.
		waitFor(() -> "没有更多评论了".equals(more.getText().toString()));
		assertEquals(13, list.getAdapter().getCount());

		// The comments page has its own toggle, which brings back the original article page.
		page.findViewById(R.id.toogle_tab).performClick();
		waitFor(() -> d.findViewById(R.id.detail_page_original).isShown());
	}

	@Test
	public void commentIsPostedAndListed() throws Exception {
		final DocumentDetailActivity d = article(1003);
		d.findViewById(R.id.reply_img_button).performClick();
		((EditText) d.findViewById(R.id.reply_edittext)).setText("写得好");
		d.findViewById(R.id.reply_button).performClick();
		waitFor(() -> "评论成功".equals(toast()));

		d.findViewById(R.id.toogle_tab).performClick();
		final ListView list = (ListView) d.findViewById(R.id.show_comments_list);
		waitFor(() -> list.getAdapter() != null);
		// The new comment must be the first row when the list opens.
		assertTrue(rowTexts(list).get(0), rowTexts(list).get(0).endsWith("写得好")); // newest first
	}

	@Test
	public void commentRules() throws Exception {
		// the server's answer other than 1 follows "评论失败:"
		new File(site, "wcm-server.example/closed").mkdirs();
		writeSite("wcm-server.example/closed/comment", "评论已关闭");
		// The comment address in cs.xml, ending in /cmt, is pointed at the closed folder, whose
		// comment file gives a text answer.
		writeSite("wcm-server.example/cs.xml", new String(Files.readAllBytes(
				new File(site, "wcm-server.example/cs.xml").toPath()), "UTF-8").replace("/cmt<", "/closed<"));
		final DocumentDetailActivity d = article(1002);
		d.findViewById(R.id.reply_img_button).performClick();
		((EditText) d.findViewById(R.id.reply_edittext)).setText("  ");
		// A reply of only spaces is not sent, and the input stays open.
		d.findViewById(R.id.reply_button).performClick();
		assertTrue(d.findViewById(R.id.reply_edittext).isShown()); // an empty reply is not sent
		((EditText) d.findViewById(R.id.reply_edittext)).setText("写得好");
		d.findViewById(R.id.reply_button).performClick();
		waitFor(() -> "评论失败:评论已关闭".equals(toast()));
	}

	@Test
	public void shareHandsTitleAndAddressToChooserAndShareTabOpensShareActivity() throws Exception {
		DocumentDetailActivity d = article(1001);
		d.findViewById(R.id.share_btn).performClick();
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent; its text is the title, a newline, then the page's
		// full address.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("城市更新行动全面启动\nhttp://wcm-server.example/c10/t20240520_1001.html",
				send.getStringExtra(Intent.EXTRA_TEXT));

		d.findViewById(R.id.share_tab).performClick();
		// Picking the second item in the share dialog opens ShareActivity and sets the current
		// weibo to "qq".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent share = shadowOf(d).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("城市更新行动全面启动", share.getStringExtra("title"));
		// ShareActivity gets the relative page address, not the full one used by the chooser.
		assertEquals("./t20240520_1001.html", share.getStringExtra("url"));
		assertEquals("qq", OAuth2Util.getInstance().getCurWeibo());
	}

	@Test
	public void shareOfShtmlPageHandsItsOwnAddress() throws Exception {
		DocumentDetailActivity d = article(1020);
		d.findViewById(R.id.share_btn).performClick();
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		// A document whose page is .shtml shares that page's own address.
		assertEquals("马拉松赛事报名开启\nhttp://wcm-server.example/c10/1020.shtml", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webAndFileDocumentsOpenWithChannelTitle() throws Exception {
		final DocWebViewActivity web = open(1006, DocWebViewActivity.class);
		waitFor(() -> "要闻".equals(text(web, R.id.doc_channel_title)));
		// Web documents load the server URL straight into the WebView instead of a local page.
		assertEquals("http://wcm-server.example/c10/1006.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		final FileDocActivity file = tap(1007, FileDocActivity.class);
		waitFor(() -> "要闻".equals(text(file, R.id.doc_channel_title)));
		TextView link = (TextView) file.findViewById(R.id.filedoc);
		assertEquals("年度统计公报（文件）", link.getText().toString());
		((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].onClick(link);
		Intent view = shadowOf(file).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://wcm-server.example/c10/1007.pdf", view.getDataString());
	}
}
