package trova.differenze.pack1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import market.StandInMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import trova.le.differenze.common.Costanti;

/**
 * Starts the app as a phone would: the activity the manifest names as launcher, under
 * Robolectric, with the market stand-in of stubs/market. It saves a picture of the screen and
 * prints where.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

	@Test
	public void avvia() throws Exception {
		ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
		try (StandInMarket market = new StandInMarket(new File("stubs/market"))) {
			Costanti.MARKET_HOST = "localhost";
			Costanti.MARKET_PORT = market.getPort();
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(Costanti.MAIN_PACKAGE_NAME);
			Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
			// After shutdown no new task is accepted, so termination means the work queued during
			// setup has finished. The 60-second wait bounds a market call that hangs.
			background.shutdown();
			background.awaitTermination(60, TimeUnit.SECONDS);
			// Delivers to the main thread what the task posted, plus anything due within one
			// simulated second.
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

			View decor = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(picture));
			File file = new File("target/screen.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + file);
		}
	}
}
