/*
 * Covers the weibo channel reached through the 服务 tab, the Authorize2Activity sign-in, and sharing
 * a document to weibo. weibo() opens the channel's SingleListActivity from the main screen and
 * waits for its 22 rows; signIn() runs the sign-in screen on an intent the app started and waits
 * until it finishes. Token state is read through CMyWeiboHelper's instance. The last test replaces
 * a value in cs.xml with "wrong" and checks that the sign-in screen stays open and no valid token
 * is stored.
 */
package com.calbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calbedor.cssn.czb.*;
import com.calbedor.cssn.imagezoom.ImageViewZoomActivity;
import com.calbedor.oauth.OAuth2Util;
import com.calbedor.weibo.CMyWeiboHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The official weibo channel (服务 → 微博), the weibo sign-in, and sharing a document to weibo. */
public class WeiboTest extends AppTestBase {
	/**
	 * Text of the newest post; a new share must push the row holding it from index 1 to index 2.
	 */
	private static final String NEWEST = "【图】掌上资讯编辑部向大家问好！";

	/** From the main screen: tab 服务, cell 微博 (ChannelId 44); waits for the list's first page. */
	private static ActivityController<SingleListActivity> weibo(WCMMainActivity main) throws Exception {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		// Waits until the grid can be found in the window after the switch to tab 5.
		waitFor(() -> serviceGrid(main.getWindow().getDecorView()) != null);
		GridView grid = serviceGrid(main.getWindow().getDecorView());
		// Cell 4 is checked to be 微博 before the click, so a different grid order fails here
		// instead of opening another screen.
		assertEquals("微博", texts(grid.getAdapter().getView(4, null, grid)).get(0));
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
		// The list activity is built from the intent main started, since Robolectric does not
		// start activities itself.
		ActivityController<SingleListActivity> list = Robolectric.buildActivity(SingleListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		waitFor(() -> shownList(list.get()) != null && shownList(list.get()).getCount() == 22);
		return list;
	}

	private static Activity signIn(Intent intent) throws Exception {
		assertEquals(Authorize2Activity.class.getName(), intent.getComponent().getClassName());
		Activity auth = Robolectric.buildActivity(Authorize2Activity.class, intent).setup().get();
		// Finishing is taken as the end of a completed sign-in; signIn waits for it.
		waitFor(() -> auth.isFinishing());
		return auth;
	}

	@Test
	public void channelAsksSignInThenListsAndPages() throws Exception {
		ActivityController<SingleListActivity> list = weibo(launch(WCMMainActivity.class));

		Activity auth = signIn(shadowOf(list.get()).getNextStartedActivity());
		// each load and its follow-up start the sign-in while no token is stored; singleTop keeps one screen
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, auth.getPackageManager().getActivityInfo(auth.getComponentName(), 0).launchMode);
		// Drains every other start queued on the list; each must also be the sign-in, and none may
		// open anything else.
		for (Intent again; (again = shadowOf(list.get()).getNextStartedActivity()) != null; ) {
			assertEquals(Authorize2Activity.class.getName(), again.getComponent().getClassName());
		}
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertTrue(CMyWeiboHelper.getInstance(auth).tokenIsValidate());
		assertEquals("1000", CMyWeiboHelper.getInstance(auth).getUid());

		// Pausing and resuming makes the list load again, now with a token, and this time it
		// starts no sign-in.
		list.pause().resume();
		waitFor(() -> shownList(list.get()).getCount() == 22);
		assertNull(shadowOf(list.get()).getNextStartedActivity());
		List<String> rows = rowTexts(shownList(list.get()));
		// Rows join their fields with " | ", so the first holds the account name and the newest
		// text, and the second holds a repost of another post.
		assertTrue(rows.get(1), rows.get(1).startsWith("掌上资讯 | ") && rows.get(1).endsWith(" | " + NEWEST));
		assertTrue(rows.get(2), rows.get(2).endsWith(" | 转发：好消息！ | 示例日报:【图】示例日报创刊十周年特刊今日出版。"));

		list.get().findViewById(R.id.show_more_button).performClick();
		// Show more adds 6 rows, taking 22 to 28.
		waitFor(() -> shownList(list.get()).getCount() == 28);
		rows = rowTexts(shownList(list.get()));
		assertTrue(rows.get(26), rows.get(26).endsWith(" | 掌上资讯官方微博开通啦，欢迎关注！"));
	}

