/*
 * Shows an animated splash screen, migrates saved box settings into the database on first launch,
 * then opens SimpleListViewActivity after five seconds. When the database file is absent at start,
 * boxes from the preference files Box01 to Box09 are inserted as rows and the first active one
 * becomes the selected box. Zone and stage texts from the same files are then stored under each
 * new row's id. A background thread waits out the delay, and onDestroy interrupts it so a closed
 * splash launches nothing.
 */
package com.vallelia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

public class splash extends Activity {
        ImageView iv_splash;
        private Thread mSplashThread;

        /** Called when the activity is first created. */

        public void onCreate(Bundle icicle) {
                super.onCreate(icicle);
                setContentView(R.layout.splash);
                iv_splash = (ImageView) findViewById(R.id.iv_splash);
                iv_splash.setBackgroundResource(R.drawable.splash);
                
                
       	        boolean databaseEsiste = true;
                                
                // Checked before db.open() so the flag reflects whether the file existed at
                // launch, not after opening.
                File dbFile = getDatabasePath("dsdatabase.db");
                if (!dbFile.exists()) {
                	databaseEsiste = false;  
                }                               
                                               
                DbAdapter db = new DbAdapter(this);
                // open table
                db.open();
                if (!databaseEsiste){	
                	// Texts follow the database id of the box made from the same preferences file
                	int[] idBox = new int[10];
                	//SE VUOTO LO RIEMPO DA FILE	
                	 if (DbAdapter.NumeroBox() == 0){
	                	 // Slots 1 to 9 fill idBox[1..9]; index 0 is never written by this loop.
	                	 for(int iBox = 1; iBox <= 9; iBox++){
		           			SharedPreferences sprefBox= getSharedPreferences("Box0" + iBox, MODE_PRIVATE);
		           			if(sprefBox != null){
		           				boolean boxAttivo=sprefBox.getBoolean("Attivo",false);
		           				String boxDescrizione=sprefBox.getString("Descrizione","");
		           				String boxURL=sprefBox.getString("URL","");
		           				//Aggiungi il box
		           				if(!boxDescrizione.equals("")){
		           					int boxAttivoInt;
		           					if (boxAttivo) {
		           						boxAttivoInt = 1;
		           					}else{
		           						boxAttivoInt = 0;
		           					}
		           					// createBox's result is narrowed to int. A slot with an empty
		           					// description creates no row and keeps id 0.
		           					idBox[iBox] = (int) DbAdapter.createBox(boxDescrizione, boxAttivoInt, boxURL,"","",0);	
		           				}	 
		           		  	}
	                	 }	
	                	
	                	 
	                	 //AGGIORNARE PREFERENZA SELEZIONATO
	                	 int ParametriIDBoxSelezionato = -1;
	                	 // Stays -1 when no row has attivo == 1; otherwise it takes the _id of the
	                	 // first active row the cursor returns. For example, rows (3, inactive),
	                	 // (5, active), (7, active) give 5.
	                	 Cursor CursorBox = DbAdapter.ElencoBoxPerID();                     
	                	   while (CursorBox.moveToNext()) {
	                	          int _id = CursorBox.getInt(CursorBox.getColumnIndex("_id"));
	                	          int boxattivo = CursorBox.getInt(CursorBox.getColumnIndex("attivo"));
	                	          if (boxattivo == 1){
	                	        	  if(ParametriIDBoxSelezionato == -1) {
	                	        		  ParametriIDBoxSelezionato = _id;
	                	        	  }
	                	          }
	                	        }
	                	   CursorBox.close();
	                	   DbAdapter.updateParametriIDBoxAttivo(ParametriIDBoxSelezionato);	
                	 }
                	 	
                	 
               		// Runs whenever the database was new, even if rows already existed. In that
               		// case idBox is still all zeros, so texts are stored under id 0.
               		for(int iBox = 1; iBox <=9; iBox++){
               			SharedPreferences sprefBox= getSharedPreferences("Box0" + iBox, MODE_PRIVATE);
               			if(sprefBox != null){
               				//Aggiungi zone
               				String ZonaTesto;
                       		// Zone keys are not padded: "IrDesZona1" through "IrDesZona20". Empty
                       		// values are skipped.
                       		for (int i  = 1; i <= 20; i++){
                       			ZonaTesto =sprefBox.getString("IrDesZona" + i ,"");
                       			if (!ZonaTesto.equals("")) {
                       				DbAdapter.AggiornaTesto(idBox[iBox], "IrDesZona", i, ZonaTesto);
                       			}
                      		}
                      		//Aggiungi tappe
                      		for (int i = 1; i <= 20; i++) {
                      			// Stage keys are zero-padded below ten: i = 7 reads "TaDesTappa07"
                      			// and i = 12 reads "TaDesTappa12". The stored index is always the
                      			// plain i.
                      			if (i < 10) {
                      				ZonaTesto = sprefBox.getString("TaDesTappa0" + i, "");
                      			} else {
                      				ZonaTesto = sprefBox.getString("TaDesTappa" + i, "");
                      			}
                      			if (!ZonaTesto.equals("")) {
                      				DbAdapter.AggiornaTesto(idBox[iBox], "TaDesTappa", i, ZonaTesto);
                      			}
                      		}
               			}
            		}
               		
               	
                }

                db.close();
       
                
                final AnimationDrawable progressAnimation;
                // The cast throws ClassCastException unless the splash drawable set as background
                // is an animation list.
                progressAnimation = (AnimationDrawable) iv_splash.getBackground();
                // start the animation on the UI thread
                iv_splash.post(new Runnable() {
                        public void run() {
                                progressAnimation.start();
                        }
                });

                mSplashThread = new Thread() {
                        @Override
                        public void run() {
                                try {
                                        // wait() needs the thread's own monitor; calling it
                                        // without this synchronized block throws
                                        // IllegalMonitorStateException.
                                        synchronized(this) {
                                                // Wait given period of time
                                                wait(5000);
                                        }
                                }
                                catch(InterruptedException ex){
                                        // Closed or recreated during the wait: onDestroy stops this launch
                                        return;
                                }
                                // Run next activity
                                finish();
                		        // Runs on the worker thread once 5000 ms pass without
                		        // interruption. The splash is finished before the list activity
                		        // starts, so back navigation skips it.
                		        Intent intent = new Intent();
                				intent.setClass(splash.this, SimpleListViewActivity.class);
              					startActivity(intent);
                        }
                };
                mSplashThread.start();
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                // Interrupting during the wait makes run() return before startActivity. Once the
                // thread has already ended, the interrupt does nothing.
                mSplashThread.interrupt();
        }

 
}
