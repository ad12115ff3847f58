/*
 * Checks the level screen of the app's own pack, opened through Percorso with no market reachable.
 * It covers which level the gallery starts on, how lock and completion show, and which taps start
 * a game. Progress is set up by marking levels completed in the pack screen's session and saving
 * it before the level screen opens.
 */
package trova.differenze.pack1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trova.le.differenze.beans.LivelloBean;
import trova.le.differenze.common.Costanti;
import trova.le.differenze.common.Utility;

@RunWith(RobolectricTestRunner.class)
public class LivelliTest {

	@Before
	public void setUp() throws Exception {
		Percorso.senzaMercato();
	}

	/** Opens the level screen after saving the first `completati` levels as completed. */
	private static SelectImageActivity apriConCompletati(int completati) throws Exception {
		SelectPackageActivity pacchetti = Percorso.apriPacchetti();
		for (int i = 0; i < completati; i++) {
			// Marks the first levels of the first pack in the session list, the app's own, as
			// completed with a fixed record and date.
			LivelloBean livello = pacchetti.livelliCompletati.getListaPackage().get(0).getListaLivelli().get(i);
			livello.setCompleted(true);
			livello.setTimeRecord(65007);
			livello.setDateCompleted(new Date(0));
		}
		Utility.salvaSessione(pacchetti);
		return Percorso.apriLivelli(pacchetti);
	}

	private static String testo(SelectImageActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int selezionato(SelectImageActivity activity) {
		return ((Gallery) activity.findViewById(R.id.gallery_image)).getSelectedItemPosition();
	}

	@Test
	public void theGalleryListsTheLevelsFromTheFirstNotCompleted() throws Exception {
		SelectImageActivity activity = Percorso.apriLivelli();
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery_image);
		assertEquals(2, gallery.getCount());
		// The selected item's thumbnail has a drawable, so level images are loaded into the
		// gallery.
		ImageView miniatura = (ImageView) gallery.getSelectedView().findViewById(R.id.imageGallery);
		assertNotNull(miniatura.getDrawable());
		assertEquals(0, selezionato(activity));

		// The gallery starts on the first level not completed: level 2 after one completion. With
		// both completed it falls back to the first.
		assertEquals(1, selezionato(apriConCompletati(1)));
		assertEquals(0, selezionato(apriConCompletati(2)));
	}

	@Test
	public void levelsUnlockInOrder() throws Exception {
		SelectImageActivity activity = Percorso.apriLivelli();
		assertEquals(activity.getString(R.string.level) + " 1 " + activity.getString(R.string.unlock),
				testo(activity, R.id.txtDescizione));
		ImageView stato = (ImageView) activity.findViewById(R.id.imageCompleted);
		// With nothing completed, level 1 shows the open lock and no locked mark.
		assertEquals(R.drawable.openlock, shadowOf(stato.getDrawable()).getCreatedFromResId());
		assertFalse(Percorso.visibile(activity, R.id.imageNO));

		// Level 2 stays locked until level 1 is completed.
		Percorso.seleziona(activity, R.id.gallery_image, 1);
		assertEquals(activity.getString(R.string.level) + " 2 " + activity.getString(R.string.levellock),
				testo(activity, R.id.txtDescizione));
		assertTrue(Percorso.visibile(activity, R.id.imageNO));
		assertFalse(Percorso.visibile(activity, R.id.imageCompleted));
	}

	@Test
	public void onlyAnUnlockedLevelStartsTheGame() throws Exception {
		SelectImageActivity activity = Percorso.apriLivelli();
		Intent gioco = Percorso.tocca(activity);
		assertEquals(GameActivity.class.getName(), gioco.getComponent().getClassName());
		// The game gets its zero-based level index and the pack name from the "dati" bundle.
		Bundle dati = gioco.getBundleExtra("dati");
		assertEquals(0, dati.getInt("numLivelloCorrente"));
		assertEquals(Costanti.MAIN_PACKAGE_NAME, dati.getString("packageName"));

		Percorso.seleziona(activity, R.id.gallery_image, 1);
		// Tapping a locked level starts nothing.
		assertNull(Percorso.tocca(activity));
	}

	@Test
	public void aCompletedLevelShowsItsRecordAndUnlocksTheNext() throws Exception {
		SelectImageActivity activity = apriConCompletati(1);
		// One completion unlocks level 2, which the gallery selects first and which starts a game.
		assertEquals(activity.getString(R.string.level) + " 2 " + activity.getString(R.string.unlock),
				testo(activity, R.id.txtDescizione));
		assertNotNull(Percorso.tocca(activity));

		Percorso.seleziona(activity, R.id.gallery_image, 0);
		assertEquals(activity.getString(R.string.level) + " 1 " + activity.getString(R.string.completed),
				testo(activity, R.id.txtDescizione));
		// The record saved as 65007 is shown as 01:05:7 after the record label, and the date after
		// the on label.
		assertEquals(activity.getString(R.string.timerecord) + "01:05:7", testo(activity, R.id.txtRecordData));
		assertEquals(activity.getString(R.string.on) + Utility.formattaData(new Date(0)), testo(activity, R.id.txtRecord));
		ImageView stato = (ImageView) activity.findViewById(R.id.imageCompleted);
		assertEquals(R.drawable.icon_completed, shadowOf(stato.getDrawable()).getCreatedFromResId());
	}
}
