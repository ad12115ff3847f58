/*
 * Shows a gallery of image packs: installed packs come first, taken from the completed-levels
 * record held by the Differenze application, followed by packs offered on the market. On creation,
 * and again after returning from a market page, installed packs are found by probing package
 * names. Any new pack is appended to that record, the found indices are collected in inLocale, and
 * a background market task is started with them. Selecting a gallery item calls refresh(position),
 * which sets the preview image, the record text, the star badge and what a click on the image
 * opens. Market positions are offset by the number of local packs, so both lists must stay in that
 * order.
 */
package trova.differenze.pack1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import trova.le.differenze.beans.ImagePackage;
import trova.le.differenze.beans.LivelliCompletati;
import trova.le.differenze.beans.LivelloBean;
import trova.le.differenze.beans.MarketPackage;
import trova.le.differenze.common.Costanti;
import trova.le.differenze.common.Utility;
import trova.le.differenze.task.CaricaPackageDaMarketTask;

public class SelectPackageActivity extends Activity{

	
	Gallery gallery;	
	ImageAdapter imageAdapter;	
	public static SelectPackageActivity istanza = null;
	/**
	 * Application-wide record; the index order of its package list is the gallery order of the
	 * local packs.
	 */
	LivelliCompletati livelliCompletati;	
	/**
	 * Indices found installed by the last scan: -1 for the old pack name, 0 for the main package,
	 * n for the numbered pack prefix plus n.
	 */
	ArrayList<Integer> inLocale = new ArrayList<Integer>();
	/**
	 * Market packs, shown after the local ones; gallery position minus the local count indexes
	 * this list.
	 */
	ArrayList<MarketPackage> packageMarket = new ArrayList<MarketPackage>();
	/**
	 * Set when a market item is clicked, so the next onResume rescans and queries the market again
	 * instead of only reloading the session.
	 */
	boolean returnFromMarket = false;
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Loads the typeface from the app assets at the given path and applies it to the view found by
	 * id; a new Typeface is created on every call.
	 */
	void setFont(TextView select_tx, String font, int id){
    	TextView tx = (TextView)findViewById(id);    	
    	Typeface tf = Typeface.createFromAsset(getAssets(), font);    	
    	tx.setTypeface(tf);       	
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		tracker.trackPageView("/SelectPackageActivity");
		// Back from a market page, a pack may have just been installed: rescan, start a new market
		// task with the updated inLocale, and persist any pack added to the list.
		if (returnFromMarket){
			returnFromMarket=false;
			caricaPackageinstallati();
			CaricaPackageDaMarketTask cpDaMarket = new CaricaPackageDaMarketTask();
			cpDaMarket.setCaller(this);
			cpDaMarket.setInLocale(inLocale);
			cpDaMarket.execute();		
			
			Utility.salvaSessione(getApplicationContext());
			imageAdapter.notifyDataSetChanged();
			// Redraws the detail panel for the gallery's current selection, since the local count
			// may have changed.
			refresh();
		}else{
			// On a normal resume the session is reloaded and livelliCompletati is fetched again,
			// so progress made in other activities is shown; the rescan then appends packs
			// installed meanwhile to that session.
			Utility.caricaSessione(this);
			livelliCompletati=((Differenze)getApplicationContext()).getLivelliCompletati();	
			caricaPackageinstallati();
			imageAdapter.notifyDataSetChanged();
		}		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static reference to the current instance; it is replaced each time onCreate runs and
		// cleared when that instance is destroyed.
		istanza = this;
		// The session must be loaded before the scan, because the scan compares against and
		// appends to livelliCompletati.
		Utility.caricaSessione(this.getApplicationContext());
		livelliCompletati=((Differenze)getApplicationContext()).getLivelliCompletati();
		caricaPackageinstallati();
		
		CaricaPackageDaMarketTask cpDaMarket = new CaricaPackageDaMarketTask();
		cpDaMarket.setCaller(this);
		cpDaMarket.setInLocale(inLocale);
		cpDaMarket.execute();	
		
		// Saved after the scan so packs appended to the record are persisted.
		Utility.salvaSessione(getApplicationContext());
				
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_package);
		
