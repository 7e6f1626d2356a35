/*
 * Opens each screen with the expected number of tracks, then draws it to a PNG. open builds the
 * activity through setup and then calls await. await idles the main looper and creates each
 * service the app has started from the class named in its intent, then runs its start command. It
 * repeats this until the track list reaches the count. screenshot renders the window's decor view
 * into a bitmap.
 */
package com.de.abril.mantap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: opens each screen as the launcher would, with Robolectric as the device, plays
 * the system's part for the services the screens start, and saves a picture of each screen under
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		screenshot(open(Audioplayer_1589529985_f2bc9ec066.class, 3), "target/Audioplayer_1589529985_f2bc9ec066.png");
		screenshot(open(Audioplayer_1589530327_9054bf47a3.class, 2), "target/Audioplayer_1589530327_9054bf47a3.png");
	}

	/** Opens the screen and runs the services it starts until its list holds the given tracks. */
	static <T extends Activity> T open(Class<T> screen, int tracks) {
		final T activity = Robolectric.buildActivity(screen).setup().get();
		final ListView list = activity.findViewById(R.id.track_list);
		await(() -> list.getCount() == tracks);
		// await returns quietly once it runs out of rounds, so the count is asserted again here to
		// fail on a timeout.
		assertEquals(tracks, list.getCount());
		return activity;
	}

	/** Idles the main looper and runs each started service, until the condition holds (5 s at most). */
	@SuppressWarnings("unchecked")
	static void await(BooleanSupplier condition) {
		// 500 rounds with a 10 ms sleep each gives the stated 5 s, plus the time the work takes.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// getNextStartedService removes each intent as it returns it, so every start is run
			// once. Services started during this loop are picked up before it ends.
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				try {
					// Each started intent gets a new service instance, created and then given
					// start id 1.
					Robolectric.buildService((Class<android.app.Service>) Class.forName(started.getComponent().getClassName()), started)
							.create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and carries on polling.
				Thread.currentThread().interrupt();
			}
		}
		// One last idle delivers anything the final round posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void screenshot(Activity activity, String path) throws Exception {
		final View view = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels are drawn here only because the class runs in native graphics mode.
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
