/*
 * Plays the game screen of the app's own pack end to end; each test opens it through Percorso from
 * the launcher with no market reachable. Taps are given in image space and scaled to the view, and
 * the clock is moved by idling the main looper. Each rule is checked through the overlays, labels
 * and other screens it changes: scoring, the 90-second limit, the 10-second cost of a miss, six
 * misses ending the game, hints, pause, sound and the back confirmation.
 */
package trova.differenze.pack1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import trova.le.differenze.beans.LivelliCompletati;
import trova.le.differenze.common.Utility;

@RunWith(RobolectricTestRunner.class)
public class GiocoTest {
	/** A point of each difference of the two levels of the app's own pack, in image space. */
	private static final float[][][] DIFFERENZE = {
		{{50, 45}, {235, 60}, {150, 145}},
		{{65, 140}, {180, 50}, {270, 150}, {120, 50}},
	};

	@Before
	public void setUp() throws Exception {
		// Points the market at a free port where nobody listens, so the pack screen each test
		// opens shows only the installed pack.
		Percorso.senzaMercato();
	}

	private static String testo(GameActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void passano(long secondi) {
		// Advances the simulated clock and runs every main-looper task that falls due meanwhile,
		// which is how the game's timer moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondi));
	}

	private static void completa(GameActivity gioco, int livello) {
		for (float[] punto : DIFFERENZE[livello]) {
			// Taps go to the right-hand image; the first test shows that a difference counts from
			// either image.
			Percorso.tappa(gioco, R.id.image2, punto[0], punto[1]);
		}
	}

	private static void sbaglia(GameActivity gioco, int volte) {
		for (int i = 0; i < volte; i++) {
			// This image-space point lies on none of the first level's differences, so each tap is
			// a miss.
			Percorso.tappa(gioco, R.id.image1, 310, 195);
		}
	}

	private static int immagineSuono(GameActivity gioco) {
		// Tells sound on from off by the drawable resource id the button shows.
		return shadowOf(((ImageView) gioco.findViewById(R.id.bottoneSound)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void findingEveryDifferenceCompletesTheLevel() throws Exception {
		GameActivity gioco = Percorso.apriGioco();
		Percorso.tappa(gioco, R.id.image1, 50, 45);
		assertTrue(Percorso.visibile(gioco, R.id.imageOK1a));
		assertTrue(Percorso.visibile(gioco, R.id.imageOK2a));
		// A found difference is marked on both images at once and earns 100 points, but the level
		// is not done yet.
		assertEquals("100", testo(gioco, R.id.labelPunteggio));
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayNext));

		passano(10);
		Percorso.tappa(gioco, R.id.image2, 235, 60);
		Percorso.tappa(gioco, R.id.image1, 150, 145);

		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayNext));
		long tempo = gioco.tempoComplessivo;
		// Ten simulated seconds plus tap handling give an elapsed time from 10000 up to under
		// 10500 ms.
		assertTrue(tempo >= 10000 && tempo < 10500);
		// Worked example: a tempo of 10000 gives 300 + (90000 - 10000) / 100 = 300 + 800 = 1100.
		assertEquals(String.valueOf(300 + (90000 - tempo) / 100), testo(gioco, R.id.textScoreNextLevel));
		assertEquals(Utility.formattaTempoTrascorso(tempo), testo(gioco, R.id.textTime));
		assertEquals(gioco.getString(R.string.new_time_record), testo(gioco, R.id.textTimeRecord));
		assertFalse(Percorso.visibile(gioco, R.id.textLastLevel));
		Differenze sessione = (Differenze) gioco.getApplication();
		// Emptying the in-memory session and reloading it proves the completion was written to
		// storage.
		sessione.setLivelliCompletati(new LivelliCompletati());
		Utility.caricaSessione(gioco);
		assertTrue(sessione.getLivelliCompletati().getListaPackage().get(0).getListaLivelli().get(0).isCompleted());
		// The level screen under the game is updated too: level 1 reads completed and, once
		// selected, level 2 reads unlocked.
		SelectImageActivity livelli = SelectImageActivity.istanza;
		TextView descrizione = (TextView) livelli.findViewById(R.id.txtDescizione);
		assertEquals(gioco.getString(R.string.level) + " 1 " + gioco.getString(R.string.completed), descrizione.getText().toString());
		Percorso.seleziona(livelli, R.id.gallery_image, 1);
		assertEquals(gioco.getString(R.string.level) + " 2 " + gioco.getString(R.string.unlock), descrizione.getText().toString());
	}