		// create the ad banner
        AdView adView = new AdView(this, AdSize.BANNER, Costanti.ADMOB_ID);

        // lookup the LinearLayout that holds the banner
        LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);

        // add the adView to it
        layout.addView(adView);

        // initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest();
        
        // When an ad arrives the banner fades in over one second; setFillAfter keeps it fully
        // opaque after the animation ends.
        adView.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveAd(Ad ad) {				
				 AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			        alpha.setDuration(1000); 
			        alpha.setFillAfter(true);
			        alpha.setInterpolator(new AccelerateInterpolator());
			        adView.startAnimation(alpha);
			}
			
			@Override
			public void onPresentScreen(Ad arg0) {
				// Shown when the ad opens its full-screen view.
				Toast.makeText(SelectPackageActivity.this, "Thank You!!!", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onLeaveApplication(Ad arg0) {
			}
			
			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			}
			
			@Override
			public void onDismissScreen(Ad arg0) {
			}
		});
        
        // register the emulator as a test device
        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);

        // start loading the ad.
        adView.loadAd(adRequest);
		
		// tracker
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker, dispatching every 10 seconds
		tracker.start(Costanti.ANALYTICS_ID, 10, this);	
		
		ImageButton emailButton = (ImageButton)findViewById(R.id.emailButton);		
		emailButton.setBackgroundColor(Color.TRANSPARENT);
		emailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tracker.trackEvent("SelectPackageActivity",  // Category
						"emailButtonPress",  // Action
						"",  // Label
						0);			
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("plain/text");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_text));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@support.example"});   
				// This second setType replaces the plain/text type set above, so the chooser is
				// offered message/rfc822.
				sendIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(sendIntent, "email"));
			}
		});
		
		// TextView.setTextSize(float) takes scaled pixels, so these sizes follow the user's font
		// scale.
		TextView tx = (TextView)findViewById(R.id.select_tx);		
    	tx.setTextSize(48);
    	setFont(tx, "fonts/b.ttf", R.id.select_tx); 
    	
    	tx = (TextView)findViewById(R.id.select_package_text);		    	
    	tx.setTextSize(24);    
    	setFont(tx, "fonts/ms.ttf", R.id.select_package_text);
    	
    	tx = (TextView)findViewById(R.id.help_text);		    	
    	tx.setTextSize(20);    
    	setFont(tx, "fonts/ms.ttf", R.id.help_text);
    	
    	tx = (TextView)findViewById(R.id.help_dett);    	
    	tx.setText(getString(R.string.helpdett));
    	tx.setTextSize(20);    
    	setFont(tx, "fonts/ms.ttf", R.id.help_dett);
    	
    	tx = (TextView)findViewById(R.id.help_dett1);    	
    	tx.setText(getString(R.string.helpdett1));
    	tx.setTextSize(20);    
    	setFont(tx, "fonts/ms.ttf", R.id.help_dett1);
    	
    	tx = (TextView)findViewById(R.id.help_dett2);    	
    	tx.setText(getString(R.string.helpdett2));
    	tx.setTextSize(20);    
    	setFont(tx, "fonts/ms.ttf", R.id.help_dett2);
    	
    	tx = (TextView)findViewById(R.id.package_highscore_text);    	    	
    	setFont(tx, "fonts/ms.ttf", R.id.package_highscore_text);
    	tx.setTextSize(15);
		
		gallery = (Gallery) findViewById(R.id.gallery_package);		
		// Must be created after setContentView, because the adapter constructor looks up the
		// overlay view by id.
		imageAdapter=new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		        refresh(position);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }

		});	
		
	}
	
	public void refresh(){		
		// The other screens reload the session into the application, so the current one is
		// fetched again before the record they changed is shown.
		livelliCompletati=((Differenze)getApplicationContext()).getLivelliCompletati();
		Gallery gallery = (Gallery) findViewById(R.id.gallery_package);	
		// Reuses the selected position so the panel matches what the gallery shows.
		int position = gallery.getSelectedItemPosition();
		refresh(position);
	}
	
	public void refresh(int position ){
		// Final copy so the click listeners below use the position this refresh was drawn for.
		final int pos = position; 
		final ImageView imageMarket = (ImageView)findViewById(R.id.imageMarket);
		TextView tx = (TextView)findViewById(R.id.select_package_text);    	
    	TextView txhighs = (TextView)findViewById(R.id.package_highscore_text);
		// Positions below the local count are installed packs, the rest are market packs; with 3
		// local and 2 market packs, position 4 maps to market index 1.
		if (position < livelliCompletati.getListaPackage().size() ){
			tx.setText(getString(R.string.playpack));
			imageMarket.setVisibility(View.GONE);
			
			ImageView i = (ImageView)findViewById(R.id.image1);
			try{											
				byte[] data = livelliCompletati.getListaPackage().get(position).getImmagine();
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);					
				i.setImageBitmap(bm);
			}catch(Exception e){}
			// Starts true, so a pack whose level list is empty counts as completed and gets the
			// star.
			boolean completato = true;
			// After the first incomplete level the inner check is skipped, but the loop still runs
			// to the end.
			for (int x = 0; x < livelliCompletati.getListaPackage().get(position).getListaLivelli().size();x++ ){
				if (completato){
					if (!livelliCompletati.getListaPackage().get(position).getListaLivelli().get(x).isCompleted()){
						completato= false;							
					}				
				}
			}
	    	
			if (completato){	    		 
				imageMarket.setVisibility(View.VISIBLE);
				imageMarket.setImageResource(R.drawable.starpack);
			}else{
				imageMarket.setVisibility(View.GONE);
			} 
			
			txhighs.setVisibility(View.VISIBLE);
	    	
			txhighs.setText(new StringBuilder(getString(R.string.package_record)).append(
		    			livelliCompletati.getListaPackage().get(position).getRecord()).toString());
			
	    	
			// Returning false leaves the touch unconsumed, so click handling still fires.
			i.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					return false;
				}						
			});
			// The listener is replaced on every refresh, so a tap on the image always opens the
			// pack selected last.
			i.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {				
					tracker.trackEvent("SelectPackageActivity",  // Category
		                    "packagePress",  // Action
		                    "",  // Label
		                    0);	 				
					Intent i = new Intent(SelectPackageActivity.this,SelectImageActivity.class);
					Bundle b = new Bundle();
					b.putString("packageName", livelliCompletati.getListaPackage().get(pos).getPackageName());						
					// SelectImageActivity receives the pack name inside a Bundle stored under the
					// "dati" extra.
					i.putExtra("dati", b);			
					startActivity(i);
				}
			});
		}else{
			tx.setText(getString(R.string.downpack));
			imageMarket.setVisibility(View.VISIBLE);
			txhighs.setVisibility(View.GONE);
			
			imageMarket.setImageResource(R.drawable.market_logo);
			ImageView i = (ImageView)findViewById(R.id.image1);
			try{				
				byte[] data = packageMarket.get(position - livelliCompletati.getListaPackage().size()).getImmagine();
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);					
				i.setImageBitmap(bm);
			}catch(Exception e){}
			i.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					return false;
				}						
			});
			i.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					// Set before leaving so the next onResume takes the rescan branch.
					returnFromMarket=true;
					// Opens the market details page for the package name of the selected market
					// entry.
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
					    Uri.parse("market://details?id="+packageMarket.get(pos - livelliCompletati.getListaPackage().size()).getPackageName()));
					startActivity(goToMarket);
				}
			});		
						
		}
	}
	
    
	
	/**
	 * Inner class that reads the activity's two lists directly, so every change to either list
	 * must be followed by notifyDataSetChanged.
	 */
	public class ImageAdapter extends BaseAdapter {

	    private Context context;
	    
	    public ImageAdapter(Context c ) {	    	
	        context = c;
	        // The styled attributes are obtained and recycled straight away; findViewById here
	        // returns null unless setContentView has already run.
	        TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
	        View overlay = findViewById(R.id.gallery_overlay_c);
	       
	        overlay.invalidate();
	        a.recycle();
	    }
	    
		@Override
		public int getCount() {			
			// Local packs plus market packs; positions follow the same split as refresh(int).
			return livelliCompletati.getListaPackage().size() + packageMarket.size();
		}

		@Override
		public Object getItem(int position) {			
			return position;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			 
			LayoutInflater inflater=getLayoutInflater();			
			// Inflated with the gallery as parent for layout parameters, but not attached to it.
			View g = inflater.inflate(R.layout.gallery_image, gallery, false);
			
			ImageView v =(ImageView)g.findViewById(R.id.imageGallery);					
			
			// Decoding failures are swallowed, leaving the item without an image.
			if ( position < livelliCompletati.getListaPackage().size() ){				
				try{											
					byte[] data = livelliCompletati.getListaPackage().get(position).getImmagine();
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);					
					v.setImageBitmap(bm);
				}catch(Exception e){}
			}else{
				try{								
					byte[] data = packageMarket.get(position - livelliCompletati.getListaPackage().size()).getImmagine();
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);					
					v.setImageBitmap(bm);
				}catch(Exception e){}				
			}
			return g;
		}
	}
	
	
	/**
	 * Probes package names for every index from -1 to MAX_PACKAGE - 1, adds any installed pack not
	 * yet in the record, and rebuilds inLocale.
	 */
	private void caricaPackageinstallati(){
		// The field is pointed at a new list, so indices from an earlier scan are dropped and the
		// list object handed to an earlier task is not modified.
		this.inLocale=new ArrayList<Integer>();
		PackageManager pm =getApplicationContext().getPackageManager();
		for (int i = -1; i < Costanti.MAX_PACKAGE; i++  ){
			try{
				String pack = null;
				if (i==-1){
					pack = Costanti.OLD_PACK__PACKAGE_NAME;
				}else if (i == 0){
					pack = Costanti.MAIN_PACKAGE_NAME;
				} else {
					// For i = 3 the name is IMAGE_PACK__PACKAGE_NAME followed by "3".
					pack = new StringBuilder(Costanti.IMAGE_PACK__PACKAGE_NAME).append(i).toString();
				}
				// Throws NameNotFoundException when the package is not installed; that index is
				// then skipped and not added to inLocale.
				Resources res = pm.getResourcesForApplication(pack);
				boolean trovato = false;
				// Matched by package name, so a pack already in the session keeps its stored
				// levels and progress; the loop does not stop at the first match.
				for (int xx = 0; xx < livelliCompletati.getListaPackage().size(); xx++){				
					if ( livelliCompletati.getListaPackage().get(xx).getPackageName().equals( pack) ){
						trovato = true;
					}			
				}
				if (!trovato) {					
					AssetManager am = res.getAssets();
					InputStream icona = am.open(Costanti.IMAGE_PACK__ICON_NAME);
					Bitmap bitmap = BitmapFactory.decodeStream(icona);
					icona.close();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 0 is ignored.
					bitmap.compress(Bitmap.CompressFormat.PNG , 0, bos);					
					byte[] bitmapdata = bos.toByteArray();
					ImagePackage imgPackage = new ImagePackage();
					imgPackage.setImmagine(bitmapdata);
					imgPackage.setPackageName(pack);
					// The level list comes from the "livelli" XML of that pack.
					ArrayList<LivelloBean> listaLivelli =  Utility.parseLivelliXml(this, "livelli", pack);
					imgPackage.setListaLivelli(listaLivelli);
					this.livelliCompletati.getListaPackage().add(imgPackage);
				}
				// Marked local only once the pack is in the list, so a pack that fails to load
				// is still offered by the market.
				inLocale.add(new Integer( i ));
			}catch(PackageManager.NameNotFoundException nnf){				
				continue;
			} catch (Exception e) {				
				e.printStackTrace();
			}								
		}									
	}
	
	/**
	 * Replaces the market list and updates only the gallery, not the detail panel; it must run on
	 * the UI thread because it notifies the adapter.
	 */
	public void refreshListaMarket(ArrayList<MarketPackage> listaMarket){		
		this.packageMarket = listaMarket;
		imageAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy()
	{	    
		if( tracker != null) tracker.stop();
		// Cleared only if it still points here, so a newer instance that has already set it keeps
		// its reference.
		if (istanza == this) istanza = null;
	    super.onDestroy();
	}
}
