/*
 * Runs one play session of a spot-the-difference game over the levels of one image package. It
 * loads each level's two pictures from the assets of the installed application named by
 * packageName, maps taps on either picture into the pictures' original pixel coordinates and tests
 * them against the level's difference rectangles. A CountDownTimer drives the clock bar, and
 * pausing, the back-button prompt and wrong-tap penalties all rebuild it from the milliseconds
 * left, tracked by numRimanente, elapsed and startCounter. A level ends in a time-up,
 * too-many-errors or completed overlay. Each of these sets inPausa so taps are ignored, may update
 * records in the shared session, and offers retry, exit or the next level.
 */
package trova.differenze.pack1;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import trova.le.differenze.OrologioView;
import trova.le.differenze.beans.ImagePackage;
import trova.le.differenze.beans.LivelloBean;
import trova.le.differenze.beans.PuntoBean;
import trova.le.differenze.common.Costanti;
import trova.le.differenze.common.Preferenze;
import trova.le.differenze.common.Utility;

/**
 * Game state lives in instance fields that the anonymous listeners built in onCreate,
 * setupLivello, setCountDown and the overlay methods read and change directly.
 */
public class GameActivity extends Activity {
	
	ImageView image1;
	ImageView image2;
	ImageView imageClick1;
	ImageView imageClick2;
	/**
	 * Found-difference markers, five per picture, one array for each picture; the array index is
	 * the position of the point in the level's point list.
	 */
	ImageView[] imageOK1;
	ImageView[] imageOK2;
	/**
	 * Bitmaps decoded for the current level by setupLivello, replaced on every level change.
	 */
	Bitmap bitmap1;
	Bitmap bitmap2;
	
	TextView labelPunteggio;
	TextView labelLivello;
	ImageView buttonNext;
	/**
	 * Shown by checkCompleted with the completion summary and the Next button; hidden again by
	 * setupLivello.
	 */
	LinearLayout panelOverlayNext;
	LinearLayout panelOverlayPausa;
	ImageView fuochi;
	OrologioView barraOrologio;
	TextView pausatextPanel;
	TextView pausatextDesc;
	
	String packageName = "";
  	private SoundPool soundPool;
  	/**
  	 * Maps the event constants CORRETTO to BUUU to the sound ids returned by SoundPool.load, so
  	 * playSound can look a sound up by event.
  	 */
  	private HashMap<Integer, Integer> soundPoolMap;
  	/**
  	 * Read from saved preferences in onCreate; the sound button flips it and saves it, and while
  	 * it is false playSound and vibration do nothing.
  	 */
  	private boolean soundON = true;

  	ArrayList<LivelloBean> listaLivelli = new ArrayList<LivelloBean>();
  	ImagePackage packageCorrente = null;
  	
  	/**
  	 * Index into listaLivelli. checkCompleted increments it, so after the last level it equals the
  	 * list size, and the Next button and textLastLevel use that to detect the end.
  	 */
  	int numLivelloCorrente = 0;
  	int score = 0;
  	boolean gameOver = false;
  	/**
  	 * Original image width divided by displayed width. Touch coordinates are multiplied by it,
  	 * point coordinates divided by it; e.g. 640 original over 320 shown gives 2.0, so a tap at
  	 * x=100 tests x=200.
  	 */
  	float ratioX;
  	float ratioY;
  	int numErrori = 0;
  	/**
  	 * True while the pause panel, exit prompt or any end-of-level overlay is up; touch, hint and
  	 * sound handlers act only while it is false.
  	 */
  	boolean inPausa = false;
  	/**
  	 * Value of elapsedRealtime when the current timer run began; reset on every resume, penalty
  	 * and level start.
  	 */
  	long startCounter;
  	long elapsed = 0;
  	/**
  	 * Play time of the current level summed over all timer runs; used for the time bonus and the
  	 * time record, and zeroed by setupLivello.
  	 */
  	long tempoComplessivo = 0;
  	
  	/**
  	 * Hints left; setupLivello does not restore it, so unused hints carry into the next level, and
  	 * only the retry buttons reset it.
  	 */
  	int numSuggerimenti = Costanti.NUMERO_SUGGERIMENTI;
  
	/**
	 * Keys for soundPoolMap, passed to playSound.
	 */
	public static final int CORRETTO = 1;
	public static final int ERRORE = 2;
	public static final int TEMPO_FINITO = 3;
	public static final int LIVELLO_COMPLETO = 4;
	public static final int SUGGERIMENTO = 5;
	public static final int BUUU = 6;
	
	public CountDownTimer tempo = null;
	/**
	 * Milliseconds left when the timer was last rebuilt; -1 means the level is still on its first,
	 * full-length run.
	 */
	long numRimanente = -1;
	LivelloBean livelloCorrente = null;
	
	GoogleAnalyticsTracker tracker;
  	
	/**
	 * Loads the typeface from this activity's own assets and applies it to the view looked up by
	 * id; the tv argument is not read, so the id alone decides which view changes.
	 */
	void setFont(TextView tv, String font, int id)
	{
 		   TextView t = (TextView) findViewById(id);
 		   Typeface face = Typeface.createFromAsset(getAssets(), font);
 		   t.setTypeface(face);
	}
	
