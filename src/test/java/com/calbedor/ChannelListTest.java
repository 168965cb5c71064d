/*
 * Exercises the channel screens end to end against the site served by AppTestBase. Each test
 * rewrites site files through writeSite where needed, launches the app from the splash screen, and
 * asserts on row texts, started intents and toasts. Main-screen tabs are reached through page,
 * which selects a ViewPager item and waits for its fragment, and list unwraps the ListView inside
 * a CMyRefreshListView. The last group of tests checks individual rules directly: routing by
 * document address, when a more footer or more cell appears, and the list-type lookup.
 */
package com.calbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.cssn.czb.*;
import com.calbedor.cssn.db.ArticleService;
import com.calbedor.fragment.ListBaseFragment;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.listtype.MoreChannelList;
import com.calbedor.listtype.NormalList;
import com.calbedor.persistent.Document;
import com.calbedor.util.AppConstants;
import com.calbedor.widget.CMyRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Channel lists: the list types, pull-to-refresh, "more", sub-channel pages, row links, read marks. */
public class ChannelListTest extends AppTestBase {
	/**
	 * The content host's folder in the site tree, joined with channel folders such as c15/.
	 */
	private static final String WCM = "wcm-server.example/";

	@Test
	public void mainTabsShowTheirListTypesAndOpenWhatARowPointsTo() throws Exception {
		// Removes one channel's icon address before launch, so that channel has no icon on the 服务
		// grid.
		writeSite(WCM + "c15/channels.xml", read(WCM + "c15/channels.xml").replace("http://wcm-server.example/c41/ic41.png", ""));
		WCMMainActivity main = launch(WCMMainActivity.class);
		ListView news = list(page(main, 0));
		// 22 is the hidden header at position 0, 20 documents, and the more footer, so position 1
		// holds the first document.
		waitFor(() -> news.getCount() == 22);
		assertEquals("城市更新行动全面启动", texts(news.getAdapter().getView(1, null, news)).get(0));

		View top = page(main, 1);
		waitFor(() -> list(top).getCount() == 6);
		assertEquals(3, ((ViewGroup) top.findViewById(R.id.gallery_point_linear)).getChildCount());
		assertEquals("港口吞吐量创新高", texts(list(top).getAdapter().getView(1, null, list(top))).get(0));
		((AdapterView<?>) top.findViewById(R.id.image_wall_gallery)).performItemClick(null, 0, 0);
		// Tapping the gallery's first picture must open that document's detail screen.
		assertOpened(main, DocumentDetailActivity.class, 1101);

		for (int tab = 2; tab <= 3; tab++) {
			ListView cells = list(page(main, tab));
			waitFor(() -> cells.getChildCount() > 1);
			// Picture and video tabs lay two documents per row. The second cell of row 1 is
			// clicked, and its tag identifies which document must open.
			View cell = cells.getChildAt(1).findViewById(tab == 2 ? R.id.picture_item2 : R.id.video_item2);
			cell.performClick();
			assertOpened(main, DocumentDetailActivity.class, ((Document) cell.getTag()).getId());
		}

		AbsListView grid = page(main, 4).findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 3);
		assertEquals("[综合, 文库, 更多]", cells(grid).toString());
		grid.performItemClick(null, 0, 0);
		// Tapping 综合 on the 栏目 grid starts ListBaseActivity for channel 30.
		assertEquals(30, startedBy(main, ListBaseActivity.class).getIntExtra("ChannelId", 0));

		AbsListView icons = page(main, 5).findViewById(R.id.gridview);
		waitFor(() -> icons.getCount() == 5);
		assertEquals("[地图, 网点, 股票, 专栏, 微博]", cells(icons).toString());
		// a cell that showed 地图's icon, reused for 网点 (no icon), shows the default picture
		ImageView icon = ((View) icons.getAdapter().getView(1, (View) icons.getAdapter().getView(0, null, icons), icons)).findViewById(R.id.chnl_grid_item_ic);
		assertEquals(R.drawable.channel_thumb_default, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icons.performItemClick(null, 2, 2);
		// Position 2, 股票, opens its own activity with channel id 42.
		assertEquals(42, startedBy(main, StockActivity.class).getIntExtra("ChannelId", 0));
	}

