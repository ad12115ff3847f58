package trova.le.differenze.common;

public class Costanti {
	
	// Numero massimo di tentativi per indovinare l'errore
	public static int MAX_ERRORI_PER_STAGE = 6; 
	
	// Grandezza in pixel delle icone
	public static int DIMENSIONE_ICONAOK_X = 70;
	/**
	 * Width and height in pixels of the icons shown on a found difference.
	 */
	public static int DIMENSIONE_ICONAOK_Y = 120;
	
	// Dimensione in pixel delle immagini originali
	// (utilizzate per ricalcolare i punti cliccati sull'immagine)
	public static float DIMENSIONE_IMMAGINE_X = 320f;
	/**
	 * Size of the source images. Tap coordinates are rescaled against these values before they are
	 * compared with the difference areas.
	 */
	public static float DIMENSIONE_IMMAGINE_Y = 200f;
	
	// Numero di secondi entro il quale bisogna completare il livello
	public static int NUMERO_SECONDI_LIVELLO = 90;
	// Numero di secondi di penalita su ciascun errore
	public static int SECONDI_IN_MENO_PER_ERRORE = 10;
	
	// Nome del package application contenente i level
	public static String IMAGE_PACK__PACKAGE_NAME = "trova.differenze.pack";
	/**
	 * The old pack is looked up under this fixed name. Numbered packs use IMAGE_PACK__PACKAGE_NAME
	 * followed by an index 0..MAX_PACKAGE-1.
	 */
	public static String OLD_PACK__PACKAGE_NAME = "trova.differenze.pack0";
	public static String MAIN_PACKAGE_NAME = "trova.differenze.pack1";
	public static String IMAGE_PACK__ICON_NAME = "icona.gif";
	
	// Host e porta del market interrogato per i pacchetti non installati
	public static String MARKET_HOST = "market.android.com";
	public static int MARKET_PORT = 443;
	
	// Numero massimo di pacchetti che si possono cercare nel market
	public static int MAX_PACKAGE = 20;
	
	/**
	 * Defaults that are mutable at runtime. The persisted choice lives in Preferenze.
	 */
	public static boolean SOUND_ON = true;
	public static boolean VIBRATE_ON = true;
	
	// Numero di suggerimenti nel baule
	public static int NUMERO_SUGGERIMENTI = 3;
	// Chiave AdMob	
	public static String ADMOB_ID = "YOUR_ADMOB_ID";
	// Chave Analytics
	public static String ANALYTICS_ID = "YOUR_ANALYTICS_ID";
	
}