	@Test
	public void pictureOpensZoomed() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		// requestAccessToken is called before the channel is opened; unlike the first test, this
		// one never runs signIn.
		OAuth2Util.getInstance().requestAccessToken(main);
		SingleListActivity list = weibo(main).get();
		ListView rows = shownList(list);
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.retweet_pic).performClick();
		// The repost picture passes its address in the "imageurl" extra; only the extra is checked
		// here.
		assertEquals("http://api.weibo.example/pics/3001.jpg", shadowOf(list).getNextStartedActivity().getStringExtra("imageurl"));
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.weibo_pic).performClick();
		ImageViewZoomActivity zoom = follow(list, ImageViewZoomActivity.class);
		waitFor(() -> zoom.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
		// Robolectric's shadow canvas records a description of what is drawn, so the loaded
		// image's file name appearing in it shows the zoom view drew that picture.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		zoom.findViewById(R.id.zoomView).draw(canvas);
		assertTrue(shadowOf(canvas).getDescription(), shadowOf(canvas).getDescription().contains("4026.jpg"));
	}

	@Test
	public void weiboDetailScreenOpensOnItsViews() throws Exception {
		// Built without an intent, the detail screen must still show its text view.
		Activity detail = Robolectric.buildActivity(OfficialWeiboDetailActivity.class).setup().get();
		assertTrue(detail.findViewById(R.id.weibo_text).isShown());
	}

	@Test
	public void sharedDocumentIsPostedAndListed() throws Exception {
		WCMMainActivity main = launch(WCMMainActivity.class);
		Activity detail = tapDocument(main, 1001, DocumentDetailActivity.class);
		waitFor(() -> detail.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
		detail.findViewById(R.id.share_tab).performClick();
		// Item 0 of the share dialog starts ShareActivity.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShareActivity share = follow(detail, ShareActivity.class);
		String text = ((TextView) share.findViewById(R.id.share_editbox_desc)).getText().toString();
		assertTrue(text, text.startsWith("城市更新行动全面启动 "));
		// With no token, the account line asks the user to log in.
		assertEquals(share.getString(R.string.please_login), ((TextView) share.findViewById(R.id.account_info)).getText().toString());

		share.findViewById(R.id.do_postmicroblog_button).performClick();
		// Posting with no token starts the sign-in for a result; the test runs it and then hands
		// RESULT_OK back by hand.
		Intent request = shadowOf(share).getNextStartedActivityForResult().intent;
		signIn(request);
		shadowOf(share).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> share.isFinishing());
		assertEquals(share.getString(R.string.weibo_share_success), ShadowToast.getTextOfLatestToast());
		// A new ShareActivity on the same intent now shows the account name, since the token was
		// stored.
		ShareActivity again = Robolectric.buildActivity(ShareActivity.class, share.getIntent()).setup().get();
		waitFor(() -> ((TextView) again.findViewById(R.id.account_info)).getText().toString().equals("掌上资讯"));

		List<String> rows = rowTexts(shownList(weibo(main).get()));
		// The shared text becomes the newest row, and the previous newest moves down one row.
		assertTrue(rows.get(1), rows.get(1).endsWith(" | " + text));
		assertTrue(rows.get(2), rows.get(2).endsWith(" | " + NEWEST));
	}

	@Test
	public void refusedSignInStoresNoToken() throws Exception {
		String cs = "wcm-server.example/cs.xml";
		writeSite(cs, new String(Files.readAllBytes(new File(site, cs).toPath()), "UTF-8")
				.replace("a7c9e2f4b6d81035", "wrong"));
		launch(WCMMainActivity.class);
		// The sign-in screen is built on its own, without an intent.
		Activity auth = Robolectric.buildActivity(Authorize2Activity.class).setup().get();
		waitFor(() -> ((TextView) auth.findViewById(R.id.textview)).getText().toString()
				.equals(auth.getString(R.string.not_bangding_weibo_count)));
		// After the refusal it stays open on its message and stores no valid token.
		assertFalse(auth.isFinishing());
		assertFalse(CMyWeiboHelper.getInstance(auth).tokenIsValidate());
	}
}
