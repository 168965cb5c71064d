/*
 * Tests the channel editor and the list form through their views and through the channels_tb
 * table. The helpers read tab titles and grid cell texts, and drive a grid with MotionEvents sent
 * to cell centres, idling the main looper so that posted work runs. openEditor goes from the main
 * screen through the side menu to ChannelEditActivity. The tests then check both grids, the result
 * on back, the tabs after the result is handed back, the tabs in a freshly launched activity, and
 * the stored positions read by rows().
 */
package com.calbedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbedor.cssn.czb.*;
import com.calbedor.util.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Channel subscription: the editor's two grids, the list form, and the positions behind them. */
public class SubscriptionTest extends AppTestBase {

	/**
	 * Returns the main screen's tab titles in tab order, using the first text of each tab view.
	 */
	private static List<String> tabs(WCMMainActivity main) {
		TabWidget widget = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < widget.getTabCount(); i++) {
			titles.add(texts(widget.getChildTabViewAt(i)).get(0));
		}
		return titles;
	}

	/** Turns the main screen to page i and returns that page. */
	private static View page(WCMMainActivity main, int i) {
		((ViewPager) main.findViewById(R.id.content_vp)).setCurrentItem(i);
		// Idling runs the work posted by setCurrentItem, so page i's fragment exists before the
		// lookup.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag has the form FragmentPagerAdapter gives its fragments: "android:switcher:", the
		// pager id, then the item id, which here is the page index.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.content_vp + ":" + i).getView();
	}

	/**
	 * Returns the cell texts in child order; every child is cast to TextView, so a cell of another
	 * type throws ClassCastException.
	 */
	private static List<String> cells(Activity editor, int gridId) {
		ViewGroup grid = (ViewGroup) editor.findViewById(gridId);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private static void touch(ViewGroup grid, int action, View cell) {
		// Down time and event time are equal, and the coordinates are the cell's centre in the
		// grid's coordinates, because getLeft and the others are measured from the parent.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, (cell.getLeft() + cell.getRight()) / 2f,
				(cell.getTop() + cell.getBottom()) / 2f, 0);
		grid.dispatchTouchEvent(e);
		// The event goes back to the pool once dispatched and is not used again.
		e.recycle();
	}

	/** Taps the cell showing `name`. */
	private static void tap(Activity editor, int gridId, String name) {
		ViewGroup grid = (ViewGroup) editor.findViewById(gridId);
		// If `name` is not shown, indexOf gives -1, getChildAt returns null and touch throws
		// NullPointerException.
		View cell = grid.getChildAt(cells(editor, gridId).indexOf(name));
		touch(grid, MotionEvent.ACTION_DOWN, cell);
		touch(grid, MotionEvent.ACTION_UP, cell);
		// DOWN and UP are sent with no wait between them, well under the long-press timeout, so
		// the grid sees a tap; idling then lets the click handling finish.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the cell showing `name` and drops it on the cell showing `onto`. */
	private static void drag(Activity editor, int gridId, String name, String onto) {
		ViewGroup grid = (ViewGroup) editor.findViewById(gridId);
		// Both cells are found before the press, while the order still matches the shown texts.
		View target = grid.getChildAt(cells(editor, gridId).indexOf(onto));
		touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(cells(editor, gridId).indexOf(name)));
		// Waiting 50 ms past the long-press timeout fires the long press that starts the drag; a
		// shorter wait would end as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
		// The move and the release both land on the target's centre, which is where the cell is
		// dropped.
		touch(grid, MotionEvent.ACTION_MOVE, target);
		touch(grid, MotionEvent.ACTION_UP, target);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the first channel's rows so the main screen is ready, opens the side menu, clicks
	 * its first of seven rows, follows the started ChannelEditActivity and waits for three
	 * unsubscribed cells.
	 */
	private static Activity openEditor(WCMMainActivity main) throws Exception {
		waitFor(() -> shownList(main) != null && shownList(main).getCount() >= 20);
		main.findViewById(R.id.main_menu_iv).performClick();
		// The menu list is read through WCMMainActivity's static field list_content.
		waitFor(() -> WCMMainActivity.list_content.getChildCount() == 7);
		WCMMainActivity.list_content.performItemClick(WCMMainActivity.list_content.getChildAt(0), 0, 0);
		Activity editor = follow(main, ChannelEditActivity.class);
		waitFor(() -> cells(editor, R.id.unsubscrible_channel_gridview).size() == 3);
		return editor;
	}

	@Test
	public void editorChangesTheTabsAndTheyHoldAfterRestart() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		Activity editor = openEditor(main);
		assertEquals("[要闻, 头条, 图片, 视频, 栏目, 服务]", cells(editor, R.id.subscrible_channel_gridview).toString());
		assertEquals("[体育, 汽车, 旅游]", cells(editor, R.id.unsubscrible_channel_gridview).toString());

		// Trace: tapping 视频 moves it to the end of the lower grid; tapping 汽车 appends it to the
		// upper one as [要闻, 头条, 图片, 栏目, 服务, 汽车]; dropping 汽车 on 图片 puts it at index 2 and shifts
		// 图片 right.
		tap(editor, R.id.subscrible_channel_gridview, "视频");
		tap(editor, R.id.unsubscrible_channel_gridview, "汽车");
		drag(editor, R.id.subscrible_channel_gridview, "汽车", "图片");
		assertEquals("[要闻, 头条, 汽车, 图片, 栏目, 服务]", cells(editor, R.id.subscrible_channel_gridview).toString());
		assertEquals("[体育, 旅游, 视频]", cells(editor, R.id.unsubscrible_channel_gridview).toString());

		editor.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Robolectric does not deliver results between activities, so the editor's RESULT_OK is
		// handed back to main on the request intent main started.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("[要闻, 头条, 汽车, 图片, 栏目, 服务]", tabs(main).toString());
		// Page 2 now belongs to 汽车, so its list must show that channel's row.
		waitFor(() -> texts(page(main, 2)).contains("新车上市一览"));

		// A fresh launch shows the same order, so the change was stored and not only kept in
		// memory.
		assertEquals("[要闻, 头条, 汽车, 图片, 栏目, 服务]", tabs(launch(WCMMainActivity.class)).toString());
	}

	@Test
	public void listFormSubscribesAndUnsubscribes() throws Exception {
		launch(WCMMainActivity.class);
		// The main screen is launched first, then the list form is built directly without an
		// intent; it shows 9 rows, the six subscribed channels and three more.
		ChannelListActivity list = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
		waitFor(() -> shownList(list) != null && shownList(list).getCount() == 9);
		ListView rows = shownList(list);
		// rows follow allchannels.xml: 0 要闻 (regular, no button), 3 视频 (remove), 7 汽车 (add)
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.subscribe_image).getVisibility());
		rows.getAdapter().getView(3, null, rows).findViewById(R.id.subscribe_image).performClick();
		rows.getAdapter().getView(7, null, rows).findViewById(R.id.subscribe_image).performClick();
		list.findViewById(R.id.back_iv).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// 视频 is dropped and 汽车 is added at the end, unlike the editor, where a drag sets its
		// place.
		assertEquals("[要闻, 头条, 图片, 栏目, 服务, 汽车]", tabs(launch(WCMMainActivity.class)).toString());
	}

	/** channels_tb rows as "id@position", in position order. */
	private static String rows() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT channel_id, position FROM channels_tb ORDER BY position", null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(0) + "@" + c.getInt(1));
		}
		c.close();
		db.close();
		return out.toString();
	}

	@Test
	public void positionsFollowTheGridAndRegularChannelsStayFixed() throws Exception {
		// 19 has a list type the app does not know: left out without leaving a gap
		String sep = "wcm-server.example/channels4sep.xml";
		String xml = new String(Files.readAllBytes(new File(site, sep).toPath()), "UTF-8");
		// Adds channel 19 before channel 13 in the served channel file.
		writeSite(sep, xml.replace(" <c id=\"13\"", " <c id=\"19\" n=\"未知\" t=\"99\" lmt=\"\" ic=\"\" url=\"http://wcm-server.example/c19/\"/>\n <c id=\"13\""));
		String cs = "wcm-server.example/cs.xml";
		// Puts 19 into cs.xml's id list between 12 and 13, so it sits among the subscribed
		// channels.
		writeSite(cs, new String(Files.readAllBytes(new File(site, cs).toPath()), "UTF-8").replace("12,13,14,15", "12,19,13,14,15"));
		Activity editor = openEditor(launch(WCMMainActivity.class));
		int top = R.id.subscrible_channel_gridview;
		// Only 12 to 15 are stored, at 2 to 5: 19 is skipped and 13 follows 12 at 3 with no gap,
		// and 要闻 and 头条 are not stored.
		assertEquals("[12@2, 13@3, 14@4, 15@5]", rows());

		drag(editor, top, "图片", "服务");
		drag(editor, top, "栏目", "视频");
		assertEquals("[要闻, 头条, 栏目, 视频, 服务, 图片]", cells(editor, top).toString());
		// From the cells, 12 is 图片, 13 is 视频, 14 is 栏目 and 15 is 服务, so positions 2 to 5 follow
		// the grid.
		assertEquals("[14@2, 13@3, 15@4, 12@5]", rows());
		tap(editor, top, "视频");
		tap(editor, R.id.unsubscrible_channel_gridview, "旅游");
		drag(editor, top, "旅游", "栏目");
		// 13 is removed when 视频 is unsubscribed, and 18 (旅游), appended and then dropped on 栏目,
		// takes position 2, pushing the others down by one.
		assertEquals("[18@2, 14@3, 15@4, 12@5]", rows());

		// 要闻 is regular: tapping it does not unsubscribe it, and neither drag moves 头条 or moves
		// anything onto 要闻, so cells and rows stay as they were.
		tap(editor, top, "要闻");
		drag(editor, top, "头条", "服务");
		drag(editor, top, "服务", "要闻");
		assertEquals("[要闻, 头条, 旅游, 栏目, 服务, 图片]", cells(editor, top).toString());
		assertEquals("[18@2, 14@3, 15@4, 12@5]", rows());
		assertEquals("[要闻, 头条, 旅游, 栏目, 服务, 图片]", tabs(launch(WCMMainActivity.class)).toString());
	}
}
