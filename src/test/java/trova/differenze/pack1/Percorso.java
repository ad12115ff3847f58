package trova.differenze.pack1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import trova.le.differenze.common.Costanti;

/**
 * The user's way through the screens, as the app joins them: launcher, pack, level and game.
 */
class Percorso {
	/**
	 * A new executor is made each time the pack screen opens; aspetta waits on the latest one.
	 */
	private static ExecutorService background;
	/**
	 * Kept so that tests can drive the pack screen's lifecycle.
	 */
	static ActivityController<SelectPackageActivity> pacchetti;

	/** Points the market settings at a loopback port where nothing listens. */
	static void senzaMercato() throws Exception {
		// Port 0 picks a free port, and the socket closes on leaving the block, so nothing is
		// listening there.
		try (ServerSocket free = new ServerSocket(0)) {
			Costanti.MARKET_HOST = "localhost";
			Costanti.MARKET_PORT = free.getLocalPort();
		}
	}

	static SelectPackageActivity apriPacchetti() throws Exception {
		background = Executors.newSingleThreadExecutor();
		// AsyncTasks run on this single thread, in order.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(Costanti.MAIN_PACKAGE_NAME);
		assertEquals(SelectPackageActivity.class.getName(), launcher.getComponent().getClassName());
		pacchetti = Robolectric.buildActivity(SelectPackageActivity.class, launcher).setup();
		aspetta();
		return pacchetti.get();
	}

	/** Waits for the market task, then runs what it posted to the screen. */
	static void aspetta() throws Exception {
		// On a single thread, this empty task finishes only after every task queued before it.
		background.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void seleziona(Activity activity, int galleria, int posizione) {
		((Gallery) activity.findViewById(galleria)).setSelection(posizione);
		// Runs the selection callback that the gallery posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the large image and returns the intent the screen started, or null. */
	static Intent tocca(Activity activity) {
		activity.findViewById(R.id.image1).performClick();
		// Takes the started intent off the queue, so a second call returns null unless another
		// screen was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	static SelectImageActivity apriLivelli() throws Exception {
		return apriLivelli(apriPacchetti());
	}

	static SelectImageActivity apriLivelli(SelectPackageActivity pacchetti) {
		Intent livelli = tocca(pacchetti);
		SelectImageActivity activity = Robolectric.buildActivity(SelectImageActivity.class, livelli).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static GameActivity apriGioco() throws Exception {
		Intent gioco = tocca(apriLivelli());
		return Robolectric.buildActivity(GameActivity.class, gioco).setup().get();
	}

	/** Taps a point of the 320x200 image space on the game screen's image. */
	static void tappa(GameActivity activity, int immagine, float x, float y) {
		View view = activity.findViewById(immagine);
		// With a view 640 wide and an image 320 wide, scala is 2, so (50, 45) is sent as (100,
		// 90).
		float scala = view.getLayoutParams().width / Costanti.DIMENSIONE_IMMAGINE_X;
		// Only ACTION_DOWN is sent, and the coordinates are relative to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * scala, y * scala, 0));
	}

	static boolean visibile(Activity activity, int id) {
		// INVISIBLE and GONE both count as not visible.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
