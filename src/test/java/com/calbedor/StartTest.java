/*
 * Drives the app's start in Robolectric and checks the main screen it reaches: the tab titles read
 * from the TabHost's TabWidget, the first channel's list filling with rows, and the side menu
 * opening and closing from one button. The second test writes the served version file before
 * launching, so the check made at start sees a higher number and offers the download.
 */
package com.calbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.WCMMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The start: splash → main screen with one tab per channel, the first channel's rows, the side menu. */
public class StartTest extends AppTestBase {
	@Test
	public void splashOpensMainScreenWithChannelTabsAndDocuments() throws Exception {
		final WCMMainActivity main = launch(WCMMainActivity.class);
		TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// The first text inside each tab view is taken as its title, so the joined list
			// follows tab order.
			titles.add(texts(tabs.getChildTabViewAt(i)).get(0));
		}
		assertEquals("[要闻, 头条, 图片, 视频, 栏目, 服务]", titles.toString());

		// Rows arrive after launch, so the test waits for at least 20 before reading them.
		waitFor(() -> shownList(main) != null && shownList(main).getCount() >= 20);
		assertTrue(rowTexts(shownList(main)).toString(),
				rowTexts(shownList(main)).toString().contains("城市更新行动全面启动"));

		View menu = main.findViewById(R.id.list_content);
		// The menu starts INVISIBLE rather than GONE, so the exact constant is compared.
		assertEquals(View.INVISIBLE, menu.getVisibility());
		main.findViewById(R.id.main_menu_iv).performClick();
		waitFor(() -> menu.getVisibility() == View.VISIBLE);
		// The same button closes the menu again; it toggles rather than only opening.
		main.findViewById(R.id.main_menu_iv).performClick();
		waitFor(() -> menu.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void newerVersionOnTheServerOffersTheApkDownload() throws Exception {
		writeSite("wcm-server.example/update/version.txt", "2");
		WCMMainActivity main = launch(WCMMainActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Pressing the positive button should start an ACTION_VIEW intent whose data is the apk
		// address under the same host as version.txt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://wcm-server.example/update/app.apk", download.getDataString());
	}
}
