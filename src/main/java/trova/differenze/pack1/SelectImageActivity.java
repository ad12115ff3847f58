package trova.differenze.pack1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import trova.le.differenze.beans.ImagePackage;
import trova.le.differenze.beans.LivelloBean;
import trova.le.differenze.common.Costanti;
import trova.le.differenze.common.Utility;

public class SelectImageActivity extends Activity {
	
	// ****** ATTRIBUTI
	ArrayList<LivelloBean> listaLivelli; //gestisce i livelli disponibili
	Differenze sessione;
	Gallery gallery;
	/**
	 * Holds the last created instance so other screens can reach it, e.g. to call refresh(); it is
	 * set in onCreate and cleared when that instance is destroyed.
	 */
	public static SelectImageActivity istanza = null;
	String packageName = ""; // package name correte
	GoogleAnalyticsTracker tracker;
	
	
	// ****** METODI

	void setFont(TextView view, String font, int id){
		// The view argument is not used; the TextView is looked up again by id.
		TextView txt = (TextView)findViewById(id);
		 // Link the file to the asset
		Typeface typeFace = Typeface.createFromAsset(this.getAssets(),
				font);
		txt.setTypeface(typeFace);
	}
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assigned before anything else so the static reference exists while the rest of onCreate
		// runs.
		istanza = this;
		
		// The session is loaded before the application object is read, so the completed-level
		// lists below are filled.
		Utility.caricaSessione(this);
		sessione = (Differenze)getApplicationContext();
		
		//recupera il package Name
		Bundle b = this.getIntent().getBundleExtra("dati");
		packageName = b.getString("packageName");
		
		//trova il giusto indice dei livelli completati associato al package name
		boolean trovato = false;
		int indice = 0;
		// The loop stops at the first package whose name matches, so with duplicate names the
		// earliest one wins.
		for (int i = 0; i < sessione.getLivelliCompletati().getListaPackage().size() && !trovato; i++)
		{
			if (sessione.getLivelliCompletati().getListaPackage().get(i).getPackageName().equals(packageName))
			{
				trovato = true;
				indice = i;
			}
		}
		
		// If no package matches packageName, indice stays 0 and the levels of the first package
		// are shown; an empty package list throws here.
		listaLivelli = sessione.getLivelliCompletati().getListaPackage().get(indice).getListaLivelli();
		
