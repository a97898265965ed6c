package com.pelletec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the host. Launches Main, starts the service for the intents Main
 * sent, prints the status line and whether the gesture area shows, and writes target/main.png.
 * Not a test (surefire skips the name): run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();

		PelleTecService service = null;
		ShadowApplication app = Shadows.shadowOf(main.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(PelleTecService.class, intent).create().get();
			}
			service.onStartCommand(intent, 0, 1);
		}
		Thread.sleep(500);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();

		System.out.println("status_line: " + ((TextView) main.findViewById(R.id.status_line)).getText());
		System.out.println("gesture area shown: " + (service.getGestureArea().getParent() != null));

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/main.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
