/*
 * Checks the pack screen the launcher opens, with no market reachable. It covers the app's own
 * pack and levels, its record, packs installed while the screen is paused, the all-completed star,
 * the tap to the level screen and the email chooser. Two tests go through the session file on
 * external storage: one saves and reloads it, the other plants a session the app must not load.
 */
package trova.differenze.pack1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import trova.le.differenze.beans.ImagePackage;
import trova.le.differenze.beans.LivelliCompletati;
import trova.le.differenze.beans.LivelloBean;
import trova.le.differenze.common.Costanti;
import trova.le.differenze.common.Utility;

@RunWith(RobolectricTestRunner.class)
public class PacchettiTest {

	@Before
	public void setUp() throws Exception {
		Percorso.senzaMercato();
	}

	private static String testo(SelectPackageActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static File sessione() {
		// The file that holds the session; the first open of the screen creates it.
		return new File(Environment.getExternalStorageDirectory(), "find_differences/session.dat");
	}

	@Test
	public void theLauncherShowsTheAppsOwnPackWithTheMarketDown() throws Exception {
		SelectPackageActivity activity = Percorso.apriPacchetti();

		// Only the app's own pack, since the market is down.
		assertEquals(1, ((Gallery) activity.findViewById(R.id.gallery_package)).getCount());
		ImagePackage pack = activity.livelliCompletati.getListaPackage().get(0);
		assertEquals(Costanti.MAIN_PACKAGE_NAME, pack.getPackageName());
		assertEquals(2, pack.getListaLivelli().size());
		// The pack has two levels, and the first holds three difference areas, the same three
		// points the game tests tap.
		assertEquals(3, pack.getListaLivelli().get(0).getListaPunti().size());
		assertNotNull(((ImageView) activity.findViewById(R.id.image1)).getDrawable());
		assertEquals(activity.getString(R.string.playpack), testo(activity, R.id.select_package_text));
		assertEquals(activity.getString(R.string.package_record) + "0", testo(activity, R.id.package_highscore_text));
		assertEquals(activity.getString(R.string.helpdett2), testo(activity, R.id.help_dett2));
		assertFalse(Percorso.visibile(activity, R.id.imageMarket));
	}

	@Test
	public void aPackInstalledWhileTheScreenIsPausedIsShownOnResume() throws Exception {
		SelectPackageActivity activity = Percorso.apriPacchetti();
		Percorso.pacchetti.pause();
		PackageInfo nuovo = new PackageInfo();
		nuovo.packageName = "trova.differenze.pack2";
		// The new pack is given the app's own resources, so its levels are read from the same data
		// and it also has two.
		shadowOf(activity.getPackageManager()).installPackage(nuovo);
		ShadowPackageManager.resources.put(nuovo.packageName, activity.getResources());
		// On resume the screen scans the installed packs again and adds the new one after the
		// app's own.
		Percorso.pacchetti.resume();

		assertEquals(2, ((Gallery) activity.findViewById(R.id.gallery_package)).getCount());
		assertEquals(nuovo.packageName, activity.livelliCompletati.getListaPackage().get(1).getPackageName());
		assertEquals(2, activity.livelliCompletati.getListaPackage().get(1).getListaLivelli().size());
	}

	@Test
	public void aPackWithEveryLevelCompletedShowsTheStar() throws Exception {
		SelectPackageActivity activity = Percorso.apriPacchetti();
		for (LivelloBean livello : activity.livelliCompletati.getListaPackage().get(0).getListaLivelli()) {
			livello.setCompleted(true);
		}
		// refresh is called so the screen shows the changed levels.
		activity.refresh();

		assertTrue(Percorso.visibile(activity, R.id.imageMarket));
		ImageView stella = (ImageView) activity.findViewById(R.id.imageMarket);
		// With every level completed, the market image slot shows the star instead.
		assertEquals(R.drawable.starpack, shadowOf(stella.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingThePackOpensItsLevels() throws Exception {
		Intent intent = Percorso.tocca(Percorso.apriPacchetti());

		assertEquals(SelectImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Costanti.MAIN_PACKAGE_NAME, intent.getBundleExtra("dati").getString("packageName"));
	}

	@Test
	public void theEmailButtonOpensAChooserForAnEmail() throws Exception {
		SelectPackageActivity activity = Percorso.apriPacchetti();
		activity.findViewById(R.id.emailButton).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email is the intent wrapped in the chooser: a message/rfc822 send carrying the
		// subject, text and recipient.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals(activity.getString(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.email_text), email.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] {"contact@support.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void theSessionIsSavedAndReadBackOnTheNextStart() throws Exception {
		SelectPackageActivity first = Percorso.apriPacchetti();
		assertTrue(sessione().isFile());
		// The record is changed and saved, then the in-memory session is replaced with an empty
		// one, so the next open must read the file.
		first.livelliCompletati.getListaPackage().get(0).setRecord(700);
		Utility.salvaSessione(first);
		((Differenze) first.getApplication()).setLivelliCompletati(new LivelliCompletati());

		SelectPackageActivity second = Percorso.apriPacchetti();

		assertEquals(1, second.livelliCompletati.getListaPackage().size());
		assertEquals(700, second.livelliCompletati.getListaPackage().get(0).getRecord());
		assertEquals(second.getString(R.string.package_record) + "700", testo(second, R.id.package_highscore_text));
	}

	@Test
	public void aSessionHoldingAForeignClassIsNotLoaded() throws Exception {
		LivelloBean livello = new LivelloBean();
		// java.sql.Timestamp is a Date subclass, so it fits the completion date field but puts a
		// class from outside the app's beans into the stream.
		livello.setDateCompleted(new Timestamp(0));
		ImagePackage pack = new ImagePackage();
		pack.setPackageName("trova.differenze.pack7");
		pack.getListaLivelli().add(livello);
		LivelliCompletati estranea = new LivelliCompletati();
		estranea.getListaPackage().add(pack);
		sessione().getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(sessione()))) {
			out.writeObject(estranea);
		}

		// The planted pack7 session is not used: the screen starts from a session holding only the
		// app's own pack.
		SelectPackageActivity activity = Percorso.apriPacchetti();

		assertEquals(1, activity.livelliCompletati.getListaPackage().size());
		assertEquals(Costanti.MAIN_PACKAGE_NAME, activity.livelliCompletati.getListaPackage().get(0).getPackageName());
	}
}
