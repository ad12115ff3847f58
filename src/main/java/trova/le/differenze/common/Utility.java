/*
 * Static helpers that read level definitions from XML assets of another installed package, persist
 * preferences and game progress with Java serialization, and format times and dates.
 * parseLivelliXml reads an index asset whose image tags each name a second asset, which
 * parseImageXml turns into difference rectangles. Preferences go to app-private storage, while the
 * completed-levels object held by the Differenze application goes to session.dat on external
 * storage and is read back through a class filter. Parsing and I/O failures are caught inside each
 * method, which then returns what it has or leaves state unchanged.
 */
package trova.le.differenze.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import trova.differenze.pack1.Differenze;
import trova.le.differenze.beans.LivelliCompletati;
import trova.le.differenze.beans.LivelloBean;
import trova.le.differenze.beans.PuntoBean;

public class Utility {

	// Legge i pacchetti xml interni e ritorna un arraylist di livelli
	public static ArrayList<LivelloBean> parseLivelliXml(Context context, String idRisorsa, String packageName) { 

		// Assets come from the package named packageName, not from this app. If that package is
		// not installed or an asset is missing, the exception is caught and the list built so far,
		// possibly empty, is returned.
		ArrayList<LivelloBean> listaLivelli  = new ArrayList<LivelloBean>();
		try {
			PackageManager pm = context.getPackageManager();
			Resources res = pm.getResourcesForApplication(packageName);
			AssetManager am = res.getAssets();

			InputStream inputStream = am.open(idRisorsa+ ".xml");
			InputStreamReader isr = new InputStreamReader(inputStream);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xrp = factory.newPullParser();

			xrp.setInput(isr);

			while (xrp.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if (xrp.getEventType() == XmlPullParser.START_TAG)
				{
					String s = xrp.getName();
					if (s.equals("images"))
					{
					}
					if (s.equals("image"))
					{
						LivelloBean livello = new LivelloBean();
						String nomeImmagine =  xrp.getAttributeValue(null, "name");
						livello.setNomeImmagine(nomeImmagine);				
						// Each image tag triggers a nested read: the name img1 opens asset
						// img1.xml from the same package.
						ArrayList<PuntoBean> listaPunti = parseImageXml(context, nomeImmagine,packageName);
						livello.setListaPunti(listaPunti); 
						listaLivelli.add(livello);
					}
				}
				else if (xrp.getEventType() == XmlPullParser.END_TAG)
				{
				}
				else if (xrp.getEventType() == XmlPullParser.TEXT)
				{
					xrp.getText();
				}
				xrp.next();
			}

			isr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listaLivelli;
	}



	private static ArrayList<PuntoBean> parseImageXml(Context context, String idRisorsa, String packageName) { 

		ArrayList<PuntoBean> listaPunti = new ArrayList<PuntoBean>();
		InputStream inputStream = null;

		try {
			PackageManager pm = context.getPackageManager();
			Resources res = pm.getResourcesForApplication(packageName);
			AssetManager am = res.getAssets();
			inputStream = am.open(idRisorsa+ ".xml");
			InputStreamReader isr = new InputStreamReader(inputStream);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xrp = factory.newPullParser();

			xrp.setInput(isr);

			while (xrp.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if (xrp.getEventType() == XmlPullParser.START_TAG)
				{
					String s = xrp.getName();
					if (s.equals("diffs"))
					{
					}
					if (s.equals("diff"))
					{
						PuntoBean p = new PuntoBean();
						// A missing attribute reaches Integer.parseInt as null and throws
						// NumberFormatException, which ends parsing with only the rectangles read
						// so far.
						p.setX(Integer.parseInt(xrp.getAttributeValue(null, "x")));
						p.setY(Integer.parseInt(xrp.getAttributeValue(null, "y")));
						p.setWidth(Integer.parseInt(xrp.getAttributeValue(null, "width")));
						p.setHeight(Integer.parseInt(xrp.getAttributeValue(null, "height")));
						listaPunti.add(p);
					}
				}
				else if (xrp.getEventType() == XmlPullParser.END_TAG)
				{

				}
				else if (xrp.getEventType() == XmlPullParser.TEXT)
				{
					xrp.getText();

				}
				xrp.next();

			}
			isr.close();
			return listaPunti;

		} catch (Exception e) {
			// Parsing stopped early; the asset is closed here.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ioe) {
			}
		}

		// Reached only after a failure, returning the partial list.
		return listaPunti;
	}

