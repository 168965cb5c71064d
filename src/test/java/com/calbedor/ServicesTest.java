/*
 * Tests the service channels' screens and some older screens by launching the app, opening the
 * services tab and tapping its grid cells. Tab-hosting screens run through two shadows. One keeps
 * TabActivity's tab host the layout's own. The other builds each tab's content activity with
 * Robolectric and keeps it per tab id, so switching back returns the same instance. Several tests
 * rewrite files under the served site mid-test to steer what the app loads next.
 */
package com.calbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbedor.cssn.czb.AboutActivity;
import com.calbedor.cssn.czb.CoverActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.SettingActivity;
import com.calbedor.cssn.czb.SplashActivity;
import com.calbedor.cssn.czb.StockActivity;
import com.calbedor.cssn.czb.TabSingleDocActivity;
import com.calbedor.cssn.czb.WCMAppActivity;
import com.calbedor.cssn.czb.WCMMainActivity;
import com.calbedor.cssn.czb.WCMMapActivity;
import com.calbedor.cssn.imagezoom.ImageViewZoomActivity;
import com.calbedor.stub.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The service channels' screens (map, stock, single-document tabs), the older home and settings
 * screens, and the cover advertisement.
 */
@Config(shadows = {ServicesTest.RealTabActivity.class, ServicesTest.TabContentManager.class})
public class ServicesTest extends AppTestBase {
	/** Lets TabActivity.getTabHost return the layout's TabHost (Robolectric's fake makes a detached one). */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/** Starts a tab's content activity through Robolectric (the platform's ActivityThread can't run here). */
	@Implements(LocalActivityManager.class)
	public static class TabContentManager {
		/**
		 * Maps each tab id to the activity built for it; a repeated id reuses that activity
		 * instead of building a second one.
		 */
		private final Map<String, Activity> started = new HashMap<String, Activity>();
		/**
		 * The activity of the tab last started or returned to. It stays null until the first tab
		 * starts, which the map test waits for.
		 */
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			current = started.get(id);
			if (current == null) {
				// The intent must name its component, and that class must extend Activity, or
				// asSubclass throws ClassCastException.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// The lifecycle stops at resume, and the window returned is what the tab host
				// places as the tab's content.
				current = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
				started.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}

	/** From the start: the main screen with its 服务 tab open. */
	private static WCMMainActivity services() throws Exception {
		final WCMMainActivity main = launch(WCMMainActivity.class);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		waitFor(() -> serviceGrid(main.getWindow().getDecorView()) != null);
		return main;
	}

