/*
 * Tests the full-screen picture and video screens reached from a document's article. Each test
 * launches the app, opens a document of the first channel and drives the next screen with
 * synthesized touch events and Robolectric's shadows. The gallery is moved by slow swipes that
 * advance the paused clock frame by frame. The zoom view is checked by reading sizes and offsets
 * from the canvas description it draws. The video player is fed a shadow media player prepared
 * here and handed to the VideoView's own listeners.
 */
package com.calbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.VideoView;

import com.calbedor.cssn.czb.DocumentDetailActivity;
import com.calbedor.cssn.czb.ImageGalleryActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.VideoPlayActivity;
import com.calbedor.cssn.czb.WCMMainActivity;
import com.calbedor.cssn.imagezoom.ImageViewZoomActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A document's pictures and video full screen: the picture gallery, the picture zoom and the video player. */
public class PictureVideoTest extends AppTestBase {
	/** Launches the app, taps the first channel's row of the document and waits for the article. */
	private static DocumentDetailActivity article(int docId) throws Exception {
		final DocumentDetailActivity d = tapDocument(launch(WCMMainActivity.class), docId, DocumentDetailActivity.class);
		// A document shows either as native text or inside the web view, so the wait ends when
		// either of them is shown; document 1005, for one, is read through its web view.
		waitFor(() -> d.findViewById(R.id.content).isShown() || d.findViewById(R.id.webview).isShown());
		return d;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs every main-looper task already due without moving the paused clock, so work posted
		// by the last event takes effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are the same instant, so no time passes between a DOWN and the
		// next event unless the clock is advanced, as swipe does.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A finger pressed and lifted on the spot. */
	private static void tap(View v) {
		// DOWN and UP come at one spot and one clock time, so the view reads them as a tap and not
		// as a drag.
		touch(v, MotionEvent.ACTION_DOWN, 150, 150);
		touch(v, MotionEvent.ACTION_UP, 150, 150);
		idle();
	}

	/**
	 * Drags a finger slowly (no fling) from x to x2, lifts it, and lets the gallery settle. Its scroll
	 * posts itself frame by frame, so the paused clock is moved on between frames.
	 */
	private static void swipe(View v, float x, float x2) {
		// With x=250 and x2=50 the finger moves to 200, 150, 100 and 50, each move 20 ms after the
		// last. The 500 ms pause before the final move at the same point leaves almost no speed at
		// the lift, so the gallery settles instead of flinging.
		touch(v, MotionEvent.ACTION_DOWN, x, 200);
		for (int i = 1; i <= 4; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			touch(v, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 4, 200);
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		touch(v, MotionEvent.ACTION_MOVE, x2, 200);
		touch(v, MotionEvent.ACTION_UP, x2, 200);
		// Sixty frames of 16 ms, just under one second in all, each running one posted task so the
		// scroll can step to its end.
		for (int i = 0; i < 60; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** What a view draws, as Robolectric's canvas tells it ("Bitmap for file:… at (x,y) with height=h and width=w"). */
	private static String drawn(View v) {
		// The bitmap takes the view's own size, so the view must already be laid out; createBitmap
		// rejects a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	/** The value of the last "name=" (or "at (x") in a drawing description. */
	private static float last(String drawn, String pattern) {
		// The pattern is used as a regex, so callers escape the bracket in "at \\(". Each match
		// overwrites value, so the last bitmap drawn wins: "width=" on "height=100 and width=200"
		// gives 200. With no match the result is NaN, which fails any equality check.
		Matcher m = Pattern.compile(pattern + "(-?[0-9.]+)").matcher(drawn);
		float value = Float.NaN;
		while (m.find()) {
			value = Float.parseFloat(m.group(1));
		}
		return value;
	}

	@Test
	public void pictureTapOpensGalleryThereSwipeMovesCounterAndTapTogglesCaption() throws Exception {
		final DocumentDetailActivity d = article(1002);
		// Document 1002 shows the strip of several pictures. The swipe from 250 to 50 moves it on
		// by one, so the tap opens the gallery at the second of four.
		waitFor(() -> d.findViewById(R.id.doc_at_imgs).isShown());
		View pictures = d.findViewById(R.id.image_wall_gallery);
		swipe(pictures, 250, 50);
		tap(pictures);
		final ImageGalleryActivity g = follow(d, ImageGalleryActivity.class);
		final Gallery gallery = (Gallery) g.findViewById(R.id.image_wall_gallery);
		waitFor(() -> "2/4".equals(text(g, R.id.imgsum)));
		assertEquals("多图：城市公园春色 图2", text(g, R.id.image_desc));
		// Waiting until the selected item's loading indicator hides makes the next swipe start
		// from a finished item.
		waitFor(() -> !gallery.getSelectedView().findViewById(R.id.loading).isShown());

		// A right-to-left swipe goes forward, from 2/4 to 3/4; the two left-to-right swipes below
		// go back through 2/4 to 1/4.
		swipe(gallery, 250, 50);
		idle();
		assertEquals("3/4", text(g, R.id.imgsum));
		assertEquals("多图：城市公园春色 图3", text(g, R.id.image_desc));
		swipe(gallery, 50, 250);
		swipe(gallery, 50, 250);
		idle();
		assertEquals("1/4", text(g, R.id.imgsum));

		View frame = g.findViewById(R.id.frame_relativelayout);
		// The first tap hides the frame and the second shows it again.
		tap(gallery);
		assertFalse(frame.isShown());
		tap(gallery);
		assertTrue(frame.isShown());
	}

	@Test
	public void galleryOfAnUnknownDocumentSaysSoAndCloses() throws Exception {
		// Document 1099 is not in the channel, so the gallery shows its toast and finishes during
		// setup.
		Intent intent = new Intent().putExtra("channelid", 10).putExtra("docid", 1099)
				.putExtra("docurl", "http://wcm-server.example/c10/1099.xml").putExtra("position", 0);
		ImageGalleryActivity g = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
		assertEquals("ID=1099的文档不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(g.isFinishing());
	}

	@Test
	public void singlePictureOpensZoomWhoseButtonsZoomAndTapTogglesThem() throws Exception {
		final DocumentDetailActivity d = article(1001);
		waitFor(() -> d.findViewById(R.id.doc_at_img).isShown());
		d.findViewById(R.id.doc_at_img).performClick();
		final ImageViewZoomActivity z = follow(d, ImageViewZoomActivity.class);
		final View view = z.findViewById(R.id.zoomView);
		// The zoom view counts as ready once the loading layer hides and the drawn bitmap is the
		// document's own picture.
		waitFor(() -> !z.findViewById(R.id.loading_layout).isShown() && drawn(view).contains("/1001_1.jpg"));
		// width is the picture's drawn width at the starting scale, and the zoom checks below are
		// fractions of it.
		float width = last(drawn(view), "width=");

		ViewGroup controls = (ViewGroup) z.findViewById(R.id.zoomCtrl);
		View zoomOut = controls.getChildAt(0);
		View zoomIn = controls.getChildAt(1);
		// One zoom-in gives 1.25 times the width and two zoom-outs then give 0.75. Each step
		// therefore adds or removes a quarter of the starting width; multiplying twice by 0.8
		// would have given 1.0 instead.
		zoomIn.performClick();
		assertEquals(width * 1.25f, last(drawn(view), "width="), 0.01f);
		zoomOut.performClick();
		zoomOut.performClick();
		assertEquals(width * 0.75f, last(drawn(view), "width="), 0.01f);

		// A tap hides the zoom controls and a second tap shows them again.
		tap(view);
		assertFalse(controls.isShown());
		tap(view);
		assertTrue(controls.isShown());
	}

	private static MotionEvent twoFingers(int action, float x0, float x1) {
		// Both pointers get ids 0 and 1 and the same y, so their distance is simply x1 - x0.
		PointerProperties[] props = { new PointerProperties(), new PointerProperties() };
		PointerCoords[] coords = { new PointerCoords(), new PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 200;
		}
		long t = SystemClock.uptimeMillis();
		// After the coordinates come meta state 0, button state 0, x and y precision 1, device 0,
		// edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void zoomDragPansPinchZoomsWithinLimitsAndWebPagePictureShows() throws Exception {
		DocumentDetailActivity d = article(1005);
		// the page shows its picture once it is downloaded next to the page; a tap on it opens the zoom
		WebView web = (WebView) d.findViewById(R.id.webview);
		// Removing the scheme prefix turns the loaded URL into a File for the page, whose folder
		// is watched for the picture.
		final File page = new File(shadowOf(web).getLastLoadedUrl().substring("file:///".length()));
		waitFor(() -> new File(page.getParentFile(), "1005_1.jpg").exists());
		((DocumentDetailActivity.MyJavaScriptObject) shadowOf(web).getJavascriptInterface("imagestool"))
				.showimages("1005_1.jpg");
		// showimages is called directly on the interface registered as imagestool, as the page's
		// script would call it, and it starts the zoom screen.
		final ImageViewZoomActivity z = follow(d, ImageViewZoomActivity.class);
		final View view = z.findViewById(R.id.zoomView);
		waitFor(() -> drawn(view).contains("/1005_1.jpg"));
		String before = drawn(view);

		// a drag moves the picture with the finger and is no tap: the controls stay
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		// The finger goes down at 100, moves to 160 and then 200, and lifts at 200, so the
		// picture's x must grow by 100.
		touch(view, MotionEvent.ACTION_MOVE, 160, 200);
		touch(view, MotionEvent.ACTION_MOVE, 200, 200);
		touch(view, MotionEvent.ACTION_UP, 200, 200);
		idle();
		// The escaped bracket makes the regex read the x of the last bitmap's "at (x,y)".
		assertEquals(last(before, "at \\(") + 100, last(drawn(view), "at \\("), 0.01f);
		// A drag must not count as a tap, which would hide the controls.
		assertTrue(z.findViewById(R.id.zoomCtrl).isShown());

		// two fingers moving twice as far apart double the picture
		float width = last(before, "width=");
		// The first finger goes down alone, and then the second joins as pointer index 1, which is
		// encoded in the upper bits of the action.
		touch(view, MotionEvent.ACTION_DOWN, 100, 200);
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200));
		// The fingers start 100 apart, at 100 and 200, and end 200 apart, at 50 and 250. That
		// ratio of 2 doubles the width.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50, 250));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 250));
		touch(view, MotionEvent.ACTION_UP, 50, 200);
		assertEquals(width * 2, last(drawn(view), "width="), 0.01f);

		// zooming out stops at a quarter
		View zoomOut = ((ViewGroup) z.findViewById(R.id.zoomCtrl)).getChildAt(0);
		// From twice the width, quarter steps reach 0.25 after seven clicks and would reach zero
		// after eight; the eighth click is held at a quarter, the lower limit.
		for (int i = 0; i < 8; i++) {
			zoomOut.performClick();
		}
		assertEquals(width * 0.25f, last(drawn(view), "width="), 0.01f);
	}

	@Test
	public void zoomOfAPictureThatCannotBeHadKeepsThePlaceholder() throws Exception {
		// Deleting the served file makes the picture unobtainable. The screen must still hide its
		// loading layer and keep the default picture.
		new File(site, "wcm-server.example/c10/1001_1.jpg").delete();
		Intent intent = new Intent().putExtra("imageurl", "http://wcm-server.example/c10/1001_1.jpg")
				.putExtra("channelid", 10);
		final ImageViewZoomActivity z = Robolectric.buildActivity(ImageViewZoomActivity.class, intent).setup().get();
		waitFor(() -> !z.findViewById(R.id.loading_layout).isShown());
		assertTrue(z.findViewById(R.id.imagezoomcontent).isShown());
		// The description doubles as the failure message, so a failing run shows what was drawn.
		assertTrue(drawn(z.findViewById(R.id.zoomView)), drawn(z.findViewById(R.id.zoomView)).contains("piclist_default"));
	}

	/** The player of document 1003's video, from the play button; its dialog is checked before the looper runs. */
	private static ActivityController<VideoPlayActivity> player() throws Exception {
		DocumentDetailActivity d = article(1003);
		d.findViewById(R.id.playvideoBtn).performClick();
		// The play button starts the player by intent, and building the player from that intent
		// keeps its extras.
		Intent play = shadowOf(d).getNextStartedActivity();
		ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, play).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("正在加载，请稍候…", shadowOf((AlertDialog) loading).getMessage().toString());
		// Going on to visible attaches the window, so touch events dispatched to the activity
		// reach its views.
		return c.start().postCreate(null).resume().visible();
	}

	/** Robolectric's media player standing in for the one the VideoView makes for its URL, prepared and handed to the activity. */
	private static MediaPlayer prepared(VideoView video, ShadowMediaPlayer.MediaInfo info) throws Exception {
		String url = shadowOf(video).getVideoURIString();
		// ShadowMediaPlayer has to know the exact data source and its MediaInfo before
		// setDataSource uses it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(url);
		// The VideoView's own completion and error listeners go onto this player, so its scheduled
		// end or error reaches the activity as it would through the view.
		mp.setOnCompletionListener(shadowOf(video).getOnCompletionListener());
		mp.setOnErrorListener(shadowOf(video).getOnErrorListener());
		mp.prepare();
		// onPrepared is called by hand, as the VideoView would call it once its player is ready.
		// The assertions below then expect the dialog gone and playback running.
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		return mp;
	}

	@Test
	public void playButtonOpensPlayerThatPreparesPlaysAndRewindsAtTheEnd() throws Exception {
		ActivityController<VideoPlayActivity> c = player();
		VideoPlayActivity p = c.get();
		VideoView video = (VideoView) p.findViewById(R.id.videoview);
		assertEquals("http://wcm-server.example/c10/1003.mp4", shadowOf(video).getVideoURIString());
		// The clip lasts 3000 ms and has no preparation delay.
		MediaPlayer mp = prepared(video, new ShadowMediaPlayer.MediaInfo(3000, 0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(mp.isPlaying());

		// Idling for 3500 ms runs past the 3000 ms end. Completion must stop playback at position
		// 0 without closing the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertFalse(mp.isPlaying());
		assertEquals(0, mp.getCurrentPosition());
		assertFalse(p.isFinishing());

		// leaving the player ends its buffering timer
		final long timers = timers();
		c.pause().stop().destroy();
		waitFor(() -> timers() < timers);
	}

	private static long timers() {
		// java.util.Timer names its threads Timer-0, Timer-1 and so on. Other timers in the JVM
		// are counted too, so the test only checks for a drop.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void playerErrorSaysSorryAndClosesAndDoubleTapTogglesFullScreenAndFit() throws Exception {
		VideoPlayActivity p = player().get();
		VideoView video = (VideoView) p.findViewById(R.id.videoview);
		int flags = p.getWindow().getAttributes().flags;
		// The screen's width and height are what full screen must fill.
		int w = p.getWindowManager().getDefaultDisplay().getWidth();
		int h = p.getWindowManager().getDefaultDisplay().getHeight();

		long t = SystemClock.uptimeMillis();
		// Four events at one point, 60 ms apart (DOWN, UP, DOWN, UP), form a double tap.
		for (int i = 0; i < 4; i++) {
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
		}
		assertEquals(w, video.getLayoutParams().width);
		assertEquals(h, video.getLayoutParams().height);
		assertTrue((p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// fit keeps the shown video's shape: a 16:9 picture on the screen's width
		video.layout(0, 0, 320, 180);
		// Starting a second later keeps the next DOWN from being read as a third tap after the
		// first pair.
		t += 1000;
		for (int i = 0; i < 4; i++) {
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
		}
		assertEquals(w, video.getLayoutParams().width);
		// On a 480-pixel-wide screen this is 480 * 180 / 320 = 270.
		assertEquals(w * 180 / 320, video.getLayoutParams().height);
		assertEquals(0, p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
		// An unknown error is scheduled one second into the three-second clip, and idling for 1500
		// ms reaches it.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		prepared(video, info);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("抱歉", shadowOf(alert).getTitle().toString());
		assertEquals("视频播放出错，已停止播放", shadowOf(alert).getMessage().toString());
		// The alert alone does not close the player; only its positive button does.
		assertFalse(p.isFinishing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(p.isFinishing());
	}
}
