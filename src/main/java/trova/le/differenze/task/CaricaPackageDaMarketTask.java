/*
 * Background task that looks up image packs not installed locally on the store's web pages,
 * downloads each found icon and hands the results to the selecting activity. setCaller and
 * setInLocale must be called before execute. caricaPackageDalMarket checks the old pack first,
 * then numbered packs from 0, skipping installed ones. cercaNelMarket fetches each page over a TLS
 * socket, and addPackage turns the icon into PNG bytes in packageMarket. One publishProgress call
 * then delivers the list through onProgressUpdate on the UI thread.
 */
package trova.le.differenze.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import trova.differenze.pack1.SelectPackageActivity;
import trova.le.differenze.beans.MarketPackage;
import trova.le.differenze.common.Costanti;

public class CaricaPackageDaMarketTask extends AsyncTask<Void, Void, Void> {
	SelectPackageActivity caller;
	/**
	 * A -1 entry skips the old-pack lookup; a value n skips pack IMAGE_PACK__PACKAGE_NAME followed
	 * by n.
	 */
	ArrayList <Integer>   inLocale;
	ArrayList<MarketPackage> packageMarket = new ArrayList<MarketPackage>();
	
	public void setCaller(SelectPackageActivity caller)
	{
		this.caller = caller;
	}

	public void setInLocale(ArrayList <Integer>   inLocale)
	{
		this.inLocale = inLocale;
	}

	@Override
	protected Void doInBackground(Void... arg0) {	
		caricaPackageDalMarket();
		this.publishProgress();
		return null;
	}
	
	// Cerca l'icona del pacchetto nella pagina del market; ritorna true se la pagina e' stata letta fino alla fine senza trovarla
	private boolean cercaNelMarket(String  packageName) throws Exception 
	
	{
		// Usa i trust manager di sistema per validare il certificato
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new java.security.SecureRandom());
		SocketFactory socketFactory = sc.getSocketFactory();
		Socket socket = socketFactory.createSocket(Costanti.MARKET_HOST, Costanti.MARKET_PORT);

		// The package name is URL-encoded; dotted names such as trova.differenze.pack3 pass
		// through unchanged.
		String message = "GET /details?id="+enc(packageName)+"&hl=en HTTP/1.1\n";
		message += "Host: " + Costanti.MARKET_HOST + "\n";
		message += "Origin: https://market.android.com\n";
		message += "Referer: https://market.android.com\n";
		message += "Content-Type: application/x-www-form-urlencoded\n";
		message += "User-Agent: Mozilla/5.0 (Windows NTs 6.1; WOW64; rv:6.0.2) Gecko/20100101 Firefox/6.0.2\n" + 
		"Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\n" +
		"Accept-Language: en-us;q=0.5,en;q=0.3\n" +
		"Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\n" +
		"Keep-Alive: 300\n" +
		"Connection: keep-alive\n" ;
		message += "\n"+"\n";
		PrintWriter outP = 
		new PrintWriter(
				new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())),
						true);


		// Autoflush on the PrintWriter sends the request here, and the blank lines end the
		// headers.
		outP.println(message);
		BufferedReader br = 
		new BufferedReader(
				new InputStreamReader(
						socket.getInputStream(),"UTF-8"));
		String linea = br.readLine();
		String out = "";
		String pattern="doc-banner-icon\"><img src=\"https://";
		boolean fine = false;
		// Stops at the first icon match, at the closing html tag, or at end of stream.
		while (linea!=null && out.equals("") && !fine) {
			
			if (linea.indexOf(pattern)!=-1){
				out = estraiTesto(linea,pattern,"=w124");
			}
			if (linea.indexOf("</html>")!=-1){
				fine = true;
			}
			linea = br.readLine();
		}
		br.close();
		socket.close();
		if (!fine) {
			addPackage(packageName, out);
		}
		return fine;
	
	}
	
	private void addPackage(String packageName, String urlImmagine) {
		
		
		Bitmap bm;
		try 
		{
		URL aURL = new URL("http://"+urlImmagine);
	
		
		// Clears the default agent for the whole process before the explicit header is set.
		System.setProperty("http.agent", "");
	
		
		URLConnection conn = aURL.openConnection();
	
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		conn.connect();
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		// A null bitmap from undecodable data makes compress throw, which the catch swallows, so
		// nothing is added.
		bm = BitmapFactory.decodeStream(bis); 
		bis.close(); 	
		is.close(); 
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		// PNG is lossless and ignores the quality argument.
		bm.compress(Bitmap.CompressFormat.PNG, 0, bos); 
		byte[] bitmapdata = bos.toByteArray(); 

		//setta tutte le props dell'immagine
		MarketPackage imgPackage = new MarketPackage();
		imgPackage.setImmagine(bitmapdata);
		imgPackage.setPackageName(packageName);

		packageMarket.add(imgPackage);
		}
		
		catch (FileNotFoundException f) {
			
		}
		catch (Exception e)
		{

		}

	}


	// Ritorna il testo compreso tra patternInizio e patternFine
	private String estraiTesto(String linea,String patternInizio, String patternFine) {
		int inizioPattern = linea.indexOf(patternInizio) ;
		// The end marker is searched only after the start. If it is absent, the end index falls
		// before the start and substring throws, aborting the caller's scan.
		int valoreInizioPattern2 = linea.substring(inizioPattern+patternInizio.length()).indexOf(patternFine) +inizioPattern+patternInizio.length() ;

		return linea.substring(inizioPattern+patternInizio.length(),valoreInizioPattern2).trim();	
	}



	
	private void caricaPackageDalMarket() {

		packageMarket = new ArrayList<MarketPackage>();
		// Scansiona nel dettaglio i pacchetti da scaricare
		boolean trovato  = false;
		int i = 0;


		try {
			
			// Carica il pacchetto old
			while (i < inLocale.size() && !trovato) {
				if (inLocale.get(i) == -1) 
					{
					trovato = true;
					}
				i++;
			}
			// This try is separate so that an old-pack failure does not stop the numbered scan.
			if (!trovato)
				cercaNelMarket(Costanti.OLD_PACK__PACKAGE_NAME); 
		
		} catch (Exception e) {	
		}

		try {

		// Carica i pacchetti m market	
		int contatore = 0;
		boolean termina = false;
		// With MAX_PACKAGE at 20, packs 0 to 19 are candidates. For example, inLocale [-1, 0, 1]
		// skips the old pack and packs 0 and 1, so the first request is for pack 2. Any exception
		// ends the loop, keeping what was already added.
		while (!termina) {
			
			// Controlla che il package non è in locale
			trovato  = false;
			i = 0;

			while (i < inLocale.size() && !trovato) {
				if (inLocale.get(i) == contatore) 
					{
					trovato = true;
					}
				i++;
			}
			if (!trovato) {
				
				
				termina = cercaNelMarket(Costanti.IMAGE_PACK__PACKAGE_NAME+contatore); 
			}
			contatore++;
			if (contatore>=Costanti.MAX_PACKAGE) {
				termina = true;	
			}
		}
		
		} catch (Exception e) {	
		}
	
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		caller.refreshListaMarket(packageMarket);
	}

	// Encode a string to be used in an URL
	private String enc(String s) {
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (Exception ignored) {
		}
		return s;
	}
	
}