	/** Taps the named channel of the 服务 tab and opens what it starts. */
	private static <T extends Activity> T tapService(WCMMainActivity main, String name, Class<T> cls) throws Exception {
		GridView grid = serviceGrid(main.getWindow().getDecorView());
		// Every cell is built afresh through the adapter. Each cell whose texts include the name
		// is clicked, so a name on two cells clicks both.
		for (int i = 0; i < grid.getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (texts(cell).contains(name)) {
				grid.performItemClick(cell, i, i);
			}
		}
		// peek leaves the started intent in place for follow to take, and the class check fails
		// early if another screen was started.
		assertEquals(cls.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
		return follow(main, cls);
	}

	private static Activity tab(TabActivity host, int index) {
		// Switching tabs goes through TabContentManager.startActivity, so the activity returned is
		// the one kept for that tab.
		host.getTabHost().setCurrentTab(index);
		return host.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent tapRow(Activity activity, int position) {
		ListView list = shownList(activity);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// getNextStartedActivity consumes the intent, and it is null if the row started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void mapsShowTheirPlaces() throws Exception {
		WCMMainActivity main = services();
		final WCMMapActivity one = tapService(main, "地图", WCMMapActivity.class);
		// The content activity exists only once the map screen has started a tab, so the lookup
		// waits for it.
		waitFor(() -> one.getLocalActivityManager().getCurrentActivity() != null);
		MapView place = (MapView) one.getLocalActivityManager().getCurrentActivity().findViewById(R.id.mapview);
		// A channel with one place hides its tab bar, while the next channel shows one tab per
		// place.
		assertEquals(View.GONE, one.getTabHost().getTabWidget().getVisibility());
		assertTrue(place.isShown());
		assertEquals("掌上资讯总部", place.getTitle());

		final WCMMapActivity several = tapService(main, "网点", WCMMapActivity.class);
		final TabWidget bar = several.getTabHost().getTabWidget();
		waitFor(() -> bar.getTabCount() > 0);
		assertEquals("[东城, 西城, 朝阳]", texts(bar).toString());
		place = (MapView) tab(several, 1).findViewById(R.id.mapview);
		assertTrue(place.isShown());
		assertEquals("西城服务网点", place.getTitle());
	}

	@Test
	public void mapBroughtBackBeforeItsChannelIsListedOpens() throws Exception {
		// the system brings the screen back after a restart, before 服务 lists its channels again
		WCMMainActivity main = launch(WCMMainActivity.class);
		// Only the channel id is given, and the services tab has not listed its channels, so the
		// title stays empty and a toast follows.
		Intent restored = new Intent(main, WCMMapActivity.class).putExtra("ChannelId", 40);
		WCMMapActivity map = Robolectric.buildActivity(WCMMapActivity.class, restored).setup().get();
		assertEquals("", text(map, R.id.header_title));
		waitFor(() -> "没有地图信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void stockShowsTheQuoteAndSwitchesCharts() throws Exception {
		final StockActivity stock = tapService(services(), "股票", StockActivity.class);
		final ImageView chart = (ImageView) stock.findViewById(R.id.min_chart);
		// The wait needs both the chart's tag and the stock's name, because each is set on its
		// own.
		waitFor(() -> chart.getTag() != null && text(stock, R.id.stock_name).length() > 0);
		// The fields are name, price, change, percent, open, previous close, high and low. The
		// change is 7.18 − 7.05 = 0.13, and 0.13 / 7.05 ≈ 1.84%.
		assertEquals("示例银行 7.18 0.13 1.84% 7.10 7.05 7.25 7.02", text(stock, R.id.stock_name) + " "
				+ text(stock, R.id.current_price) + " " + text(stock, R.id.change_value) + " "
				+ text(stock, R.id.change_percentage) + " " + text(stock, R.id.today_open) + " "
				+ text(stock, R.id.yesterday_close) + " " + text(stock, R.id.today_max) + " "
				+ text(stock, R.id.today_min));
		// A rise shows the price in red.
		assertEquals(stock.getResources().getColor(R.color.red),
				((TextView) stock.findViewById(R.id.current_price)).getCurrentTextColor());
		assertTrue(chart.getTag().toString().endsWith("sh600000_min.png"));

		stock.findViewById(R.id.weekly_k).performClick();
		waitFor(() -> chart.getTag().toString().endsWith("sh600000_weekly.png"));
		chart.performClick();
		ImageViewZoomActivity zoom = follow(stock, ImageViewZoomActivity.class);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		zoom.findViewById(R.id.zoomView).draw(canvas);
		assertTrue(shadowOf(canvas).getDescription(), shadowOf(canvas).getDescription().contains("sh600000_weekly.png"));

		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone: no picture from a page that is none
		// The daily chart's address now serves an HTML error page that cannot decode to a bitmap.
		// The chart therefore falls back to the default picture, and a tap toasts instead of
		// opening the zoom.
		writeSite("image.sinajs.cn/newchart/daily/n/sh600000.gif", "<html>502 Bad Gateway</html>");
		stock.findViewById(R.id.dailay_k).performClick();
		waitFor(() -> shadowOf(chart.getDrawable()).getCreatedFromResId() == R.drawable.piclistview_default);
		chart.performClick();
		assertEquals("没有图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(stock).getNextStartedActivity());

		waitFor(AppTestBase::appThreadsEnded); // a quote still on its way from the last tap would come after the new one
		File quote = new File(site, "hq.sinajs.cn/list=sh600000");
		// The quote file is read and written back as GBK, so the edited line keeps its encoding.
		String line = new String(Files.readAllBytes(quote.toPath()), "GBK");
		// Replacing the price that comes before the 7.25 high makes it 6.90. Against the 7.05
		// previous close the change is 6.90 − 7.05 = −0.15, and the price turns green.
		Files.write(quote.toPath(), line.replace(",7.18,7.25,", ",6.90,7.25,").getBytes("GBK"));
		stock.findViewById(R.id.refresh).performClick();
		waitFor(() -> text(stock, R.id.current_price).equals("6.90"));
		assertEquals("-0.15", text(stock, R.id.change_value));
		assertEquals(stock.getResources().getColor(R.color.green),
				((TextView) stock.findViewById(R.id.current_price)).getCurrentTextColor());
	}

	@Test
	public void singleDocumentTabsShowEachSubChannelsFirstDocument() throws Exception {
		final TabSingleDocActivity tabs = tapService(services(), "专栏", TabSingleDocActivity.class);
		final TabWidget bar = tabs.getTabHost().getTabWidget();
		waitFor(() -> bar.getTabCount() > 0);
		assertEquals("[时评, 观点, 声音]", texts(bar).toString());
		// Tab index 2 is the third sub-channel, and its content shows that sub-channel's first
		// document.
		final Activity doc = tab(tabs, 2);
		waitFor(() -> text(doc, R.id.doc_title).equals("声音：市民谈变化"));
	}

	@Test
	public void olderHomeShowsChannelTabsSearchAndMore() throws Exception {
		launch(WCMMainActivity.class);
		final WCMAppActivity home = Robolectric.buildActivity(WCMAppActivity.class).setup().get();
		final TabWidget bar = home.getTabHost().getTabWidget();
		waitFor(() -> bar.getTabCount() > 0);
		assertEquals("[要闻, 头条, 图片, 搜索, 更多]", texts(bar).toString());
		assertEquals("掌上资讯", text(home, R.id.header_title));
		final Activity first = home.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> rowTexts(shownList(first)).toString().contains("城市更新行动全面启动"));

		// Index 4 opens the more tab. Its rows are settings, clear cache, about, share and exit,
		// and every row except clear cache is tapped below.
		Activity more = tab(home, 4);
		assertEquals("[系统设置, 清除缓存, 关于, 分享, 退出]", rowTexts(shownList(more)).toString());
		assertEquals(SettingActivity.class.getName(), tapRow(more, 0).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), tapRow(more, 2).getComponent().getClassName());
		// The share intent's sms_body extra carries the update package's link.
		assertEquals("http://wcm-server.example/update/app.apk", tapRow(more, 3).getStringExtra("sms_body"));
		tapRow(more, 4);
		// Exit finishes the home screen itself.
		assertTrue(home.isFinishing());
	}

	@Test
	public void coverShowsTheAdvertisementThenTheMainScreenOnce() throws Exception {
		// With no advertisement in the config, the splash goes straight to the main screen.
		SplashActivity plain = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(plain).peekNextStartedActivity() != null);
		assertEquals(WCMMainActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());

		String cs = new String(Files.readAllBytes(new File(site, "wcm-server.example/cs.xml").toPath()), "UTF-8");
		// An advertisement element is inserted before the config's closing tag, with the picture's
		// address after the semicolon.
		writeSite("wcm-server.example/cs.xml", cs.replace("</config>",
				"<advertisement>x;http://wcm-server.example/ad/cover.png</advertisement>\n</config>"));
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(CoverActivity.class.getName(), shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
		final CoverActivity cover = follow(splash, CoverActivity.class);
		Bitmap ad = ((BitmapDrawable) ((ImageView) cover.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// The width check ties the bitmap shown to the advertisement picture.
		assertEquals(240, ad.getWidth());

		waitFor(() -> shadowOf(cover).peekNextStartedActivity() != null);
		assertEquals(WCMMainActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
		// The splash must not also start the main screen, so the main screen is opened once, by
		// the cover.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