	// Salva le preferenze
	public static void salvaPreferenze(Context c, Preferenze mPreferenze) {
		try {
			// Overwrites any earlier file; write errors are ignored without logging.
			FileOutputStream fos = c.openFileOutput("preferenze.dat", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mPreferenze);
			oos.close();
		} catch (Exception e) {
		}
	}

	// Carica le preferenze
	public static Preferenze caricaPreferenze(Context c) {
		// Returned unchanged when the file is absent or cannot be read, so a first run gets sound
		// and vibration on.
		Preferenze preferenze = new Preferenze();
		try {
			FileInputStream fis = c.openFileInput("preferenze.dat");
			ObjectInputStream ois = new ObjectInputStream(fis);
			preferenze = (Preferenze) ois.readObject();
			ois.close();

		} catch (Exception e) {
			e.printStackTrace();
		} 
		return preferenze;
	}


	// Salva i dati della sessione di gioco
	public static void salvaSessione(Context c)
	{

		// Requires the application object to be a Differenze; this cast sits outside the try, so a
		// mismatch is not caught.
		Differenze sessione = (Differenze) c.getApplicationContext();
		LivelliCompletati liv = sessione.getLivelliCompletati();
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File dir = new File (sdcard.getAbsolutePath() + "/find_differences");
			// Creates find_differences under external storage if it is missing; session.dat is
			// then overwritten.
			dir.mkdirs();
			File file = new File(dir, "session.dat");
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(liv);
			oos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Carica i dati della sessione di gioco
	public static  void caricaSessione(Context c)
	{
		Differenze sessione = (Differenze) c.getApplicationContext();
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File dir = new File (sdcard.getAbsolutePath() + "/find_differences");
			File file = new File(dir, "session.dat");
			FileInputStream fis = new FileInputStream(file);

			LivelliCompletati liv;
			try {
				// resolveClass runs for each class descriptor in the stream, so every type in the
				// object graph passes isClasseSessione before it is loaded. A rejection throws
				// InvalidClassException and the read fails.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isClasseSessione(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "classe non ammessa nella sessione");
						}
						return super.resolveClass(desc);
					}
				};


				liv = (LivelliCompletati) ois.readObject();
			} finally {
				// Closed also when the file is corrupt or holds a rejected class.
				fis.close();
			}
			// Only reached after a full read, so a missing, corrupt or rejected file leaves the
			// current session untouched.
			sessione.setLivelliCompletati(liv);	
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	// Verifica che la classe appartenga ai tipi salvati nella sessione di gioco
	private static boolean isClasseSessione(String nome) {
		boolean array = nome.startsWith("[");
		String base = nome;
		while (base.startsWith("[")) {
			base = base.substring(1);
		}
		if (array && base.length() == 1) {
			return true;
		}
		if (array && base.startsWith("L") && base.endsWith(";")) {
			base = base.substring(1, base.length() - 1);
		}
		// Accepts the beans package, ArrayList, Date, String, the numeric and Boolean wrappers,
		// plus Number and Enum; any other name is refused.
		return base.startsWith("trova.le.differenze.beans.")
				|| base.equals("java.util.ArrayList")
				|| base.equals("java.util.Date")
				|| base.equals("java.lang.String")
				|| base.equals("java.lang.Number")
				|| base.equals("java.lang.Integer")
				|| base.equals("java.lang.Long")
				|| base.equals("java.lang.Float")
				|| base.equals("java.lang.Double")
				|| base.equals("java.lang.Boolean")
				|| base.equals("java.lang.Enum");
	}

	// Ritorna una stringa con il tempo trascorso formattato
	public static String formattaTempoTrascorso(long mElapsedTime) {
		// For 75042 ms this gives 42, then 75 s, seconds 15 and minutes 01, so the result is
		// 01:15:42. The millisecond part is not padded, and whole hours are dropped by the modulo.
		String   hundredths = Integer.toString((int) (mElapsedTime % 1000));
		long seconds = mElapsedTime  / 1000;
		String secondsString = Integer.toString((int) (seconds % 60));
		String minutes = Integer.toString((int) ((seconds % 3600) / 60));
		for (int i=0;i<2;i++) {
			if (secondsString.length()<2) {
				secondsString = "0" + secondsString;
			}
			if (minutes.length()<2) {
				minutes = "0" + minutes;
			}
		}
		String elapsedTime = minutes + ":" + secondsString + ":" + hundredths;
		return elapsedTime;
	}

	// Ritorna una stringa a partire da data
	public static String formattaData(Date date) {
		// Month-day-year with 24-hour time, in the default locale and time zone.
		String DATE_FORMAT = "MM-dd-yyyy HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		return sdf.format(date);
	}
}