	/**
	 * Stops the clock and records how long the current run lasted; numRimanente is left as is and
	 * is reduced only when play resumes.
	 */
	private void inPausa()
	{
		inPausa = true;
		if(tempo != null)
			tempo.cancel();
			
		elapsed = SystemClock.elapsedRealtime() - startCounter;
		tempoComplessivo += (SystemClock.elapsedRealtime() - startCounter);
	}
	
	/**
	 * Restarts the clock with what was left before the pause. With a 60-second level paused after
	 * 15 s, numRimanente becomes 60000-15000=45000; if a later run lasts 5 s before the next
	 * pause, it becomes 40000.
	 */
	private void resumePausa()
	{
		inPausa = false;
		if(numRimanente == -1)
			numRimanente = (Costanti.NUMERO_SECONDI_LIVELLO*1000) - elapsed;
		else
			numRimanente = numRimanente - elapsed;
		
		// Resets the reference point so the next elapsed measures only the new run, not time
		// already subtracted.
		startCounter = SystemClock.elapsedRealtime();
		setCountDown(numRimanente);
	}
	
	/**
	 * Penalty for a wrong tap: the same bookkeeping as a pause followed by a resume, then the
	 * penalty is subtracted. E.g. 60 s level, miss after 10 s, 5 s penalty: 60000-10000-5000=45000
	 * ms. A result of zero or less makes the CountDownTimer finish at once, which shows the
	 * time-up overlay.
	 */
	private void decrementaTempo()
	{
		if(tempo != null)
			tempo.cancel();

		elapsed = SystemClock.elapsedRealtime() - startCounter;
		tempoComplessivo += (SystemClock.elapsedRealtime() - startCounter);
		
		if(numRimanente == -1)
			numRimanente = (Costanti.NUMERO_SECONDI_LIVELLO*1000) - elapsed;
		else
			numRimanente = numRimanente - elapsed;
		
		numRimanente = numRimanente - (Costanti.SECONDI_IN_MENO_PER_ERRORE*1000);
		
		startCounter = SystemClock.elapsedRealtime();
		setCountDown(numRimanente);
	}
	