	@Test
	public void subChannelListTypesShowInTheirOwnLayouts() throws Exception {
		// Changing 教育 to list type 99, which the app does not know, sets up the check near the end
		// of this test.
		writeSite(WCM + "c32/channels.xml", read(WCM + "c32/channels.xml").replace("n=\"教育\" t=\"1\"", "n=\"教育\" t=\"99\""));
		WCMMainActivity main = launch(WCMMainActivity.class);
		subPage(main);
		// Each pair is a channel id and the visible texts of its first row, in view order, so
		// every row layout's fields and their order are pinned.
		String[][] firstRows = {
				{"301", "[股市收盘小幅上涨]"},
				{"302", "[1, 热议：城市养宠规范, 2024-05-20 23:00:00]"},
				{"303", "[人工智能助力诊疗, 2024-05-20 23:00:00, ]"},
				{"304", "[戏曲进校园, 戏曲进校园。摘要：示例数据中的一条新闻。]"},
				{"305", "[专题报道之三, , , , 2024-05-20 21:14:00]"},
				{"306", "[访谈：城市规划专家谈更新, 张明 城市规划研究员, ]"}};
		for (String[] row : firstRows) {
			Intent intent = new Intent(main, SingleListActivity.class).putExtra("ChannelId", Integer.parseInt(row[0]));
			SingleListActivity single = Robolectric.buildActivity(SingleListActivity.class, intent).setup().get();
			loaded(single);
			ListView rows = shownList(single);
			assertEquals(row[0], row[1], texts(rows.getAdapter().getView(1, null, rows)).toString());
			// The top_head view shows for channel 305 and for no other channel in the table.
			assertEquals(row[0], "305".equals(row[0]), single.findViewById(R.id.top_head).isShown());
		}

		AbsListView grid = page(main, 4).findViewById(R.id.gridview);
		grid.performItemClick(null, 1, 1);
		SingleListActivity docs = follow(main, SingleListActivity.class);
		loaded(docs);
		assertEquals("[政府工作报告（全文）, 统计年鉴摘编（PDF）, 办事指南（网页）, 城市发展规划纲要]",
				cells((AbsListView) docs.findViewById(R.id.gridview)).toString());
		grid.performItemClick(null, 2, 2);
		SingleListActivity more = follow(main, SingleListActivity.class);
		loaded(more);
		// The leading empty cell is the list's header row, and 教育 is still listed under its
		// unknown type.
		assertEquals("[, 法治, 教育, 健康]", cells(shownList(more)).toString());
		shownList(more).performItemClick(null, 1, 1);
		assertEquals(321, startedBy(more, SingleListActivity.class).getIntExtra("ChannelId", 0));
		shownList(more).performItemClick(null, 2, 2); // a list type this app does not know opens nothing
		assertEquals(null, shadowOf(more).getNextStartedActivity());
	}

