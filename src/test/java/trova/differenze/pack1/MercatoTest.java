package trova.differenze.pack1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import market.StandInMarket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trova.le.differenze.beans.MarketPackage;
import trova.le.differenze.common.Costanti;

@RunWith(RobolectricTestRunner.class)
public class MercatoTest {
	private StandInMarket market;

	@Before
	public void setUp() throws Exception {
		// The port is set before the activity opens, so its market request reaches this server.
		market = new StandInMarket(new File("stubs/market"));
		Costanti.MARKET_HOST = "localhost";
		Costanti.MARKET_PORT = market.getPort();
	}

	@After
	public void tearDown() throws Exception {
		market.close();
	}

	@Test
	public void marketPacksFollowTheInstalledOnes() throws Exception {
		SelectPackageActivity activity = Percorso.apriPacchetti();
		// One installed pack plus the two the market offers.
		assertEquals(3, ((Gallery) activity.findViewById(R.id.gallery_package)).getCount());
		assertEquals("trova.differenze.pack2", activity.packageMarket.get(0).getPackageName());
		assertEquals("trova.differenze.pack3", activity.packageMarket.get(1).getPackageName());

		// Position 2 is a market pack, so the screen offers a download with the market logo and no
		// high score.
		Percorso.seleziona(activity, R.id.gallery_package, 2);
		assertEquals(activity.getString(R.string.downpack),
				((TextView) activity.findViewById(R.id.select_package_text)).getText().toString());
		ImageView logo = (ImageView) activity.findViewById(R.id.imageMarket);
		assertTrue(Percorso.visibile(activity, R.id.imageMarket));
		assertEquals(R.drawable.market_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertFalse(Percorso.visibile(activity, R.id.package_highscore_text));
		assertNotNull(((ImageView) activity.findViewById(R.id.image1)).getDrawable());
	}

	@Test
	public void aMarketPackOpensItsPageAndTheMarketIsAskedAgainOnReturn() throws Exception {
		SelectPackageActivity activity = Percorso.apriPacchetti();
		Percorso.seleziona(activity, R.id.gallery_package, 1);
		Intent pagina = Percorso.tocca(activity);
		assertEquals(Intent.ACTION_VIEW, pagina.getAction());
		// Position 1 is the first market pack; the page URI is built from its package name.
		assertEquals("market://details?id=trova.differenze.pack2", pagina.getDataString());

		ArrayList<Integer> installati = activity.inLocale;
		ArrayList<MarketPackage> dalMercato = activity.packageMarket;
		// Taking the screen through stop and back to resume replaces both lists with new ones,
		// refilled from the market once the background task ends.
		Percorso.pacchetti.pause().stop().restart().start().resume();
		Percorso.aspetta();

		assertNotSame(installati, activity.inLocale);
		assertNotSame(dalMercato, activity.packageMarket);
		assertEquals(2, activity.packageMarket.size());
	}
}