	/**
	 * Leaving the activity shows the pause panel so the clock does not run in the background;
	 * skipped when a panel or overlay already set inPausa.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        if(!inPausa)
        {
        	mettiInPausa();
        }
	}
	
	/**
	 * During play the first back press stops the clock and asks for confirmation; when inPausa is
	 * already true (pause panel, prompt or an end overlay), the default handling finishes the
	 * activity.
	 */
	public void onBackPressed() {
		if(!inPausa)
		{
			inPausa();
	        final LinearLayout panelOverlayConfermaUscita = (LinearLayout) findViewById(R.id.panelOverlayConfermaUscita);
	        panelOverlayConfermaUscita.setVisibility(View.VISIBLE);
	        
	        TextView exitTextPanel = (TextView) findViewById(R.id.exitTextPanel);
	        exitTextPanel.setTextSize(50);
	        setFont(exitTextPanel, "fonts/b.ttf", R.id.exitTextPanel);
	        
	        Button buttonExitYes = (Button) findViewById(R.id.buttonExitYes);
	        buttonExitYes.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			tracker.trackEvent("GameActivity", "exit", "", 0);
	        			GameActivity.this.finish();
	        		}
	        });
	        Button buttonExitNo = (Button) findViewById(R.id.buttonExitNo);
	        buttonExitNo.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			panelOverlayConfermaUscita.setVisibility(View.GONE);
	        			// Declining hides the prompt and restarts the clock from the time that was
	        			// left.
	        			GameActivity.this.resumePausa();
	        		}
	        });
		}
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
        // tracker is created in onCreate, which always runs before onResume.
        tracker.trackPageView("/GameActivity");
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Preferenze preferenze = Utility.caricaPreferenze(this);
		this.soundON = preferenze.isSoundON();
		initSounds();
		
	    // The caller passes a bundle named "dati" holding the package name and the index of the
	    // level to start on.
	    Bundle b = getIntent().getBundleExtra("dati");
	    Differenze sessione = (Differenze)getApplicationContext();
	    this.packageName = b.getString("packageName");
	    this.numLivelloCorrente = b.getInt("numLivelloCorrente");

	    // Looks up the package among the session's entries; when none matches, listaLivelli stays
	    // empty and packageCorrente stays null. Level flags and records set later go onto these
	    // objects and are written by Utility.salvaSessione.
	    for(int i=0; i<sessione.getLivelliCompletati().getListaPackage().size(); i++)
	    {
	    	if(sessione.getLivelliCompletati().getListaPackage().get(i).getPackageName().equals(this.packageName))
	    	{
	    		this.listaLivelli = sessione.getLivelliCompletati().getListaPackage().get(i).getListaLivelli();
	    		this.packageCorrente = sessione.getLivelliCompletati().getListaPackage().get(i);
	    	}
	    }

	    // Window features must be requested before setContentView, so these calls come before the
	    // layout is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.main);

  	  	final AdView adView = new AdView(this, AdSize.BANNER, Costanti.ADMOB_ID);
  	  	LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
  	  	layout.addView(adView);
  	  	
  	  	AdRequest adRequest = new AdRequest();
  	    // The banner is added at once but fades in over one second only when an ad arrives; a
  	    // failed request leaves nothing visible.
  	    adView.setAdListener(new AdListener() {
	  	    public void onReceiveAd(Ad ad) {
    	        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    	        anim.setDuration(1000);
    	        anim.setFillAfter(true);
    	        anim.setInterpolator(new AccelerateInterpolator());
    	        adView.startAnimation(anim);
	    	  	}
  	          public void onDismissScreen(Ad ad) {
  	          }
  	          public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
  	          }
  	          public void onLeaveApplication(Ad ad) {
  	          }
  	          public void onPresentScreen(Ad ad) {
  	        	  Toast.makeText(GameActivity.this, "Thank You!!!", Toast.LENGTH_SHORT).show();
  	          }
	  	}
  	    );
  		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
  	    adView.loadAd(adRequest);
  	    
        // The tracker must exist before any listener below can log events to it.
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(Costanti.ANALYTICS_ID, 10, this);

 	    image1 = (ImageView) findViewById(R.id.image1);
 	    image2 = (ImageView) findViewById(R.id.image2);
 	    imageClick1 = (ImageView) findViewById(R.id.imageClick1);
 	    imageClick2 = (ImageView) findViewById(R.id.imageClick2);
 	    
 	   imageOK1 = new ImageView[5];
 	   imageOK2 = new ImageView[5];
 	   imageOK1[0] =  (ImageView) findViewById(R.id.imageOK1a);
 	   imageOK1[1] =  (ImageView) findViewById(R.id.imageOK1b);
 	   imageOK1[2] =  (ImageView) findViewById(R.id.imageOK1c);
 	   imageOK1[3] =  (ImageView) findViewById(R.id.imageOK1d);
 	   imageOK1[4] =  (ImageView) findViewById(R.id.imageOK1e);
 	   imageOK2[0] =  (ImageView) findViewById(R.id.imageOK2a);
 	   imageOK2[1] =  (ImageView) findViewById(R.id.imageOK2b);
 	   imageOK2[2] =  (ImageView) findViewById(R.id.imageOK2c);
 	   imageOK2[3] =  (ImageView) findViewById(R.id.imageOK2d);
 	   imageOK2[4] =  (ImageView) findViewById(R.id.imageOK2e);
 	   
 	   // All markers start hidden, each with the frame-animation background that is shown when a
 	   // difference is found.
 	   for(int i=0; i<imageOK1.length; i++)
	   {
		   imageOK1[i].setVisibility(View.GONE);
		   imageOK1[i].setBackgroundResource(R.drawable.ok_animation);
		   imageOK2[i].setVisibility(View.GONE);
		   imageOK2[i].setBackgroundResource(R.drawable.ok_animation);
	   }
 	   
 	   imageClick1.setVisibility(View.GONE);
 	   imageClick1.setBackgroundResource(R.drawable.miss_animation);
 	   imageClick2.setVisibility(View.GONE);
 	   imageClick2.setBackgroundResource(R.drawable.miss_animation);
	    
	    this.labelPunteggio = (TextView) findViewById(R.id.labelPunteggio);
	    this.labelLivello = (TextView) findViewById(R.id.labelLivello);
	    this.barraOrologio = (OrologioView) findViewById(R.id.barraOrologio);
	    this.buttonNext = (ImageView) findViewById(R.id.buttonNext);
	    this.panelOverlayNext = (LinearLayout) findViewById(R.id.panelOverlayNext);
	    
	    this.panelOverlayPausa = (LinearLayout) findViewById(R.id.panelOverlayPausa);
	    this.pausatextPanel = (TextView) findViewById(R.id.pausatextPanel);
	    this.pausatextDesc = (TextView) findViewById(R.id.pausatextDesc);
	    
	    // Shows the hints left; a press reveals one unfound difference without scoring for it.
	    final Button bottoneSuggerimenti = (Button) findViewById(R.id.bottoneSuggerimenti);
	    bottoneSuggerimenti.setText(""+this.numSuggerimenti);
	    bottoneSuggerimenti.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
	    			tracker.trackEvent("GameActivity", "hintPress", "", 0);
        			if(!inPausa && numSuggerimenti > 0)
        			{
        				playSound(SUGGERIMENTO);
        				
        				// The hint picks the first unselected point in list order and marks it
        				// found; the scan stops at the first match.
        				int indice = -1;
        				LivelloBean livelloCorrente = listaLivelli.get(numLivelloCorrente);
        			    for(int j=0; j<livelloCorrente.getListaPunti().size() && indice == -1; j++)
        			    {
        			    	if(!livelloCorrente.getListaPunti().get(j).isSelezionato())
        			    	{
        			    		livelloCorrente.getListaPunti().get(j).setSelezionato(true);
        			    		indice = j;
        			    	}
        			    }
        			    
        			    // indice stays -1 only when every point is already found; then no hint is
        			    // used.
        			    if(indice != -1)
        			    {
        			    	LayoutParams lp = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							  Costanti.DIMENSIONE_ICONAOK_X, Costanti.DIMENSIONE_ICONAOK_Y);
        			       	
							int x = livelloCorrente.getListaPunti().get(indice).getX();
							float centroX = x + livelloCorrente.getListaPunti().get(indice).getWidth()/2;
							int y = livelloCorrente.getListaPunti().get(indice).getY();
							float centroY = y + livelloCorrente.getListaPunti().get(indice).getHeight()/2;
							// Centre of the point in original pixels, minus half the icon, divided
							// by the ratio to get display position. E.g. x=200, width 40, icon 30,
							// ratio 2.0: (220-15)/2.0 gives 102.
							lp.x = (int) ((centroX-Costanti.DIMENSIONE_ICONAOK_X/2) / ratioX);
							lp.y = (int) ((centroY-Costanti.DIMENSIONE_ICONAOK_Y/2) / ratioY);
							
						    imageOK1[indice].setLayoutParams(lp);
						    imageOK2[indice].setLayoutParams(lp);
							imageOK1[indice].setVisibility(View.VISIBLE);	
							imageOK2[indice].setVisibility(View.VISIBLE);
							// A hint can find the last difference, so it can end the level just as
							// a tap can.
							checkCompleted(livelloCorrente.getListaPunti());
							
							numSuggerimenti--;
							bottoneSuggerimenti.setText(""+numSuggerimenti);
        			    }
        			}
        		}
        });
	    
	    ImageView bottonePausa = (ImageView) findViewById(R.id.bottonePausa);
	    bottonePausa.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
	    			tracker.trackEvent("GameActivity", "pausa", "", 0);
        			if(!inPausa)
        				mettiInPausa();
        		}
        });
	    
	    // Toggling sound writes a fresh Preferenze holding only the sound flag.
	    final ImageView bottoneSound = (ImageView) findViewById(R.id.bottoneSound);
	    bottoneSound.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
	    			tracker.trackEvent("GameActivity", "soundOnOff", "", 0);
        			if(!inPausa)
        			{
		    			if(soundON)
		    			{
		    				soundON = false;
		    				bottoneSound.setImageResource(R.drawable.sound_off);
		    			}
		    			else
		    			{
		    				soundON = true;
		    				bottoneSound.setImageResource(R.drawable.sound_on);
		    			}
		    			Preferenze preferenze = new Preferenze();
		    			preferenze.setSoundON(soundON);
		    			Utility.salvaPreferenze(GameActivity.this, preferenze);
        			}
        		}
        });
	    
	    if(soundON)
		    bottoneSound.setImageResource(R.drawable.sound_on);
	    else
	    	bottoneSound.setImageResource(R.drawable.sound_off);

	    // Play starts at the level index given by the caller.
	    livelloCorrente = listaLivelli.get(numLivelloCorrente);
	    setupLivello(livelloCorrente);
	    
	}
	
	/**
	 * Each call makes a new timer ticking once a second; onTick draws the bar from whole seconds
	 * left against the full level length, e.g. 12750 ms left shows 12.
	 */
	private void setCountDown(long mills)
	{
		tempo = new CountDownTimer(mills, 1000) {
		     public void onTick(long millisUntilFinished) {
		    	 int secondi = (int)(millisUntilFinished/1000);
		    	 barraOrologio.setPosizione(secondi, Costanti.NUMERO_SECONDI_LIVELLO);
		    	 barraOrologio.invalidate();
		     }

		  // Time-up path: shows the time-up overlay with the score, saves a new package record if
		  // beaten, and blocks input. Any exception thrown inside is caught and ignored.
		  public void onFinish() {
		    try
			  {
				  tracker.trackEvent("GameActivity", "timeFinished", "", 0);
			     barraOrologio.setPosizione(0, Costanti.NUMERO_SECONDI_LIVELLO);
			     barraOrologio.invalidate();
		    	playSound(TEMPO_FINITO);
				final LinearLayout panelOverlayTempoScaduto = (LinearLayout) findViewById(R.id.panelOverlayTempoScaduto);
		        panelOverlayTempoScaduto.setVisibility(View.VISIBLE);
		        
		        TextView timeup = (TextView) findViewById(R.id.timeup);
		        TextView textScoreTempoScaduto = (TextView) findViewById(R.id.textScoreTempoScaduto);
		        textScoreTempoScaduto.setText(""+GameActivity.this.score);
		        timeup.setTextSize(60);
		        setFont(timeup, "fonts/b.ttf", R.id.timeup);
		        
		        TextView textScoreNewRecord = (TextView) findViewById(R.id.textScoreNewRecord);
		        // The package record is the best score; a higher score is saved to the session and
		        // the package list screen, if open, is refreshed.
		        if(GameActivity.this.score > GameActivity.this.packageCorrente.getRecord())
		        {
		        	GameActivity.this.packageCorrente.setRecord(GameActivity.this.score);
		        	Utility.salvaSessione(GameActivity.this);
		        	textScoreNewRecord.setVisibility(View.VISIBLE);
		        	if (SelectPackageActivity.istanza != null)
		        		SelectPackageActivity.istanza.refresh();
		        }
		        else
		        	textScoreNewRecord.setVisibility(View.GONE);
		        
		        inPausa = true;
		        
		        final Button buttonRetryLevel = (Button) findViewById(R.id.buttonRetryLevel);
		        // Retry restarts the same level from zero score, zero errors and full hints; the
		        // level index is unchanged because time-up does not advance it.
		        buttonRetryLevel.setOnClickListener(new View.OnClickListener() {
		        		public void onClick(View v) {
		    	    		tracker.trackEvent("GameActivity", "retryLevel", "", 0);
		    	    		panelOverlayTempoScaduto.setVisibility(View.GONE);
		    	    		GameActivity.this.score = 0;
		    	    		GameActivity.this.numErrori = 0;
		    	    		GameActivity.this.numSuggerimenti = Costanti.NUMERO_SUGGERIMENTI;
		    	    		LivelloBean newLivello = listaLivelli.get(numLivelloCorrente);
		    	    		inPausa = false;
		    	    		setupLivello(newLivello);
		        		}
		        });

		        final Button buttonExitExitLevel = (Button) findViewById(R.id.buttonExitExitLevel);
		        buttonExitExitLevel.setOnClickListener(new View.OnClickListener() {
		        		public void onClick(View v) {
		    	    		tracker.trackEvent("GameActivity", "exitFinishGame", "", 0);
		    	    		panelOverlayTempoScaduto.setVisibility(View.GONE);
		    	    		GameActivity.this.finish();
		        		}
		        });
			  }
			catch (Exception e) 
			{
			}
		  }
		};

		tempo.start();
	}
	
	/**
	 * Shows the pause panel and stops the clock; its button hides the panel and resumes from the
	 * time left. The second setFont styles the description view by its id.
	 */
	private void mettiInPausa()
	{
    	panelOverlayPausa.setVisibility(View.VISIBLE);
    	inPausa();
    	pausatextPanel.setTextSize(70);
        setFont(pausatextPanel, "fonts/b.ttf", R.id.pausatextPanel);
        setFont(pausatextPanel, "fonts/ms.ttf", R.id.pausatextDesc);

    	ImageView buttonPausa = (ImageView) findViewById(R.id.buttonPausa);
    	buttonPausa.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			tracker.trackEvent("GameActivity", "resumePausa", "", 0);
    			panelOverlayPausa.setVisibility(View.GONE);
    			resumePausa();
    		}
    	});
	}
	
	/**
	 * Prepares a level: clears point selections and markers, loads the picture pair, computes
	 * scale ratios, installs touch handlers and starts a full-length clock. Score and hints carry
	 * over from the previous level.
	 */
	private void setupLivello(LivelloBean livelloCorrente)
	{
		this.numErrori = 0;
		this.inPausa = false;
	    // Marks the new level as on its first run so the next pause or penalty counts from the
	    // full length.
	    this.numRimanente = -1;
	    
	    final Button bottoneSuggerimenti = (Button) findViewById(R.id.bottoneSuggerimenti);
	    bottoneSuggerimenti.setText(""+this.numSuggerimenti);
	    
	    for(int i=0; i<livelloCorrente.getListaPunti().size(); i++)
	    	livelloCorrente.getListaPunti().get(i).setSelezionato(false);
	    
	    for(int i=0; i<imageOK1.length; i++)
	    {
		    imageOK1[i].setVisibility(View.GONE);
		    imageOK2[i].setVisibility(View.GONE);
	    }
	    
	    this.panelOverlayNext.setVisibility(View.GONE);
	    
	    PackageManager pm = getApplicationContext().getPackageManager();
	    Resources res = null;
		try {
			// Pictures are read from the other application's assets as the level's image name plus
			// "a.jpg" and "b.jpg". On a failed lookup or read the trace is printed and the
			// previous bitmaps stay on screen.
			res = pm.getResourcesForApplication(this.packageName);
		    AssetManager am = res.getAssets();
		    InputStream inputStream = am.open(livelloCorrente.getNomeImmagine()+"a.jpg");
		    bitmap1 = BitmapFactory.decodeStream(inputStream);
		    image1.setImageBitmap(bitmap1);
		    inputStream.close();
		    inputStream = am.open(livelloCorrente.getNomeImmagine()+"b.jpg");
		    bitmap2 = BitmapFactory.decodeStream(inputStream);
		    image2.setImageBitmap(bitmap2);
		    inputStream.close();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    this.labelPunteggio.setText(""+this.score);
	    
		float originalWidth = Costanti.DIMENSIONE_IMMAGINE_X;
		// Ratios use the width and height in the layout parameters of the first picture, and the
		// same ratios are applied to taps on either picture.
		float currentWidth = image1.getLayoutParams().width;
		float originalHeight = Costanti.DIMENSIONE_IMMAGINE_Y;
		float currentHeight = image1.getLayoutParams().height;
		this.ratioX = originalWidth / currentWidth;
		this.ratioY = originalHeight / currentHeight;
	    
	    image1.setOnTouchListener(new View.OnTouchListener() {
	    	  public boolean onTouch(View v, MotionEvent event) {
    			if(!inPausa)
    				setupOnTouchImage(event);
	    		// Returning false leaves the event unconsumed; only ACTION_DOWN is acted on in
	    		// setupOnTouchImage.
	    		return false;
	    	  }
	    });
	    
	    image2.setOnTouchListener(new View.OnTouchListener() {
	    	  public boolean onTouch(View v, MotionEvent event) {
    			if(!inPausa)
    				setupOnTouchImage(event);
	    		return false;
	    	  }
	    });
	    
	    // Cancels any earlier timer so two countdowns never drive the same bar.
	    if(tempo != null)
	    	tempo.cancel();
	    
	    this.startCounter = SystemClock.elapsedRealtime();
	    this.tempoComplessivo = 0;
	    setCountDown(Costanti.NUMERO_SECONDI_LIVELLO*1000);
	}
	
	/**
	 * Handles a tap: scales it to original pixels and scans the points. A tap on an unfound point
	 * scores it and stops the scan. A tap on a found point sets fine but keeps scanning, so it is
	 * ignored unless a later unfound point also contains it. A tap outside every point is a miss.
	 */
	private void setupOnTouchImage(MotionEvent event)
	{
		LivelloBean livelloCorrente = listaLivelli.get(numLivelloCorrente);
		
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		float x = event.getX() * ratioX;
    		float y = event.getY() * ratioY;
		    PuntoBean elemento = null;
		    boolean newPunto = false;
		    boolean fine = false;
		    int indice = 0;
		    
		    for(int j=0; j<livelloCorrente.getListaPunti().size() && !newPunto; j++)
	    	{
	    		elemento = livelloCorrente.getListaPunti().get(j);
	    		if(x >= elemento.getX() && x <= (elemento.getX()+elemento.getWidth()) &&
	    		   y >= elemento.getY() && y <= (elemento.getY()+elemento.getHeight()))
	    		{
	    			if(!elemento.isSelezionato())
	    			{
	    				newPunto = true;
			    		fine = true;
			    		indice = j;
	    			}
	    			else
	    			{
	    				newPunto = false;
			    		fine = true;
	    			}
	    		}
	    	}
		    
		    // Miss: shows the miss animation on both pictures at the tap position in display
		    // coordinates, centred by the marker's current size.
		    if(!fine)
		    {
		    	imageClick1.setVisibility(View.VISIBLE);
			   	imageClick2.setVisibility(View.VISIBLE);
		        LayoutParams lp = new AbsoluteLayout.LayoutParams(
		        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
		        		imageClick1.getMeasuredWidth(),
		        		imageClick1.getMeasuredHeight());
		        
				lp.x = (int) (event.getX()) - imageClick1.getWidth() / 2;
				lp.y = (int) (event.getY()) - imageClick1.getHeight() / 2;
		        
			    imageClick1.setLayoutParams(lp);
			    imageClick2.setLayoutParams(lp);
		        
		        AnimationDrawable frameAnimation1 =  (AnimationDrawable)imageClick1.getBackground();
		        frameAnimation1.run();	
		
		        AnimationDrawable frameAnimation2 =  (AnimationDrawable)imageClick2.getBackground();
		        frameAnimation2.run();
		        
		        // Counted before checkMaxErrors so the tap that reaches the limit ends the level.
		        numErrori++;
		        
		        playSound(ERRORE);
		        if(this.soundON && Costanti.VIBRATE_ON)
		        {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(300);
				}
				// The penalty is applied before the error limit is checked. On the final error the
				// restarted timer is then cancelled by checkMaxErrors, unless the penalty used up
				// the time and the time-up overlay already ended the level.
				decrementaTempo();
				checkMaxErrors();
		    }
		    else if(newPunto)
		    {
		    	// The point is flagged found and stored back in the list, so later taps on it and
		    	// the completion check see it.
		    	elemento.setSelezionato(true);
		    	livelloCorrente.getListaPunti().set(indice, elemento);
		        LayoutParams lp = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							   Costanti.DIMENSIONE_ICONAOK_X, Costanti.DIMENSIONE_ICONAOK_Y);
		       	
				float centroX = elemento.getX() + elemento.getWidth()/2;
				float centroY = elemento.getY() + elemento.getHeight()/2;
				lp.x = (int) ((centroX-Costanti.DIMENSIONE_ICONAOK_X/2) / ratioX);
				lp.y = (int) ((centroY-Costanti.DIMENSIONE_ICONAOK_Y/2) / ratioY);
				
				imageOK1[indice].setLayoutParams(lp);
				imageOK2[indice].setLayoutParams(lp);
				
				imageOK1[indice].setVisibility(View.VISIBLE);
				imageOK2[indice].setVisibility(View.VISIBLE);
				
				// Each found difference adds 100 points; hints add none.
				score = score + 100;
				labelPunteggio.setText(""+score);
				
				playSound(CORRETTO);
				checkCompleted(livelloCorrente.getListaPunti());
		    }
    	}
	}
	
	/**
	 * Ends the level once errors reach the limit. The !inPausa check keeps it from opening over
	 * the time-up overlay when the penalty already used up the time. Retry resets the score and
	 * hints here, and setupLivello resets the error count.
	 */
	private void checkMaxErrors()
	{
		if(numErrori >= Costanti.MAX_ERRORI_PER_STAGE && !inPausa)
    	{
			tracker.trackEvent("GameActivity", "maxErrori", "", 0);
			tempo.cancel();
        	inPausa = true;
        	playSound(BUUU);
        	
        	final LinearLayout panelOverlayMaxErrori = (LinearLayout) findViewById(R.id.panelOverlayMaxErrori);
        	panelOverlayMaxErrori.setVisibility(View.VISIBLE);
    	    
    	    TextView textScoreMaxErrori = (TextView) findViewById(R.id.textScoreMaxErrori);
    	    textScoreMaxErrori.setText(""+score);
    	    
    	    TextView textScoreNewRecordMaxErrori = (TextView) findViewById(R.id.textScoreNewRecordMaxErrori);
    	    if(GameActivity.this.score > GameActivity.this.packageCorrente.getRecord())
    	    {
    	    	GameActivity.this.packageCorrente.setRecord(GameActivity.this.score);
    	    	Utility.salvaSessione(GameActivity.this);
    	    	textScoreNewRecordMaxErrori.setVisibility(View.VISIBLE);
    	    	if (SelectPackageActivity.istanza != null)
    	    		SelectPackageActivity.istanza.refresh();
    	    }
    	    else
    	    	textScoreNewRecordMaxErrori.setVisibility(View.GONE);

    	    final Button buttonRetryLevel = (Button) findViewById(R.id.buttonRetryLevel2);
    	    buttonRetryLevel.setOnClickListener(new View.OnClickListener() {
    	    		public void onClick(View v) {
		    			tracker.trackEvent("GameActivity", "retryMaxErrori", "", 0);
    	    			panelOverlayMaxErrori.setVisibility(View.GONE);
    	    			GameActivity.this.score = 0;
    		    		GameActivity.this.numSuggerimenti = Costanti.NUMERO_SUGGERIMENTI;
    	    			LivelloBean newLivello = listaLivelli.get(numLivelloCorrente);
    	    			inPausa = false;
    	    			setupLivello(newLivello);
    	    		}
    	    });
    	    
    	    TextView gameover = (TextView) findViewById(R.id.gameover);
    	    gameover.setTextSize(50);
    	    setFont(gameover, "fonts/b.ttf", R.id.gameover);
    	    TextView gameover1 = (TextView) findViewById(R.id.gameover1);
    	    setFont(gameover1, "fonts/ms.ttf", R.id.gameover1);
    	    
    	    final Button buttonExitExitLevel = (Button) findViewById(R.id.buttonExitExitLevel2);
    	    buttonExitExitLevel.setOnClickListener(new View.OnClickListener() {
    	    		public void onClick(View v) {
	    	    		tracker.trackEvent("GameActivity", "finishMaxErrori", "", 0);
    	    			panelOverlayMaxErrori.setVisibility(View.GONE);
    	    			GameActivity.this.finish();
    	    		}
    	    });
    	}
	}
	
	/**
	 * The level is complete when every point is selected; an empty point list counts as complete.
	 */
	private void checkCompleted(ArrayList<PuntoBean>  listaPunti)
	{
		LivelloBean livelloCorrente = listaLivelli.get(this.numLivelloCorrente);
		
		boolean completed = true;
		for(int i=0; i<listaPunti.size(); i++)
    	{
    		PuntoBean elemento = listaPunti.get(i);
    		if(!elemento.isSelezionato())
    			completed = false;
    	}
	    
	    if(completed)
	    {
	    	tracker.trackEvent("GameActivity", "levelCompleted", "", 0);
	    	tempo.cancel();
	    	
	    	// Adds the final run, since tempoComplessivo gains time only at pauses and penalties.
	    	this.tempoComplessivo += (SystemClock.elapsedRealtime() - startCounter);
	    	
			// Bonus is one point per 100 ms left of the full length, e.g. a 60 s level done in
			// 23400 ms gives (60000-23400)/100 = 366.
			int bonusTime = (int)(Costanti.NUMERO_SECONDI_LIVELLO*1000 - this.tempoComplessivo)/100;
			this.score += bonusTime;
			this.labelPunteggio.setText(""+this.score);
    	    
    	    this.inPausa = true;
    	    playSound(LIVELLO_COMPLETO);
    	    
    	    this.fuochi = (ImageView) findViewById(R.id.fuochi);
    	    this.fuochi.setBackgroundResource(R.drawable.fuochi);
    	    this.fuochi.setVisibility(View.VISIBLE);
		    AnimationDrawable frameAnimation =  (AnimationDrawable)fuochi.getBackground();
		    frameAnimation.run();
    	    
	        this.labelLivello.setText(getString(R.string.level)+" "+(this.numLivelloCorrente+1)+" "+getString(R.string.completed));
	        this.labelLivello.setTextSize(40);
	        setFont(this.labelLivello, "fonts/b.ttf", R.id.labelLivello);
	        this.panelOverlayNext.setVisibility(View.VISIBLE);
	        this.buttonNext.setVisibility(View.VISIBLE);
	        
	        Animation anim = AnimationUtils.loadAnimation(GameActivity.this, R.anim.slide_in_up);
	        this.panelOverlayNext.setAnimation(anim);
	        
	        // Sets the completion flag on the session object, saved below by
	        // Utility.salvaSessione.
	        livelloCorrente.setCompleted(true);
	        
	        TextView textTime = (TextView) findViewById(R.id.textTime);
	        TextView textScoreNextLevel = (TextView) findViewById(R.id.textScoreNextLevel);
	        
	        textScoreNextLevel.setText(""+this.score);
	        TextView textTimeRecord = (TextView) findViewById(R.id.textTimeRecord);
	        
		    // A stored time record of -1 means none yet, so the first completion always sets one.
		    if(this.tempoComplessivo < livelloCorrente.getTimeRecord() || livelloCorrente.getTimeRecord()==-1)
		    {
		    	livelloCorrente.setDateCompleted(new Date());
		    	livelloCorrente.setTimeRecord(this.tempoComplessivo);
		        textTime.setText(Utility.formattaTempoTrascorso(this.tempoComplessivo));
		        textTimeRecord.setVisibility(View.VISIBLE);
		        textTimeRecord.setText(getString(R.string.new_time_record));
		    }
		    else
		    {
		    	textTimeRecord.setVisibility(View.GONE);
		    	textTime.setText(Utility.formattaTempoTrascorso(this.tempoComplessivo));
		    }
	        
	        TextView ttTime = (TextView) findViewById(R.id.ttTime);
	        setFont(textTime, "fonts/ms.ttf", R.id.textTime);
	        setFont(ttTime, "fonts/ms.ttf", R.id.ttTime);
	        
	        TextView textLastLevel = (TextView) findViewById(R.id.textLastLevel);
	        textLastLevel.setTextSize(40);
	        setFont(textLastLevel, "fonts/b.ttf", R.id.textLastLevel);

	        // Advances before the session is saved and before the Next handler runs; after the
	        // last level the index equals the list size.
	        this.numLivelloCorrente++;

	        if(this.numLivelloCorrente < this.listaLivelli.size())
	        	textLastLevel.setVisibility(View.GONE);
	        else
	        	textLastLevel.setVisibility(View.VISIBLE);
	        
	        Utility.salvaSessione(GameActivity.this);
	        // Refreshes the image selection screen, if open, so it shows the new completion.
	        if (SelectImageActivity.istanza != null)
	        	SelectImageActivity.istanza.refresh();
	        
	        buttonNext.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			buttonNext.setVisibility(View.GONE);
	    			panelOverlayNext.setVisibility(View.GONE);
	    			fuochi.setVisibility(View.GONE);
	    			
	    			// Next either sets up the following level or, after the last one, closes this
	    			// activity and the image selection screen.
	    			if(numLivelloCorrente < listaLivelli.size())
	    			{
		    			LivelloBean newLivello = listaLivelli.get(numLivelloCorrente);
		    			setupLivello(newLivello);
	    			}
	    			else
	    			{
	    				GameActivity.this.finish();
	    				if (SelectImageActivity.istanza != null)
	    					SelectImageActivity.istanza.finish();
	    			}
	    		}
		    });
	    }
	}
	
	/**
	 * Up to four sounds can play at once on the music stream; each sound id from load is stored
	 * under its event key.
	 */
	private void initSounds()
	{
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.put(CORRETTO, soundPool.load(this, R.raw.corretto, 1));
        soundPoolMap.put(ERRORE, soundPool.load(this, R.raw.errore, 1));
        soundPoolMap.put(TEMPO_FINITO, soundPool.load(this, R.raw.tempo_finito, 1));
        soundPoolMap.put(LIVELLO_COMPLETO, soundPool.load(this, R.raw.livello_completo, 1));
        soundPoolMap.put(SUGGERIMENTO, soundPool.load(this, R.raw.suggerimento, 1));
        soundPoolMap.put(BUUU, soundPool.load(this, R.raw.buuu, 1));
	}
	
	/**
	 * Plays at the music stream's current volume as a fraction of its maximum, e.g. level 9 of 15
	 * gives 0.6; does nothing while sound is off.
	 */
	public void playSound(int sound) {
		/* Current volume on a scale of 0.0 to 1.0 */
		if(this.soundON) {
			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;

			/* Play the sound with the correct volume */
			soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);
		}
	}
	
	/**
	 * Stops the analytics tracker and frees the loaded sounds when the activity ends.
	 */
	@Override
	public void onDestroy() {
		if(tracker != null)
			tracker.stop();
		if(soundPool != null)
			soundPool.release();
	    super.onDestroy();
	}
}