	@Test
	public void pullToRefreshPicksUpAChangedServerListAndIsRefusedOffline() throws Exception {
		// A phone starts in touch mode, where the list lays out from its first (hidden header) row.
		new Instrumentation().setInTouchMode(true);
		// The test-mode setting above must be in place before launch so the list lays out as it
		// would on a phone.
		WCMMainActivity main = launch(WCMMainActivity.class);
		View root = page(main, 0);
		ListView news = list(root);
		waitFor(() -> news.getCount() == 22);
		View pull = root.findViewById(R.id.pulllistview);
		TextView label = root.findViewById(R.id.pull_to_refresh_text);
		String list = read(WCM + "c10/documents.xml");
		// The server's list changes here, but its lmt.txt does not change yet.
		writeSite(WCM + "c10/documents.xml", list.replace("城市更新行动全面启动", "刷新后的标题"));

		// The header height is read from the container's first child, the refresh header, and the
		// moves below are sized in multiples of it.
		int header = ((ViewGroup) pull).getChildAt(0).getMeasuredHeight();
		touch(pull, MotionEvent.ACTION_DOWN, 10);
		// The move from 10 to 60 passes the touch slop, so the container intercepts the drag and
		// measures from the down at 10.
		touch(pull, MotionEvent.ACTION_MOVE, 60);
		// A finger at 10 + header shows half a header because the drag is halved, so the state is
		// still pull.
		touch(pull, MotionEvent.ACTION_MOVE, 10 + header);
		assertEquals("下拉刷新", label.getText().toString());
		// At 10 + 3 × header, 1.5 headers show, which reaches the release state.
		touch(pull, MotionEvent.ACTION_MOVE, 10 + 3 * header);
		assertEquals("松开刷新", label.getText().toString());
		touch(pull, MotionEvent.ACTION_UP, 10 + 3 * header);
		assertEquals("正在刷新…", label.getText().toString());
		// The label leaving its refreshing text means refreshDone has run.
		waitFor(() -> !"正在刷新…".equals(label.getText().toString()));
		// The first document is unchanged after this refresh, while lmt.txt still reports the old
		// time.
		assertEquals("城市更新行动全面启动", texts(news.getAdapter().getView(1, null, news)).get(0));

		writeSite(WCM + "c10/lmt.txt", "2024-05-21 08:00:00");
		pull(pull);
		// With a newer time in lmt.txt, the next pull fetches the changed list.
		waitFor(() -> "刷新后的标题".equals(texts(news.getAdapter().getView(1, null, news)).get(0)));

		// No active network: the pull is refused with a toast, and the header does not stay in its
		// refreshing state.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pull(pull);
		assertEquals("网络连接错误", ShadowToast.getTextOfLatestToast());
		assertFalse("正在刷新…".equals(label.getText().toString()));
	}