	@Test
	public void nextPlaysTheNextLevelAndAfterTheLastClosesTheGame() throws Exception {
		GameActivity gioco = Percorso.apriGioco();
		completa(gioco, 0);
		gioco.findViewById(R.id.buttonNext).performClick();
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayNext));
		assertFalse(Percorso.visibile(gioco, R.id.imageOK1a));

		completa(gioco, 1);
		// Level 2 is the pack's last, so completing it shows the last-level note, and Next then
		// closes both the game and the level screen behind it.
		assertTrue(Percorso.visibile(gioco, R.id.textLastLevel));
		gioco.findViewById(R.id.buttonNext).performClick();
		assertTrue(gioco.isFinishing());
		assertTrue(SelectImageActivity.istanza.isFinishing());
	}

	@Test
	public void aMissCostsTenSecondsAndTheSixthEndsTheGame() throws Exception {
		GameActivity gioco = Percorso.apriGioco();
		sbaglia(gioco, 1);
		assertTrue(Percorso.visibile(gioco, R.id.imageClick1));
		assertTrue(Percorso.visibile(gioco, R.id.imageClick2));
		// One miss takes 10 s off the 90-second clock. At 79 s the time-up overlay is still
		// hidden, and at 81 s it shows, so time ran out at 80 s.
		passano(79);
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayTempoScaduto));
		passano(2);
		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayTempoScaduto));

		gioco = Percorso.apriGioco();
		Percorso.tappa(gioco, R.id.image1, 50, 45);
		sbaglia(gioco, 5);
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayMaxErrori));
		sbaglia(gioco, 1);
		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayMaxErrori));
		assertEquals("100", testo(gioco, R.id.textScoreMaxErrori));
		// The 100 points beat the pack's record of 0, so the new-record note shows and the pack
		// screen's record label is updated.
		assertTrue(Percorso.visibile(gioco, R.id.textScoreNewRecordMaxErrori));
		TextView record = (TextView) SelectPackageActivity.istanza.findViewById(R.id.package_highscore_text);
		assertEquals(gioco.getString(R.string.package_record) + "100", record.getText().toString());

		// Retry restarts the level at zero points; ending it again with 0 points sets no record,
		// so the note stays hidden.
		gioco.findViewById(R.id.buttonRetryLevel2).performClick();
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayMaxErrori));
		assertEquals("0", testo(gioco, R.id.labelPunteggio));
		sbaglia(gioco, 6);
		assertEquals("0", testo(gioco, R.id.textScoreMaxErrori));
		assertFalse(Percorso.visibile(gioco, R.id.textScoreNewRecordMaxErrori));
		gioco.findViewById(R.id.buttonExitExitLevel2).performClick();
		assertTrue(gioco.isFinishing());
	}

	@Test
	public void whenTheClockRunsOutTheTimeUpOverlayShows() throws Exception {
		GameActivity gioco = Percorso.apriGioco();
		Percorso.tappa(gioco, R.id.image1, 50, 45);
		// With no misses the clock runs the full 90 seconds: the overlay is hidden at 89 s and
		// shown by 91 s.
		passano(89);
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayTempoScaduto));
		passano(2);
		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayTempoScaduto));
		assertEquals("100", testo(gioco, R.id.textScoreTempoScaduto));
		assertTrue(Percorso.visibile(gioco, R.id.textScoreNewRecord));
		assertEquals(100, gioco.packageCorrente.getRecord());

		gioco.findViewById(R.id.buttonRetryLevel).performClick();
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayTempoScaduto));
		assertEquals("0", testo(gioco, R.id.labelPunteggio));
		// After Retry the clock restarts from 90 s, so 91 more seconds end the level again, with 0
		// points.
		passano(91);
		assertEquals("0", testo(gioco, R.id.textScoreTempoScaduto));
		assertFalse(Percorso.visibile(gioco, R.id.textScoreNewRecord));
		gioco.findViewById(R.id.buttonExitExitLevel).performClick();
		assertTrue(gioco.isFinishing());
	}

	@Test
	public void hintsRevealTheNextDifferenceUntilNoneAreLeft() throws Exception {
		GameActivity gioco = Percorso.apriGioco();
		Percorso.tappa(gioco, R.id.image1, 50, 45);
		// A hint reveals only the next unfound difference (imageOK1b, not imageOK1c), lowers the
		// count on the button to 2 and adds no points.
		gioco.findViewById(R.id.bottoneSuggerimenti).performClick();
		assertTrue(Percorso.visibile(gioco, R.id.imageOK1b));
		assertFalse(Percorso.visibile(gioco, R.id.imageOK1c));
		assertEquals("2", testo(gioco, R.id.bottoneSuggerimenti));
		assertEquals("100", testo(gioco, R.id.labelPunteggio));

		gioco.findViewById(R.id.bottoneSuggerimenti).performClick();
		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayNext));
		gioco.findViewById(R.id.buttonNext).performClick();
		// Hints are not reset by Next: the third hint, used on level 2, reveals its first
		// difference and brings the count to 0.
		gioco.findViewById(R.id.bottoneSuggerimenti).performClick();
		assertEquals("0", testo(gioco, R.id.bottoneSuggerimenti));
		assertTrue(Percorso.visibile(gioco, R.id.imageOK1a));
		gioco.findViewById(R.id.bottoneSuggerimenti).performClick();
		assertEquals("0", testo(gioco, R.id.bottoneSuggerimenti));
		assertFalse(Percorso.visibile(gioco, R.id.imageOK1b));
	}

	@Test
	public void pauseStopsTheClockUntilResumed() throws Exception {
		Intent intent = Percorso.tocca(Percorso.apriLivelli());
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		GameActivity gioco = controller.get();
		passano(30);
		// After 30 s the pause button freezes the clock, so 200 more seconds end nothing.
		gioco.findViewById(R.id.bottonePausa).performClick();
		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayPausa));
		passano(200);
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayTempoScaduto));

		gioco.findViewById(R.id.buttonPausa).performClick();
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayPausa));
		passano(50);
		// Resumed, 50 more seconds bring the clock to 80 s. Pausing the activity itself also shows
		// the pause overlay and freezes the clock.
		controller.pause();
		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayPausa));
		passano(200);
		controller.resume();
		// The clock restarts once the pause panel's button is clicked. With 80 s used, 9 more
		// seconds leave the game running and 2 more end it.
		gioco.findViewById(R.id.buttonPausa).performClick();
		passano(9);
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayTempoScaduto));
		passano(2);
		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayTempoScaduto));
	}

	@Test
	public void theSoundChoiceIsSavedForTheNextGame() throws Exception {
		GameActivity gioco = Percorso.apriGioco();
		assertEquals(R.drawable.sound_on, immagineSuono(gioco));
		gioco.findViewById(R.id.bottoneSound).performClick();
		assertEquals(R.drawable.sound_off, immagineSuono(gioco));
		// The choice is stored in the preferences at once, and the next game starts with it.
		assertFalse(Utility.caricaPreferenze(gioco).isSoundON());

		GameActivity prossimo = Percorso.apriGioco();
		assertEquals(R.drawable.sound_off, immagineSuono(prossimo));
		prossimo.findViewById(R.id.bottoneSound).performClick();
		assertEquals(R.drawable.sound_on, immagineSuono(prossimo));
		assertTrue(Utility.caricaPreferenze(prossimo).isSoundON());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		GameActivity gioco = Percorso.apriGioco();
		gioco.onBackPressed();
		// While the confirmation is up, taps on the images are ignored and score nothing.
		assertTrue(Percorso.visibile(gioco, R.id.panelOverlayConfermaUscita));
		Percorso.tappa(gioco, R.id.image1, 50, 45);
		assertEquals("0", testo(gioco, R.id.labelPunteggio));

		gioco.findViewById(R.id.buttonExitNo).performClick();
		assertFalse(Percorso.visibile(gioco, R.id.panelOverlayConfermaUscita));
		Percorso.tappa(gioco, R.id.image1, 50, 45);
		assertEquals("100", testo(gioco, R.id.labelPunteggio));
		assertFalse(gioco.isFinishing());

		gioco.onBackPressed();
		gioco.findViewById(R.id.buttonExitYes).performClick();
		assertTrue(gioco.isFinishing());
	}
}
