/*
 * Drives one real start of the app under Robolectric's native graphics and prints what the main
 * screen shows. It launches the main activity and waits for its shown list to have rows. It then
 * reads each tab indicator's first text and every row's texts through the list's adapter. Finally
 * it draws the window's root view into a bitmap and writes it out as a PNG.
 */
package com.calbedor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.calbedor.cssn.czb.WCMMainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * The app's start (README): the stub server over stubs/data, a tap on the launcher icon, the splash
 * followed into the main screen, whose tab titles and first tab's rows are printed; a screenshot is
 * saved as target/main-screen.png. Surefire's default run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher extends AppTestBase {
	@Test
	public void start() throws Exception {
		// Native graphics must set itself up on this thread (its NIO class references come with a pixel copy):
		// set up first on one of the app's image-loading threads, it aborts the JVM.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		final WCMMainActivity main = launch(WCMMainActivity.class);
		// Right after launch the list may not exist yet, so the condition tests for null before it
		// counts rows.
		waitFor(() -> shownList(main) != null && shownList(main).getCount() > 0);
		TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
		System.out.println("== Tabs ==");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("  " + texts(tabs.getChildTabViewAt(i)).get(0));
		}
		System.out.println("== First tab ==");
		ListView rows = shownList(main);
		for (int i = 0; i < rows.getCount(); i++) {
			// A null convert view makes the adapter build a fresh row, so rows outside the visible
			// area are printed too.
			View row = rows.getAdapter().getView(i, null, rows);
			System.out.println("  " + String.join(" | ", texts(row)));
		}
		View root = main.getWindow().getDecorView().getRootView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative, so the file goes under the working directory's target folder. That
		// folder must already exist, or FileOutputStream cannot open the file.
		File out = new File("target/main-screen.png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