	@Test
	public void moreAppendsTheNextPageThenSaysThereIsNoMore() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		ListView news = list(page(main, 0));
		waitFor(() -> news.getCount() == 22);
		TextView more = footerButton(news);
		more.performClick();
		// One more page adds six rows (22 to 28). The button's text goes back to 更多 once loading
		// ends.
		waitFor(() -> news.getCount() == 28 && "更多".equals(more.getText().toString()));
		// Positions 1 to 20 hold the first page, so position 21 is the first appended document.
		assertEquals("文化节活动安排", texts(news.getAdapter().getView(21, null, news)).get(0));
		more.performClick();
		// The second page was short, so another tap finds nothing and the row count stays at 28.
		waitFor(() -> "没有更多数据了".equals(more.getText().toString()));
		assertEquals(28, news.getCount());
	}

	@Test
	public void subChannelPageSwitchesListsAndItsMoreTabListsTheRest() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		ListBaseActivity sub = subPage(main);
		ViewGroup bar = sub.findViewById(R.id.column_title_layout);
		// Four entries: the three sub-channel titles first, then the tab that lists the rest.
		assertEquals(4, bar.getChildCount());
		assertEquals("[财经, 热点, 科技]", texts(bar).subList(0, 3).toString());
		assertEquals("股市收盘小幅上涨", texts(shownList(sub).getAdapter().getView(1, null, shownList(sub))).get(0));

		bar.getChildAt(1).performClick();
		waitFor(() -> texts(shownList(sub).getAdapter().getView(1, null, shownList(sub))).contains("热议：城市养宠规范"));
		assertTrue(bar.getChildAt(1).isSelected() && !bar.getChildAt(0).isSelected());
		Transformation slide = new Transformation();
		// Sampling at Long.MAX_VALUE gives the slide animation's end state, whose x offset must
		// match the left edge of the selected title.
		sub.findViewById(R.id.column_slide_bar).getAnimation().getTransformation(Long.MAX_VALUE, slide);
		float[] m = new float[9];
		slide.getMatrix().getValues(m);
		assertEquals(bar.getChildAt(1).getLeft(), m[Matrix.MTRANS_X], 0.5f);

		bar.getChildAt(3).performClick();
		// The last tab lists the remaining sub-channels; its empty first cell is the list's header
		// row.
		waitFor(() -> cells(shownList(sub)).toString().equals("[, 文化, 专题, 访谈]"));
		shownList(sub).performItemClick(null, 1, 1);
		SingleListActivity single = follow(sub, SingleListActivity.class);
		loaded(single);
		assertEquals("文化", ((TextView) single.findViewById(R.id.header_title)).getText().toString());
		single.findViewById(R.id.logo).performClick();
		assertTrue(single.isFinishing());

		// Channel 10 has no sub-channels, so opening it as a sub-channel page only shows a toast.
		Intent noChildren = new Intent(main, ListBaseActivity.class).putExtra("ChannelId", 10);
		Robolectric.buildActivity(ListBaseActivity.class, noChildren).setup();
		waitFor(() -> "该栏目没有子栏目".equals(ShadowToast.getTextOfLatestToast()));

		// brought back by the system before 更多 listed its sub-channels again: the channel is unknown
		Intent restored = new Intent(main, SingleListActivity.class).putExtra("ChannelId", 321);
		SingleListActivity back = Robolectric.buildActivity(SingleListActivity.class, restored).setup().get();
		// The unknown channel leaves the title empty instead of failing.
		assertEquals("", ((TextView) back.findViewById(R.id.header_title)).getText().toString());
	}

	@Test
	public void rowLinksOpenTheLinkedPage() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		ListView news = list(page(main, 0));
		waitFor(() -> news.getCount() == 22);
		// Row 8 carries a video link: its link block shows and the text link is hidden. Row 9
		// below is the opposite case.
		View video = news.getAdapter().getView(8, null, news);
		assertEquals(View.VISIBLE, video.findViewById(R.id.lin).getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.tv_link_st).getVisibility());
		video.findViewById(R.id.lin).performClick();
		LianJieRVActivity page = follow(main, LianJieRVActivity.class);
		assertEquals("http://wcm-server.example/links/video1.html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		View text = news.getAdapter().getView(9, null, news);
		assertEquals(View.GONE, text.findViewById(R.id.lin).getVisibility());
		assertEquals("相关链接", ((TextView) text.findViewById(R.id.tv_link_st)).getText().toString());
		text.findViewById(R.id.tv_link_st).performClick();
		assertEquals("http://wcm-server.example/links/page1.html", startedBy(main, LianJieRVActivity.class).getStringExtra("url"));

		// a row that showed a text link, reused for a video link, shows no text link (news and headline lists)
		assertEquals(View.GONE, news.getAdapter().getView(8, text, news).findViewById(R.id.tv_link_st).getVisibility());
		ListView top = list(page(main, 1));
		waitFor(() -> top.getCount() == 6);
		// Row 2's view, reused for headline row 1, must hide the text link as well.
		View reused = top.getAdapter().getView(1, top.getAdapter().getView(2, null, top), top);
		assertEquals(View.GONE, reused.findViewById(R.id.tv_link_st).getVisibility());
	}

	@Test
	public void rowsOpenedFromMainTabsAreMarkedRead() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		for (int tab = 0; tab <= 1; tab++) {
			ListView rows = list(page(main, tab));
			waitFor(() -> rows.getCount() > 5);
			rows.performItemClick(null, 1, 1);
			int id = ((Document) startedBy(main, DocumentDetailActivity.class).getSerializableExtra("doc")).getId();
			// Opening a row records its id in ArticleService and greys its title, while the unread
			// neighbour keeps its colour.
			assertTrue(ArticleService.getAll(main).toString().contains("docId=" + id));
			assertEquals(Color.GRAY, title(rows, 1).getCurrentTextColor());
			assertTrue(Color.GRAY != title(rows, 2).getCurrentTextColor());
			// the read row's view, reused for an unread document
			TextView reused = rows.getAdapter().getView(2, rows.getAdapter().getView(1, null, rows), rows).findViewById(R.id.doc_title);
			// A grey view reused for an unread row must take the unread colour again.
			assertEquals(title(rows, 2).getCurrentTextColor(), reused.getCurrentTextColor());
		}
	}

	@Test
	public void rowsWhoseDateDoesNotParseShowNoDate() throws Exception {
		// Blanks the release time of one row in each of two channels; those rows must show an
		// empty date instead of failing.
		writeSite(WCM + "c10/documents.xml", read(WCM + "c10/documents.xml").replace("rt=\"2024-05-20 22:07:00\"", "rt=\"\""));
		writeSite(WCM + "c11/documents.xml", read(WCM + "c11/documents.xml").replace("rt=\"2024-05-20 19:28:00\"", "rt=\"\""));
		WCMMainActivity main = launch(WCMMainActivity.class);
		ListView news = list(page(main, 0));
		waitFor(() -> news.getCount() == 22);
		assertEquals("", ((TextView) news.getAdapter().getView(2, null, news).findViewById(R.id.doc_time)).getText().toString());
		ListView top = list(page(main, 1));
		waitFor(() -> top.getCount() == 6);
		assertEquals("", ((TextView) top.getAdapter().getView(2, null, top).findViewById(R.id.doc_data)).getText().toString());
	}

	@Test
	public void aChannelOfAnUnknownListTypeOpensNothing() throws Exception {
		// Adds a fourth channel of type 99 to the 栏目 grid's list.
		writeSite(WCM + "c14/channels.xml", read(WCM + "c14/channels.xml").replace("</cs>",
				"<c id=\"19\" n=\"未知\" t=\"99\" lmt=\"\" ic=\"\" url=\"http://wcm-server.example/c19/\"/></cs>"));
		WCMMainActivity main = launch(WCMMainActivity.class);
		AbsListView grid = page(main, 4).findViewById(R.id.gridview);
		// The grid shows the unknown channel, but tapping it starts nothing.
		waitFor(() -> grid.getCount() == 4);
		grid.performItemClick(null, 3, 3);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	// ---- rules ----

	@Test
	public void documentsAreRoutedByTheirUrl() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		waitFor(() -> list(page(main, 0)).getCount() == 22);
		// The tag follows FragmentPagerAdapter's android:switcher:<pager id>:<position> pattern,
		// which gives the first tab's fragment.
		ListBaseFragment tab = (ListBaseFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.content_vp + ":0");
		AbsListView grid = page(main, 4).findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 3);
		grid.performItemClick(null, 1, 1);
		SingleListActivity single = follow(main, SingleListActivity.class);
		// Both openers must agree on these routes: .xml goes to the native detail screen, .html,
		// .htm and paths without an extension go to the web view, and .pdf goes to the file
		// viewer.
		String[][] routes = {
				{"http://h/c/1.xml", "DocumentDetailActivity"}, {"http://h/c/a.html", "DocWebViewActivity"},
				{"https://h/c/a.htm", "DocWebViewActivity"}, {"http://h/news/list", "DocWebViewActivity"},
				{"http://h/c/a.pdf", "FileDocActivity"}};
		for (String[] route : routes) {
			single.openDocDetailPage(doc(route[0]));
			// getShortClassName starts with a dot for classes inside the app package, so
			// substring(1) leaves the bare class name.
			assertEquals(route[0], route[1], shadowOf(single).getNextStartedActivity().getComponent().getShortClassName().substring(1));
			tab.openDocDetailPage(doc(route[0]));
			assertEquals(route[0], route[1], shadowOf(main).getNextStartedActivity().getComponent().getShortClassName().substring(1));
		}
		// Only the tab's opener is tried for .shtml, and it opens the native detail screen.
		tab.openDocDetailPage(doc("http://h/c/a.shtml"));
		assertEquals(DocumentDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Empty and non-http addresses open nothing, and the two openers word their toasts
		// differently.
		single.openDocDetailPage(doc(""));
		assertEquals("文档地址为空", ShadowToast.getTextOfLatestToast());
		single.openDocDetailPage(doc("ftp://h/a.pdf"));
		assertEquals("文档地址必须以http开头", ShadowToast.getTextOfLatestToast());
		tab.openDocDetailPage(doc("ftp://h/a.pdf"));
		assertEquals("打开失败，文档链接不是http或https开头的。", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(single).getNextStartedActivity());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void moreIsOfferedOnlyForFullPagesCountingHeadlinesAndGridCells() throws Exception {
		// Pages of exactly 20 documents count as full and offer more; each second page here is
		// shorter.
		writeSite(WCM + "c30/channels.xml", read(WCM + "c30/channels.xml").replace("n=\"财经\" t=\"2\"", "n=\"财经\" t=\"6\""));
		writeSite(WCM + "c301/documents.xml", docs(301, 1, 20));
		writeSite(WCM + "c301/documents_1.xml", docs(301, 21, 5));
		writeSite(WCM + "c12/documents.xml", docs(12, 1, 20));
		writeSite(WCM + "c12/documents_1.xml", docs(12, 21, 3));
		WCMMainActivity main = launch(WCMMainActivity.class);

		ListView pictures = list(page(main, 2));
		// With two cells per row, 20 documents plus the more cell make 21 cells, that is 11 rows
		// plus the header, 12. After the 3-document second page there are 23 cells and no more
		// cell, so 12 rows plus the header make 13.
		waitFor(() -> pictures.getCount() == 12);
		pictures.setSelection(11);
		waitFor(() -> pictures.getLastVisiblePosition() == 11);
		View moreCell = pictures.getChildAt(pictures.getChildCount() - 1).findViewById(R.id.picture_item1);
		assertEquals(View.VISIBLE, moreCell.getVisibility());
		// The more cell is backed by a Document whose id is -1.
		assertEquals(-1, ((Document) moreCell.getTag()).getId());
		moreCell.performClick();
		waitFor(() -> pictures.getCount() == 13);

		ListView videos = list(page(main, 3));
		waitFor(() -> videos.getCount() == 4);
		View last = videos.getAdapter().getView(3, null, videos);
		// The video tab's page is not full, so its last row shows neither cell and no more cell is
		// offered.
		assertEquals(View.GONE, last.findViewById(R.id.video_item1).getVisibility());
		assertEquals(View.GONE, last.findViewById(R.id.video_item2).getVisibility());
		ListView headlines = list(page(main, 1));
		waitFor(() -> headlines.getCount() == 6);
		// A headline list shorter than a full page gets no footer at all.
		assertEquals(0, ((HeaderViewListAdapter) headlines.getAdapter()).getFootersCount());

		ListBaseActivity sub = subPage(main);
		ListView rows = shownList(sub);
		assertEquals(19, rows.getCount());
		TextView more = footerButton(rows);
		more.performClick();
		waitFor(() -> rows.getCount() == 24 && "更多".equals(more.getText().toString()));
		assertEquals("D25", texts(rows.getAdapter().getView(22, null, rows)).get(0));
		more.performClick();
		waitFor(() -> "没有更多数据了".equals(more.getText().toString()));
	}

	@Test
	public void listTypesAreLookedUpInTheAsset() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ListTypeHelper.loadListTypeInfo(context);
		// Every list type in the asset must map to an Activity class and to a row handler without
		// throwing.
		for (Object number : new ArrayList<Object>(ListTypeHelper.m_oListType.keySet())) {
			assertTrue(Activity.class.isAssignableFrom(ListTypeHelper.getActivityClass(context, (String) number)));
			ListTypeHelper.getListItemHandler(context, (String) number);
		}
		assertEquals(MoreChannelList.class,
				ListTypeHelper.getListItemHandler(context, String.valueOf(AppConstants.MORE_CHANNEL_NAV_TYPE)).getClass());
		// The unknown type 99 falls back to the NormalList row handler but has no activity, which
		// throws below.
		assertEquals(NormalList.class, ListTypeHelper.getListItemHandler(context, "99").getClass());
		assertEquals(ListBaseActivity.class, ListTypeHelper.getActivityClass(context, "-1"));
		assertEquals(SingleListActivity.class, ListTypeHelper.getActivityClass(context, "9"));
		try {
			ListTypeHelper.getActivityClass(context, "99");
			fail("an unknown list type has no activity");
		} catch (Exception expected) {
		}
	}

	// ---- helpers ----

	private static View page(WCMMainActivity main, int i) throws Exception {
		((ViewPager) main.findViewById(R.id.content_vp)).setCurrentItem(i);
		// The fragment exists only after the pager has instantiated the selected page.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.content_vp + ":" + i) != null);
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.content_vp + ":" + i).getView();
	}

	private static ListView list(View root) {
		// Tabs hold a CMyRefreshListView, and the rows live in the list it created.
		return ((CMyRefreshListView) root.findViewById(R.id.pulllistview)).getListView();
	}

	/** Taps 综合 (t=0, six sub-channels) on the 栏目 tab and opens its sub-channel page. */
	private static ListBaseActivity subPage(WCMMainActivity main) throws Exception {
		// 综合 is the first of the three cells on the 栏目 grid.
		AbsListView grid = page(main, 4).findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == 3);
		grid.performItemClick(null, 0, 0);
		ListBaseActivity sub = follow(main, ListBaseActivity.class);
		waitFor(() -> shownList(sub) != null && shownList(sub).getCount() > 1);
		return sub;
	}

	private static void loaded(Activity activity) throws Exception {
		// A screen counts as loaded once its loading overlay is gone.
		waitFor(() -> activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
	}

	private static Intent startedBy(Activity from, Class<?> expected) {
		// getNextStartedActivity consumes the intent, so each started activity is checked only
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void assertOpened(Activity from, Class<?> expected, int docId) {
		assertEquals(docId, ((Document) startedBy(from, expected).getSerializableExtra("doc")).getId());
	}

	private static List<String> cells(AbsListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The texts of a cell are joined with spaces, so an empty string means a cell showing
			// no text.
			out.add(String.join(" ", texts((View) list.getAdapter().getView(i, null, list))));
		}
		return out;
	}

	private static TextView title(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.doc_title);
	}

	private static TextView footerButton(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		assertEquals(1, adapter.getFootersCount());
		// The footer is the adapter's last entry, and its button carries the 更多 text.
		return adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.show_more_button);
	}

	private static void touch(View view, int action, int y) {
		// Down time, event time and meta state are 0 and x is 10; only y matters to the pull
		// logic.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	private static void pull(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 10);
		touch(view, MotionEvent.ACTION_MOVE, 60);
		// A 990 px drag shows 495 px of header, far past any normal header height, so the release
		// state is reached.
		touch(view, MotionEvent.ACTION_MOVE, 1000);
		touch(view, MotionEvent.ACTION_UP, 1000);
	}

	private static Document doc(String url) {
		Map<String, String> params = new HashMap<String, String>();
		// Only the id, name and address are set, which is enough for the address routing under
		// test.
		params.put("id", "7");
		params.put("n", "t");
		params.put("url", url);
		Document doc = new Document();
		doc.setParams(params);
		return doc;
	}

	private static String read(String path) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new java.io.File(site, path).toPath()), "UTF-8");
	}

	/** A document list of n documents D<from>… in channel ch. */
	private static String docs(int ch, int from, int n) {
		// Builds documents D<from> to D<from+n-1>, each with the same date and an .xml address in
		// channel ch's folder, so their rows open the native detail screen.
		StringBuilder b = new StringBuilder("<ds>");
		for (int i = from; i < from + n; i++) {
			b.append("<d id=\"").append(i).append("\" n=\"D").append(i).append("\" rt=\"2024-05-20 08:00:00\" ky=\"\" url=\"http://")
					.append(WCM).append("c").append(ch).append('/').append(i).append(".xml\"/>");
		}
		return b.append("</ds>").toString();
	}
}