        //rimuove la barra del titolo
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //schermo intero
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);         
		
        setContentView(R.layout.select_image);

        /*AGGIUNTA AD MOB*/
        AdView adBottom = new AdView(this, AdSize.BANNER, Costanti.ADMOB_ID);
	    LinearLayout layoutBottom = (LinearLayout)findViewById(R.id.adLayout);
	    layoutBottom.addView(adBottom);
	    AdRequest request = new AdRequest();
    	adBottom.setAdListener(new AdListener() {
            public void onReceiveAd(Ad ad) {
            	AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		    	 fadeIn.setDuration(1000);
		    	 fadeIn.setFillAfter(true);
		    	 fadeIn.setInterpolator(new AccelerateInterpolator());
		    	 adBottom.startAnimation( fadeIn );
            }

            @Override
            public void onDismissScreen(Ad ad) { }

            @Override
            public void onFailedToReceiveAd(Ad ad, ErrorCode error) { }

            //quando l'utente clicca sull'adMOB
            @Override
            public void onLeaveApplication(Ad ad) { }

            //viene aperta la schermata principale di adMOB
            @Override
            public void onPresentScreen(Ad ad) {
            	Toast.makeText(SelectImageActivity.this, "Thank You!!!", Toast.LENGTH_SHORT).show(); }
        });
    	
    	// Only the emulator is registered as a test device, so real devices get live ads.
    	request.addTestDevice(AdRequest.TEST_EMULATOR);
    	adBottom.loadAd(request);
    	
    	//Google Analytics
    	tracker = GoogleAnalyticsTracker.getInstance();
        
        // Start the tracker
        tracker.start(Costanti.ANALYTICS_ID, 10, this);
        
        //crea una label che chiede all'utente di selezionare un'immagine
        TextView select_tx = (TextView)findViewById(R.id.select_tx);
        select_tx.setTextSize(48);
        // The font is loaded from this app's own assets at the given path.
        setFont(select_tx, "fonts/b.ttf", R.id.select_tx);
        
        gallery = (Gallery) findViewById(R.id.gallery_image);
        gallery.setAdapter(new ImageAdapter(this));

        //trova il primo livello disponibile per l'utente
        int contatore = 0;
        boolean trovato2 = false;
        // contatore ends on the first level not yet completed, e.g. with levels [done, done, open,
        // open] it stops at 2.
        while (contatore < listaLivelli.size() && !trovato2)
        {
        	if (listaLivelli.get(contatore).isCompleted() == false)
        	{
        		trovato2 = true;
        	}
        	else contatore++;
        }
        
        //serve per gestire la situazione nel caso l'utente ha completato tutte le immagini
        //(il numero sarebbe sfociato)
        if (contatore==listaLivelli.size())
        	gallery.setSelection(0);
        else gallery.setSelection(contatore);
        
        gallery.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// The click listener is replaced on each selection so a tap always uses the
				// position of the item currently selected.
				ImageView imageView = (ImageView)findViewById(R.id.image1);
				refresh(position);
				
				imageView.setOnTouchListener(new OnTouchListener(){

					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves the touch unconsumed, so the click listener below
						// still fires.
						return false;
					}
				});
					
				imageView.setOnClickListener(new OnClickListener(){
					public void onClick(View view) {
						
						tracker.trackEvent(
			                    "SelectImageActivity",  // Category
			                    "imagePress",  // Action
			                    "",  // Label
			                    0);           // Value
						
						// Levels unlock in order: a tap starts the game only for the first level
						// or when the level before it is completed, matching the lock state shown
						// by refresh(position).
						if (position == 0 || listaLivelli.get(position-1).isCompleted())
						{
							Intent intent = new Intent();
							intent.setClass(SelectImageActivity.this, GameActivity.class);
							Bundle b = new Bundle();
							b.putInt("numLivelloCorrente", position);
							intent.putExtra("dati", b);
							// The package name is put into the bundle after the bundle is attached
							// to the intent; this still reaches GameActivity only because the
							// bundle is sent when startActivity runs, so it must stay before that
							// call.
							b.putString("packageName", packageName);
							startActivity(intent);
						}
					}
				});
			}

			public void onNothingSelected(AdapterView<?> arg0) { }
			
		});
        
	}
		
		//permette di aggiornare i testi di sinistra con le informazioni della
		//corrente immagine della galleria
		public void refresh()
		{
			Gallery gallery = (Gallery)findViewById(R.id.gallery_image); 
			// If nothing is selected, the gallery returns an invalid position and the level lookup
			// in refresh(int) would fail.
			int position = gallery.getSelectedItemPosition();
			refresh(position);
		}
		
		//permette di aggiornare i testi di sinistra con le informazioni
		//del corrente livello
		public void refresh(int position)
		{
			TextView txtDescizione = (TextView)findViewById(R.id.txtDescizione);
			setFont(txtDescizione, "fonts/b.ttf", R.id.txtDescizione);
			TextView txtRecord = (TextView)findViewById(R.id.txtRecord);
			setFont(txtRecord, "fonts/ms.ttf", R.id.txtRecord);
			TextView txtRecordData = (TextView)findViewById(R.id.txtRecordData);
			setFont(txtRecordData, "fonts/ms.ttf",R.id.txtRecordData);
			ImageView imageNO = (ImageView)findViewById(R.id.imageNO);
			ImageView imageCompleted = (ImageView)findViewById(R.id.imageCompleted);
			ImageView imageView = (ImageView)findViewById(R.id.image1);
			
			PackageManager pkManager = getApplicationContext().getPackageManager();
			imageView.setImageDrawable(null);
			try {
				// Images are read from the assets of another installed application named by
				// packageName, not from this app; if that app or the image is missing, the
				// exception is printed, no image is shown and the level's texts below still are.
				Resources pkResources = pkManager.getResourcesForApplication(packageName);
				//...and use the resources to get the Assets
				AssetManager pkAssetMgr = pkResources.getAssets();
				InputStream in = pkAssetMgr.open(listaLivelli.get(position).getNomeImmagine() + "a.jpg");
				Bitmap bitmap = BitmapFactory.decodeStream(in);
					
				imageView.setImageBitmap(bitmap);
				// The stream is closed only after a successful decode; if open or decode throws,
				// no close happens here.
				in.close();
			} 
			catch (NameNotFoundException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			//se il livello è completato
			if (listaLivelli.get(position).isCompleted())			 
			{
				// Levels are shown one-based: position 0 appears as level 1.
				txtDescizione.setText(this.getString(R.string.level)+" "+(position+1)+" "+this.getString(R.string.completed));
				imageNO.setVisibility(ImageView.GONE);
				imageCompleted.setVisibility(ImageView.VISIBLE);
				imageCompleted.setImageResource(R.drawable.icon_completed);
				txtRecordData.setText(this.getString(R.string.timerecord)+Utility.formattaTempoTrascorso(listaLivelli.get(position).getTimeRecord()));
				txtRecord.setText(this.getString(R.string.on)+Utility.formattaData(listaLivelli.get(position).getDateCompleted()));
			} 
			else // se il livello non è completato
			{
				//se il precedente livello è stato completato
				if (position==0 || listaLivelli.get(position-1).isCompleted())
				{
					imageNO.setVisibility(ImageView.GONE);
					imageCompleted.setVisibility(ImageView.VISIBLE);
					imageCompleted.setImageResource(R.drawable.openlock);
					txtDescizione.setText(this.getString(R.string.level) + " " + (position+1) + " " + this.getString(R.string.unlock));
					txtRecord.setText(this.getString(R.string.unlock2));
				}
				else // se il precedente livello non è completato
				{
					imageNO.setVisibility(ImageView.VISIBLE);
					imageCompleted.setVisibility(ImageView.GONE);
					txtDescizione.setText(this.getString(R.string.level)+ " "+(position+1)+" "+ this.getString(R.string.levellock));
					txtRecord.setText("");
				}
				txtRecordData.setText("");
			}
		}
		
        public class ImageAdapter extends BaseAdapter {
            
        	private Context context;
        	
        	public ImageAdapter(Context c) {
                context = c;
                //invalida l'overlay della galleria
                TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
        		View galleryOverlayC = findViewById(R.id.gallery_overlay_c);
        		galleryOverlayC.invalidate();
                a.recycle();
            }
        	
            public int getCount() {
                // One gallery item per level of the chosen package.
                return listaLivelli.size();
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
            	
            	//recupera il layout dalla classe
            	LayoutInflater li = getLayoutInflater();
            	
            	//inserisce il layout specificato
            	View v = li.inflate(R.layout.gallery_image, gallery, false);
            	
            	ImageView imageView = (ImageView)v.findViewById(R.id.imageGallery);
            	
            	//recupera le informazioni del package
            	PackageManager pkManager = getApplicationContext().getPackageManager();
				try {
					Resources pkResources = pkManager.getResourcesForApplication(packageName);
					//...and use the resources to get the Assets
					AssetManager pkAssetMgr = pkResources.getAssets();
					InputStream in = pkAssetMgr.open(listaLivelli.get(position).getNomeImmagine() + "a.jpg");
					Bitmap bitmap = BitmapFactory.decodeStream(in);
						
					imageView.setImageBitmap(bitmap);
					in.close();
				} 
				catch (NameNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return v;
            	
            }
        }
        
        public void onDestroy()
        {
        	// Guarded because onCreate may fail before the tracker is created.
        	if (tracker != null)
        		tracker.stop();
        	if (istanza == this)
        		istanza = null;
        	super.onDestroy();
        }
        
        public void onResume() {
            // Every return to this screen counts as a page view, not only the first creation.
            tracker.trackPageView("/SelectImageActivity");
            super.onResume();
         }
        
    }
