/*
 * Shows the selected box's notifications, activity entries and contact settings in three tabs, all
 * filled from JSON fetched over the network. onCreate loads the user code and the box address from
 * DbAdapter into static fields and takes an optional control number from the launching Intent.
 * onResume then calls ImpostaPagina, which runs TaskAsincrono to download the main data and the
 * notification-type list off the UI thread and hands both strings to ImpostaCampi. ImpostaCampi
 * parses the JSON and rebuilds every list adapter, while ImpostaControlliMenu only switches which
 * views are visible for the chosen tab. Tapping a contact row goes through
 * ConfermaModificaRecapito and EseguiModificaRecapito to TaskAsinModificaRecapito, which sends the
 * change and then reloads the page or reports the error through ImpostaCampi.
 */
package com.vallelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNotifiche extends Activity {
	
    /**
     * These fields are static so the static LeggiDatiWeb and LeggiElencoTipoNotifiche can read
     * them from the worker thread. They outlive a single instance, so onCreate reassigns the user
     * code and the control number every time. It reassigns the host and port only when the box
     * cursor is non-null.
     */
    private static String CodiceUtente="";
	private static String BoxSelezionatoUrl="";
	private static String BoxSelezionatoPorta="";
	/**
	 * Zero scopes the page to the user, with the user code row and the user contact list. A
	 * positive value comes from the IDProcessoBoxIO extra and scopes the page to that control,
	 * with its description row and its own contact list. ImpostaCampi and ImpostaControlliMenu
	 * both branch on it, and both web calls receive it.
	 */
	private static int BoxControlloNumero=0;
	private int IDBoxSelezionato;
	private Cursor CursorBox;
    /**
     * ImpostaCampi fills the list views and rows below, and ImpostaControlliMenu only shows or
     * hides them.
     */
    private ListView ViewNotifiche_elenco;
    private ListView ViewAttivita_elenco;
    private TextView lbltxtCodice;
    private TableLayout tblDatiCredenziali;
    private TableRow tblCodice;
    private TableRow tblRecapiti;
    private TableRow tblTipoNotifiche;
    private TextView lbltxtTipoNotifiche;
    private ListView ViewRecapiti_elenco;
    private ListView ViewControlloRecapiti_elenco;
    private ImageButton btnRitorna;
    private ImageButton btnAggiorna; 
    private TextView txtUltimoAggiornamento;
    private TableRow trControlloDescrizione;
    private TextView txtAccountUtente;
    private TextView txtControlloDescrizione;
    private Button btnNotifiche;
    private Button btnAttivita;
    private Button btnImpostazioni;
    /**
     * ImpostaPagina and TaskAsinModificaRecapito share this field. Each overwrites it with a new
     * ProgressDialog, and each task's onPostExecute dismisses whichever dialog the field holds at
     * that moment.
     */
    private ProgressDialog dialog;
    private TaskAsinModificaRecapito mAuthTaskAsinModificaRecapito = null;
    /**
     * The four Agg fields carry a pending contact change from EseguiModificaRecapito into
     * TaskAsinModificaRecapito, whose doInBackground takes no arguments. They must all be set
     * before execute is called.
     */
    private int AggIDUtenteRecapito;
    private int AggIDSchedaControllo;
    private int AggIDSchedaControlloNotificheUtenti;
    private int AggOperazione;
    private TaskAsincrono mAuthTask = null;
    /**
     * Either task writes this raw JSON text on the worker thread, and the same task's
     * onPostExecute reads it. An empty string is the failure marker that ImpostaCampi turns into
     * the connection error dialog.
     */
    private String mydata = "";
    /**
     * Holds the notification-type list JSON. Only the last block of ImpostaCampi reads it, and an
     * empty string simply leaves that row hidden.
     */
    private String mydataTipoNotifiche = "";
    /**
     * Holds the selected tab. ImpostaControlliMenu compares it with == against the same literals,
     * which works only because string literals are interned. It must therefore only ever be
     * assigned the literals NOTIFICHE, ATTIVITA or IMPOSTAZIONI.
     */
    private String strMenuAttivo="NOTIFICHE";
    
    /**
     * Today's and yesterday's calendar fields. They are recomputed at the start of each
     * ImpostaCampi call and used only to shorten the last-update timestamp.
     */
    private int dataOggiAnno;
	private int dataOggiMese;
	private int dataOggiGiorno;
	private int dataIeriAnno;
	private int dataIeriMese;
	private int dataIeriGiorno;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewnotifiche);
        
        ViewNotifiche_elenco=(ListView)findViewById(R.id.viewnotifiche_elenco);
        ViewAttivita_elenco=(ListView)findViewById(R.id.viewattivita_elenco);
        tblDatiCredenziali=(TableLayout)findViewById(R.id.tblDatiCredenziali);
        tblCodice=(TableRow)findViewById(R.id.tblCodice);
        tblRecapiti=(TableRow)findViewById(R.id.tblRecapiti);
        lbltxtCodice=(TextView)findViewById(R.id.lbltxtCodice);
        tblTipoNotifiche=(TableRow)findViewById(R.id.tblTipoNotifiche);
        lbltxtTipoNotifiche=(TextView)findViewById(R.id.lbltxtTipoNotifiche);
        ViewRecapiti_elenco=(ListView)findViewById(R.id.viewrecapiti_elenco);
        ViewControlloRecapiti_elenco=(ListView)findViewById(R.id.viewcontrollorecapiti_elenco);
        txtUltimoAggiornamento=(TextView)findViewById(R.id.txtUltimoAggiornamento);
        trControlloDescrizione=(TableRow)findViewById(R.id.trControlloDescrizione);
        txtAccountUtente=(TextView)findViewById(R.id.txtAccountUtente);
        txtControlloDescrizione=(TextView)findViewById(R.id.txtControlloDescrizione);
        
        ViewRecapiti_elenco.setOnItemClickListener(viewRecapitiListener);        
        ViewControlloRecapiti_elenco.setOnItemClickListener(viewRecapitiListener);
        
        // The database stays open only long enough to read the stored user code, the selected box
        // id and that box's row.
        DbAdapter db = new DbAdapter(this);
        db.open();
        CodiceUtente=DbAdapter.LeggiCodiceUtente();
        // A null code becomes an empty string, so the web call and the code label get text instead
        // of null.
        if (CodiceUtente==null){CodiceUtente="";}
        IDBoxSelezionato=DbAdapter.LeggiBoxIDSelezionato();
        
        CursorBox=DbAdapter.LeggiBox(IDBoxSelezionato);
        if (CursorBox!=null) {
			// Moves to the first row. The url column must hold name:port, because both halves of
			// the split are read. For example, "box:8080" leaves BoxSelezionatoUrl as "box" and
			// BoxSelezionatoPorta as "8080", and a value without a colon makes index 1 throw.
			CursorBox.moveToNext();
			BoxSelezionatoUrl= CursorBox.getString(CursorBox.getColumnIndex("url"));
			String[] BoxSelezionatoUrlCompleto= BoxSelezionatoUrl.split(":");
			BoxSelezionatoUrl=BoxSelezionatoUrlCompleto[0];
			BoxSelezionatoPorta=BoxSelezionatoUrlCompleto[1];
			CursorBox.close();
		}
        db.close();
                
        // The field is reset first because it is static and would otherwise keep the control
        // number from an earlier instance of this activity.
        BoxControlloNumero=0;
        
        final Bundle extras = getIntent().getExtras();
        if (extras!=null){
        	// The extra is consumed here and removed from the Intent, so later reads of
        	// getIntent() no longer carry it.
        	if (extras.get("IDProcessoBoxIO")!=null){
	    		BoxControlloNumero=extras.getInt("IDProcessoBoxIO");
	    		getIntent().removeExtra("IDProcessoBoxIO");	
        	}
     		extras.clear();
        }

        // addButtonListener must run before ImpostaControlliMenu, because ImpostaControlliMenu
        // colours the button fields that addButtonListener assigns.
        addButtonListener();
        
        
        // This call only sets visibility; the lists stay empty until onResume starts the download.
        ImpostaControlliMenu();
        
    }
    
    
    /**
     * Looks up the bottom buttons, stores them in fields and attaches their handlers. Back opens
     * SimpleListViewActivity, refresh reruns the full load, and the three tab buttons change
     * strMenuAttivo.
     */
    public void addButtonListener() {
    	btnRitorna = (ImageButton) findViewById(R.id.btnRitorna);
    	btnAggiorna = (ImageButton) findViewById(R.id.btnAggiorna);
    	btnNotifiche=(Button)findViewById(R.id.btnNotifiche);
    	btnAttivita=(Button)findViewById(R.id.btnAttivita);
    	btnImpostazioni=(Button)findViewById(R.id.btnImpostazioni);
    	
    	btnRitorna.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			Intent SimpleListViewActivity = new Intent(ViewNotifiche.this,SimpleListViewActivity.class);
				startActivity(SimpleListViewActivity);
			}
    	});
    	
    	btnAggiorna.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			// Refresh repeats both downloads and rebuilds every list, not just the visible
    			// tab.
    			ImpostaPagina();
			}
    	});
    	
    	btnNotifiche.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			// Switching tabs only changes visibility; every list already holds its data from
    			// the last ImpostaCampi call, so nothing is fetched again.
    			strMenuAttivo="NOTIFICHE";
    			ImpostaControlliMenu();
			}
    	});
    	
    	btnAttivita.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			strMenuAttivo="ATTIVITA";
    			ImpostaControlliMenu();
			}
    	});
    	
    	btnImpostazioni.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			strMenuAttivo="IMPOSTAZIONI";
    			ImpostaControlliMenu();
			}
    	});

    }
    
    @Override
    protected void onResume() {
    	// The superclass onResume call happens inside ImpostaPagina rather than here. Android
    	// throws if an Activity's onResume returns without reaching the superclass method, so that
    	// call must stay.
    	ImpostaPagina();
    }
    
    /**
     * Shows the full notification text in a dialog that only the OK button closes, because
     * setCancelable(false) ignores the back key and outside taps.
     */
    private void VisualizzaTestoNotifica(String Testo){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.messaggio);
		alertDialogBuilder.setTitle(getResources().getText(R.string.testonotifica));
		alertDialogBuilder.setMessage(Testo);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNegativeButton("OK",null);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }
       
    /**
     * Handles taps on the notification list. Header, error and placeholder rows all carry an empty
     * txtTesto, so only real notification rows open the text dialog.
     */
    AdapterView.OnItemClickListener viewPopUpNotificaListener = new AdapterView.OnItemClickListener() {
 		 @Override
 		 public void onItemClick(AdapterView<?> parent, View v1, int position, long id) {
 			
 			 // The rows are HashMap<String, Object>, but txtTesto is always stored as a String, so
 			 // the cast and the equals call hold.
 			 final String Testo=((HashMap<String, String>) parent.getItemAtPosition(position)).get("txtTesto");
 			 
 			 if (!Testo.equals("")){
 			 	VisualizzaTestoNotifica(Testo);
 			 }
 		 }
     };
     
     /**
      * Shared by both contact lists. Every row map, including error and placeholder rows, stores
      * its ids and Operazione as numeric strings, which this listener parses and passes to the
      * confirmation dialog; error and placeholder rows carry IDUtenteRecapito 0 and open nothing.
      * A non-numeric value received from the server would make parseInt throw here.
      */
     AdapterView.OnItemClickListener viewRecapitiListener = new AdapterView.OnItemClickListener() {
  		 @Override
  		 public void onItemClick(AdapterView<?> parent, View v1, int position, long id) {
  			HashMap<String, String> oHashMap=(HashMap<String, String>) parent.getItemAtPosition(position);
  			
    		int IDUtenteRecapito=Integer.parseInt(oHashMap.get("IDUtenteRecapito"));
  			if (IDUtenteRecapito==0) return;
  			int IDSchedaControllo=Integer.parseInt(oHashMap.get("IDSchedaControllo"));	
  			int IDSchedaControlloNotificheUtenti=Integer.parseInt(oHashMap.get("IDSchedaControlloNotificheUtenti"));	
  			int IDTipoRecapito=Integer.parseInt(oHashMap.get("IDTipoRecapito"));
  			int Operazione=Integer.parseInt(oHashMap.get("Operazione"));
  			// txtRecapito is the text shown in the row, either the contact itself or its type
  			// description. It is repeated in the dialog so the user sees which contact is
  			// affected.
  			String Recapito=oHashMap.get("txtRecapito");
  				
  			ConfermaModificaRecapito(IDUtenteRecapito,IDSchedaControllo,IDSchedaControlloNotificheUtenti,Recapito,Operazione,IDTipoRecapito);
  		 }
      };
    
    /**
     * Starts a full reload by showing a progress dialog and running a new TaskAsincrono. It is
     * reached from onResume, the refresh button, the retry button of the error dialog and a
     * successful contact change.
     */
    protected void ImpostaPagina(){
    	super.onResume();
    	
    	// The arguments give no title, the wait message, not indeterminate, and cancelable by the
    	// user.
    	dialog=ProgressDialog.show(this,"", getResources().getText(R.string.attendi), false,true);
    	mAuthTask = new TaskAsincrono();
		mAuthTask.execute((Void) null);
    	
	}
    
    /**
     * Downloads both JSON strings on a worker thread and passes them to ImpostaCampi on the UI
     * thread.
     */
    public class TaskAsincrono extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}

		@Override 
		protected void onProgressUpdate(Void... values) {
			 
		}
				
	   @Override
	   protected Boolean doInBackground(Void... params) {
		   	// The two calls run in sequence on the worker thread, and their results travel through
		   	// fields rather than the return value. AsyncTask runs onPostExecute after this method
		   	// completes, so the values written here are visible there.
		   	mydata=LeggiDatiWeb();
		   	mydataTipoNotifiche= LeggiElencoTipoNotifiche();
			// Always returns true. onPostExecute ignores the flag and leaves ImpostaCampi to
			// detect failure from an empty string.
			return true;
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	// Dismisses the progress dialog first, because ImpostaCampi may open its own alert.
	    	if (dialog.isShowing()){dialog.dismiss();}	
	    	
		    ImpostaCampi(mydata,mydataTipoNotifiche);

	    }

	    @Override
	    protected void onCancelled() {
	    	mAuthTask = null;
	    }
	} 
    
    
    /**
     * Static so it can run on the worker thread without touching views. It passes the static user
     * code, host, port and control number to oLeggiWeb and returns the reply text unchanged.
     */
    private static String LeggiDatiWeb(){  
		String data = "";
		oLeggiWeb LeggiWeb=new oLeggiWeb();
		data=LeggiWeb.LeggiDatiElencoCompleto(CodiceUtente,BoxSelezionatoUrl,BoxSelezionatoPorta,BoxControlloNumero);
		return data;
	}
    
    /**
     * Follows the same pattern for the notification-type list, which needs no user code.
     * TaskAsinModificaRecapito also calls it after a successful change.
     */
    private static String LeggiElencoTipoNotifiche()	{  
		String data = "";
		oLeggiWeb LeggiWeb=new oLeggiWeb();
		data=LeggiWeb.LeggiElencoTipologieNotifiche(BoxSelezionatoUrl,BoxSelezionatoPorta,BoxControlloNumero);
		return data;
	}

    /**
     * Rebuilds the whole page from the two JSON strings on the UI thread. An empty data string
     * means the download failed and brings up a retry dialog. Otherwise it first checks for update
     * errors, then fills the last-update label, the notification list, the activity list, the user
     * code and one of the two contact lists chosen by BoxControlloNumero. The notification-type
     * row is filled last. A JSONException outside that final block stops the rest of the method,
     * so views after the failure point keep their previous content.
     */
    private void ImpostaCampi(String data,String dataTipoNotifiche){
    	try{
    		    		
    		String DescrizioneErroreNotifiche="";
    		String DescrizioneErroreAttivita="";
    		String DescrizioneErroreRecapiti="";
    		String DescrizioneErroreControlloRecapiti="";
    		String DataUltima="";
    		
    		int NumeroErroreNotifiche=0;
        	int NumeroErroreAttivita=0;
        	int NumeroErroreRecapiti=0;
        	int NumeroErroreControlloRecapiti=0;
    		
    		// Calendar.MONTH is zero-based, hence the +1. Subtracting one DAY_OF_MONTH rolls back
    		// across month and year boundaries, so yesterday comes out correctly on the first day
    		// of a month or a year.
    		Calendar c=Calendar.getInstance();
    		dataOggiAnno=c.get(Calendar.YEAR);
    		dataOggiMese=c.get(Calendar.MONTH) + 1;
    		dataOggiGiorno=c.get(Calendar.DAY_OF_MONTH);
    		c.add(Calendar.DAY_OF_MONTH,-1);
    		dataIeriAnno=c.get(Calendar.YEAR);
    		dataIeriMese=c.get(Calendar.MONTH) + 1;
    		dataIeriGiorno=c.get(Calendar.DAY_OF_MONTH);
    		
    		
	    	// Empty text is the failure marker from the web calls. Riprova restarts the whole
	    	// load, Imposta opens ViewSettings2, and the dialog cannot be closed any other way.
	    	if(data.equals("")){
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
	    		alertDialogBuilder.setTitle(getResources().getText(R.string.seguenteerrore));
	    		alertDialogBuilder.setMessage(getResources().getText(R.string.connessioneinternetnonriuscita));
	    		alertDialogBuilder.setCancelable(false);
	    		alertDialogBuilder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog,int id) {
	    					ImpostaPagina();
	    					}
	    				});
	    		alertDialogBuilder.setNeutralButton("Imposta", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id) {
	    				Intent intent = new Intent(ViewNotifiche.this,ViewSettings2.class);
		    			startActivity(intent);
	    			}
	    		});

	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();
	
	    	}else {
	        	JSONObject mainObject = new JSONObject(data); 

	        	// On failure, TaskAsinModificaRecapito passes its update reply to this method. If
	        	// that reply carries an Errore under either of these keys, its description is
	        	// shown as a toast and the method returns, leaving the page as it was.
	        	if (!mainObject.isNull("RecapitoUtenteAggiorna")){
		        	JSONObject RecapitoUtenteAggiorna = (JSONObject)mainObject.get("RecapitoUtenteAggiorna");
		        	if (!RecapitoUtenteAggiorna.isNull("Errore")){
		        		JSONObject Errori = (JSONObject)RecapitoUtenteAggiorna.get("Errore");
		    			DescrizioneErroreNotifiche=Errori.getString("Descrizione");
		    			Toast.makeText(getApplicationContext(), DescrizioneErroreNotifiche, Toast.LENGTH_SHORT).show();
		    			return;
		        	}
	        	}
	        	if (!mainObject.isNull("ControlloRecapitiUtenteAggiorna")){
		        	JSONObject ControlloRecapitiUtenteAggiorna = (JSONObject)mainObject.get("ControlloRecapitiUtenteAggiorna");
		        	if (!ControlloRecapitiUtenteAggiorna.isNull("Errore")){
		        		JSONObject Errori = (JSONObject)ControlloRecapitiUtenteAggiorna.get("Errore");
		    			DescrizioneErroreNotifiche=Errori.getString("Descrizione");
		    			Toast.makeText(getApplicationContext(), DescrizioneErroreNotifiche, Toast.LENGTH_SHORT).show();
		    			return;
		        	}
	        	}
	        	
	        	// Root, DatiScheda and Notifiche are required, because get throws JSONException
	        	// when a key is missing and that skips everything below.
	        	JSONObject Root = (JSONObject)mainObject.get("Root");
	        	JSONObject DatiScheda=(JSONObject)Root.get("DatiScheda");
	        	JSONObject Notifiche = (JSONObject)Root.get("Notifiche");
	        	
	        	// Only a positive NumeroErrore replaces the list with the error text further down;
	        	// zero means there is no error.
	        	if (!Notifiche.isNull("Errore")){
	        		JSONObject Errori = (JSONObject)Notifiche.get("Errore");
	        		NumeroErroreNotifiche=Errori.getInt("NumeroErrore");
	    			if (NumeroErroreNotifiche!=0){
	    				DescrizioneErroreNotifiche=Errori.getString("Descrizione");
	    			}
	        	}
	        	
	        	
	        	//DATI SCHEDA 
	        	String ultimoAggiornamentoOKScheda="";
	        	if (DatiScheda!=null) {
	        		try {
		        		// The timestamp is read by position: day at 0-1, month at 3-4, year at 6-9
		        		// and time from index 11 on. The separators can be any character, but this
		        		// layout must not change. Strings of 10 characters or fewer are shown as
		        		// received.
		        		if (DatiScheda.has("UltimoAggiornamentoOK_Scheda")){
		        			ultimoAggiornamentoOKScheda= DatiScheda.getString("UltimoAggiornamentoOK_Scheda");
		        			if (ultimoAggiornamentoOKScheda.length()>10) {
		        				String UltimoAggMese=ultimoAggiornamentoOKScheda.substring(3,5);
		        				String UltimoAggAnno=ultimoAggiornamentoOKScheda.substring(6,10);
		        				String UltimoAggGiorno=ultimoAggiornamentoOKScheda.substring(0,2);
		        				String UltimoAggOra=ultimoAggiornamentoOKScheda.substring(11);
		        				
		        				
		        				// Take a time part of "14.30". Today gives "14:30", yesterday
		        				// gives "Ieri 14:30", and any other day gives year/month/day
		        				// followed by "14:30". The dot replacement runs last, so it
		        				// applies to all three forms.
		        				if ((Integer.parseInt(UltimoAggAnno)==dataOggiAnno) && (Integer.parseInt(UltimoAggMese)==dataOggiMese) && (Integer.parseInt(UltimoAggGiorno)==dataOggiGiorno)){
		        					ultimoAggiornamentoOKScheda=UltimoAggOra;
		        				} else if ((Integer.parseInt(UltimoAggAnno)==dataIeriAnno) && (Integer.parseInt(UltimoAggMese)==dataIeriMese) && (Integer.parseInt(UltimoAggGiorno)==dataIeriGiorno)){
		        					ultimoAggiornamentoOKScheda="Ieri " + UltimoAggOra;
		        				} else {
		        					ultimoAggiornamentoOKScheda=UltimoAggAnno + "/" + UltimoAggMese + "/" + UltimoAggGiorno +" "+ UltimoAggOra;
		        				}
		        				ultimoAggiornamentoOKScheda=ultimoAggiornamentoOKScheda.replace(".", ":");
		        			}
		        		} 
					} catch (JSONException e) {
						// A JSONException here is logged, the label stays empty and the rest of
						// the page still loads.
						e.printStackTrace();
					}
	        	}
	        	txtUltimoAggiornamento.setText(ultimoAggiornamentoOKScheda);
	        	
	        	String controlloDescrizione="";
	        	String accountUtente="";
	        	// NotificheAttive defaults to 0 when the key is absent. In control scope, 0 makes
	        	// the contact list show the notifications-not-active row instead of the contacts.
	        	int NotificheAttive=0;
	        	if (DatiScheda!=null) {
	        		try {
		        		if (DatiScheda.has("ControlloDescrizione")){
		        			controlloDescrizione= DatiScheda.getString("ControlloDescrizione");
		        		} 
		        		if (DatiScheda.has("AccountUtente")){
		        			accountUtente= DatiScheda.getString("AccountUtente");
		        		} 
		        		if (DatiScheda.has("NotificheAttive")){
		        			NotificheAttive= DatiScheda.getInt("NotificheAttive");
		        		} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
	        	txtControlloDescrizione.setText(controlloDescrizione);
	        	txtAccountUtente.setText(accountUtente);
	        	
	        	
	        	// Each row is a map keyed by the adapter's from names. Every row sets all of these
	        	// keys, using empty strings for parts that should stay blank.
	        	JSONArray NotificheArray = null;
	        	ArrayList<HashMap<String, Object>> mylistNotifiche = new ArrayList<HashMap<String, Object>>();

	        	// There are three outcomes. A positive error number gives one row with the error
	        	// text, a Notifica key gives the real rows, and anything else gives one row with
	        	// the nessuna string.
	        	if (NumeroErroreNotifiche>0){
	        		HashMap<String, Object> map = new HashMap<String, Object>();
	        		map.put("txtGiornata", "");
		    		map.put("imgProcessoBoxIO", "");
		    		map.put("txtOra", "");
    				map.put("txtOggetto", DescrizioneErroreNotifiche);
    				map.put("txtTesto", "");
    				map.put("txtNotificaNuova", "");
		    		mylistNotifiche.add(map);
	        	}else if (!Notifiche.isNull("Notifica")) {
	        		// The server may send a single element as a bare object or several as an
	        		// array. A lone object is wrapped in a new array so one loop handles both
	        		// cases.
	        		if(Notifiche.get("Notifica") instanceof JSONObject){
		        		NotificheArray = new JSONArray();
		        		NotificheArray.put(Notifiche.get("Notifica"));
		        	}else if(Notifiche.get("Notifica") instanceof JSONArray){
		        		NotificheArray = Notifiche.getJSONArray("Notifica");
		        	}  	
	        	
			    	
			    	for( int i=0;i< NotificheArray.length(); i++ ){
			    		JSONObject Notifica=(JSONObject) NotificheArray.get(i);
			    		
				    	String Data = Notifica.getString("DataEstesa");
				    	String Ora = Notifica.getString("Ora");
				    	String Oggetto = Notifica.getString("Oggetto");
				    	String Testo = Notifica.getString("Testo");
				    	String imageResult="";
				    	
				    	// The icon name is chosen from IDTipoControllo and, for some types,
				    	// refined by IDTestoNotifica. A type not listed here leaves the name
				    	// empty, so the row has no icon.
				    	if (Notifica.getString("IDTipoControllo").equals("4")){
				    		imageResult="cronotermostato50off";
				    		if (Notifica.getString("IDTestoNotifica").equals("10")){imageResult="cronotermostato50off";}
				    	}else if (Notifica.getString("IDTipoControllo").equals("5")){
				    		imageResult="allarmenoninserito42";
				    		if (Notifica.getString("IDTestoNotifica").equals("5")){imageResult="allarmenoninserito42";}
				    	}else if (Notifica.getString("IDTipoControllo").equals("7")){
				    		imageResult="pressione50off";
				    		if (Notifica.getString("IDTestoNotifica").equals("7")){imageResult="pressione50on";}
				    	}else if (Notifica.getString("IDTipoControllo").equals("9")){
				    		imageResult="elettricooff16";
				    		if (Notifica.getString("IDTestoNotifica").equals("9")){imageResult="elettricoon16";}
				    	}else if (Notifica.getString("IDTipoControllo").equals("11")){
				    		imageResult="sirenaattiva54";
				    		if (Notifica.getString("IDTestoNotifica").equals("12")){imageResult="sirenanoattiva54";}
				    	}else if (Notifica.getString("IDTipoControllo").equals("12")){
				    		imageResult="pir50";
				    		if (Notifica.getString("IDTestoNotifica").equals("13")){
				    			imageResult="avvisami50";
				    		}else if (Notifica.getString("IDTestoNotifica").equals("14")){
				    			imageResult="allarmeinserito42";
				    		}
				    	}
				    	
				    	// A date header row is inserted whenever DataEstesa differs from the
				    	// previous entry's date, so entries must arrive grouped by date. For dates
				    	// A, A, B the rows become header A, item, item, header B, item.
				    	if (DataUltima.equals("") || !Data.equals(DataUltima)){

				    		HashMap<String, Object> map = new HashMap<String, Object>();
				    		map.put("txtGiornata", Data);
				    		map.put("imgProcessoBoxIO", "");
				    		map.put("txtOra", "");
		    				map.put("txtOggetto", "");
		    				map.put("txtTesto", "");
		    				map.put("txtNotificaNuova", "");
				    		mylistNotifiche.add(map);

				    		DataUltima=Data;
				    	}

				    	HashMap<String, Object> map = new HashMap<String, Object>();
			    		map.put("txtGiornata", "");
			    		map.put("txtOra", Ora);
	    				map.put("txtOggetto", Oggetto);
	    				map.put("txtTesto", Testo);
	    				map.put("txtNotificaNuova", "");
	    				
			    		// getIdentifier returns 0 when no drawable has that name, including the
			    		// empty name. The row then gets an empty string instead of a resource id.
			    		int resID=getResources().getIdentifier(imageResult, "drawable", getPackageName());
			    		if (resID>0){
			    			map.put("imgProcessoBoxIO", resID);
			    		}else{
			    			map.put("imgProcessoBoxIO", "");
			    		}

			    		mylistNotifiche.add(map);
	
			    	}
	        	}
	        	else {
	        		HashMap<String, Object> map = new HashMap<String, Object>();
	        		map.put("txtGiornata", "");
		    		map.put("imgProcessoBoxIO", "");
		    		map.put("txtOra", "");
    				map.put("txtOggetto", getString(R.string.nessuna));
    				map.put("txtTesto", "");
    				map.put("txtNotificaNuova", "");
		    		mylistNotifiche.add(map);
		    		
	        	}
		    	// txtTesto is stored in the row map but is not in from, so it is never drawn; only
		    	// the click listener reads it.
		    	String[] fromNotifiche = { "imgProcessoBoxIO","txtGiornata", "txtOra", "txtOggetto","txtNotificaNuova" };
				SpecialAdapterNotificheElenco adapterNotifiche = new SpecialAdapterNotificheElenco(getBaseContext(), mylistNotifiche, R.layout.viewnotifiche_elenco, fromNotifiche, new int[] {R.id.imgProcessoBoxIO, R.id.txtGiornata, R.id.txtOra, R.id.txtOggetto,R.id.txtNotificaNuova });
				ViewNotifiche_elenco.setAdapter(adapterNotifiche);
				ViewNotifiche_elenco.setEnabled(true);
				ViewNotifiche_elenco.setOnItemClickListener(viewPopUpNotificaListener);
				//Attivita
		    	JSONObject Attivita = (JSONObject)Root.get("Attivita");

		    	// The Attivita node follows the same three-way pattern as Notifiche. Its list has
		    	// no click listener, since its rows carry no text to show.
		    	DataUltima="";
		    	JSONArray AttivitaArray = null;
		    	ArrayList<HashMap<String, Object>> mylistAttivita = new ArrayList<HashMap<String, Object>>();
		    	
		    	if (!Attivita.isNull("Errore")){
	        		JSONObject Errori = (JSONObject)Attivita.get("Errore");
	        		NumeroErroreAttivita=Errori.getInt("NumeroErrore");
	    			if (NumeroErroreAttivita!=0){
	    				DescrizioneErroreAttivita=Errori.getString("Descrizione");
	    			}
	        	}
		    	
		    	if (NumeroErroreAttivita>0){
	        		HashMap<String, Object> map = new HashMap<String, Object>();
		    		map.put("txtGiornata", "");
		    		map.put("imgProcessoBoxIO", "");
		    		map.put("txtOra", "");
    				map.put("txtOggetto", DescrizioneErroreAttivita);
    				map.put("txtTesto", "");
    				map.put("txtNotificaNuova", "");
		    		mylistAttivita.add(map);
		    	} else if (!Attivita.isNull("Attivita")) {
	        		if(Attivita.get("Attivita") instanceof JSONObject){
		        		AttivitaArray = new JSONArray();
		        		AttivitaArray.put(Attivita.get("Attivita"));
		        	}else if(Attivita.get("Attivita") instanceof JSONArray){
		        		AttivitaArray = Attivita.getJSONArray("Attivita");
		        	}  	

			    	
			    	for( int i=0;i< AttivitaArray.length(); i++ ){
			    		JSONObject AttivitaElement=(JSONObject) AttivitaArray.get(i);
			    		
				    	String Data = AttivitaElement.getString("DataEstesa");
				    	String Ora = AttivitaElement.getString("Ora");
				    	String Oggetto = AttivitaElement.getString("ControlloDescrizione");
				    	String imageResult="";
				    	
				    	// The icon depends on IDTipoControllo and, for two of the types, on
				    	// whether Valore is exactly the string "1,00". Other types get no icon.
				    	if (AttivitaElement.getString("IDTipoControllo").equals("5")){
				    		imageResult="allarmenoninserito42";
				    		if (AttivitaElement.getString("Valore").equals("1,00")){imageResult="allarmeinserito42";}
				    	}else if (AttivitaElement.getString("IDTipoControllo").equals("6")){
				    		imageResult="gocceacqua42off";
				    		if (AttivitaElement.getString("Valore").equals("1,00")){imageResult="gocceacqua42on";}
				    	}else if (AttivitaElement.getString("IDTipoControllo").equals("10")){
				    		imageResult="tapparella42";
				    	}else if (AttivitaElement.getString("IDTipoControllo").equals("12")){
				    		imageResult="pir50";
				    	}
				    	
				    	
				    	// Uses the same date-header rule as the notification list.
				    	if (DataUltima.equals("") || !Data.equals(DataUltima)){

				    		HashMap<String, Object> map = new HashMap<String, Object>();
				    		map.put("txtGiornata", Data);
				    		map.put("imgProcessoBoxIO", "");
				    		map.put("txtOra", "");
		    				map.put("txtOggetto", "");
		    				map.put("txtTesto", "");
		    				map.put("txtNotificaNuova", "");
				    		mylistAttivita.add(map);

				    		DataUltima=Data;
				    	}

				    	HashMap<String, Object> map = new HashMap<String, Object>();
			    		map.put("txtGiornata", "");
			    		map.put("txtOra", Ora);
	    				map.put("txtOggetto", Oggetto);
	    				// Activity rows carry no text, so txtTesto is empty.
	    				map.put("txtTesto", "");
	    				map.put("txtNotificaNuova", "");
	    				
			    		int resID=getResources().getIdentifier(imageResult, "drawable", getPackageName());
			    		if (resID>0){
			    			map.put("imgProcessoBoxIO", resID);
			    		}else{
			    			map.put("imgProcessoBoxIO", "");
			    		}

			    		mylistAttivita.add(map);
	
			    	}
	        	}
	        	else {
	        		HashMap<String, Object> map = new HashMap<String, Object>();
	        		map.put("txtGiornata", "");
		    		map.put("imgProcessoBoxIO", "");
		    		map.put("txtOra", "");
    				map.put("txtOggetto", getString(R.string.nessuna));
    				map.put("txtTesto", "");
    				map.put("txtNotificaNuova", "");
		    		mylistAttivita.add(map);
	        	}
		    	String[] fromAttivita = { "imgProcessoBoxIO","txtGiornata", "txtOra", "txtOggetto","txtNotificaNuova" };
				SpecialAdapterAttivitaElenco adapterAttivita = new SpecialAdapterAttivitaElenco(getBaseContext(), mylistAttivita, R.layout.viewattivita_elenco, fromAttivita, new int[] {R.id.imgProcessoBoxIO, R.id.txtGiornata, R.id.txtOra, R.id.txtOggetto,R.id.txtNotificaNuova });
				ViewAttivita_elenco.setAdapter(adapterAttivita);
				
	        	
	        	
	        	// onCreate already replaced a null code with an empty string, so this always sets
	        	// the label.
	        	if (CodiceUtente!=null){lbltxtCodice.setText(CodiceUtente);}
	        	
	         	
		    	//IMPOSTAZIONI
		    	
	        	if (BoxControlloNumero==0){
		        //Recapiti
			    	JSONArray RecapitiArray = null;
			    	// This user-scope branch runs only when BoxControlloNumero is 0.
			    	// RecapitiUtente must then exist in Root, or get throws and the
			    	// notification-type row is not updated.
			    	JSONObject Recapiti = (JSONObject)Root.get("RecapitiUtente");
			    	ArrayList<HashMap<String, Object>> mylistRecapiti = new ArrayList<HashMap<String, Object>>();
			    	
			    	if (!Recapiti.isNull("Errore")){
		        		JSONObject Errori = (JSONObject)Recapiti.get("Errore");
		        		NumeroErroreRecapiti=Errori.getInt("NumeroErrore");
		    			if (NumeroErroreRecapiti!=0){
		    				DescrizioneErroreRecapiti=Errori.getString("Descrizione");
		    			}
		        	}
			    	
			    	if (NumeroErroreRecapiti>0){
		        		HashMap<String, Object> map = new HashMap<String, Object>();		        		
		        		map.put("txtRecapito", DescrizioneErroreRecapiti);
	    				map.put("imgRecapito", "");
	    				map.put("imgAttivo", "");
		    			map.put("IDUtenteRecapito", "0");
	        			map.put("IDSchedaControllo", "0");
	        			// A value of -1 in IDSchedaControlloNotificheUtenti marks a user-level
	        			// row. The dialog and EseguiModificaRecapito branch on it to choose the
	        			// user-level update.
	        			map.put("IDSchedaControlloNotificheUtenti", "-1");
		    			map.put("Operazione", "0");
	        			map.put("IDTipoRecapito", "0");
	        			mylistRecapiti.add(map);
	
 	    			} else if (!Recapiti.isNull("Recapito")) {
		        		if(Recapiti.get("Recapito") instanceof JSONObject){
			        		RecapitiArray = new JSONArray();
			        		RecapitiArray.put(Recapiti.get("Recapito"));
			        	}else if(Recapiti.get("Recapito") instanceof JSONArray){
			        		RecapitiArray = Recapiti.getJSONArray("Recapito");
			        	}  	
 				    	
			        	for( int i=0;i< RecapitiArray.length(); i++ ){
			        		JSONObject RecapitoElement=(JSONObject) RecapitiArray.get(i);
			        		String Recapito="";
			        		String imageRecapito="";
			        		String imageAttivo="";
			        		
			        		// FKTipoRecapito 1 shows the Recapito text with the email50 icon, and
			        		// 2 shows xDesTipoRecapito with the telegram50 icon. Any other value
			        		// gives empty row text and no icon.
			        		if (RecapitoElement.getString("FKTipoRecapito").equals("1")){
					    		imageRecapito="email50";
					    		Recapito = RecapitoElement.getString("Recapito");
					    	}else if (RecapitoElement.getString("FKTipoRecapito").equals("2")){
					    		imageRecapito="telegram50";
					    		Recapito = RecapitoElement.getString("xDesTipoRecapito");
					    	}
			        		// The check30 icon marks contacts whose Attivo value is "1".
			        		if (RecapitoElement.getString("Attivo").equals("1")){
			        			imageAttivo="check30";
					    	}
			        		

			        		
			        		HashMap<String, Object> map = new HashMap<String, Object>();
	 
	    			    	map.put("txtRecapito", Recapito);
	    			    	
	    			    	int resID=getResources().getIdentifier(imageRecapito, "drawable", getPackageName());
    			    		if (resID>0){
    			    			map.put("imgRecapito", resID);
    			    		}else{
    			    			map.put("imgRecapito", "");
    			    		}
    			    		
    			    		resID=getResources().getIdentifier(imageAttivo, "drawable", getPackageName());
    			    		if (resID>0){
    			    			map.put("imgAttivo", resID);
    			    		}else{
    			    			map.put("imgAttivo", "");
    			    		}
	    			    	
    			    		// Operazione holds the raw Attivo value, so the dialog can word its
    			    		// question and EseguiModificaRecapito can send the opposite state.
    			    		map.put("Operazione", RecapitoElement.getString("Attivo"));
    			    		map.put("IDUtenteRecapito", RecapitoElement.getString("IDUtenteRecapito"));
    			    		map.put("IDSchedaControllo", "0");
    			    		map.put("IDSchedaControlloNotificheUtenti", "-1");
    			    		map.put("IDTipoRecapito", RecapitoElement.getString("FKTipoRecapito"));
	    			    	
    			        	mylistRecapiti.add(map);
			        	}
	    	    	}
	        		else{
		        		HashMap<String, Object> map = new HashMap<String, Object>();
		        		map.put("txtRecapito", getString(R.string.nessuna));
	    				map.put("imgRecapito", "");
	    				map.put("imgAttivo", "");
		    			map.put("IDUtenteRecapito", "0");
	        			map.put("IDSchedaControllo", "0");
	        			map.put("IDSchedaControlloNotificheUtenti", "-1");
		    			map.put("Operazione", "0");
	        			map.put("IDTipoRecapito", "0");
	        			mylistRecapiti.add(map);
			    	}

			    	// Only the two images and the text are drawn. The id and Operazione entries
			    	// stay in the map for viewRecapitiListener to read.
			    	String[] fromRecapiti = {"imgRecapito", "imgAttivo" ,"txtRecapito", };
	        		int[] toRecapiti = {R.id.imgRecapito, R.id.imgAttivo, R.id.txtRecapito };
	
	            	SpecialAdapterRecapitiElenco adapterRecapiti = new SpecialAdapterRecapitiElenco(getBaseContext(), mylistRecapiti, R.layout.viewrecapiti_elenco, fromRecapiti, toRecapiti);
	            	ViewRecapiti_elenco.setAdapter(adapterRecapiti); 
		    	}
	        	
	        	// CONTROLLO RECAPITI
	        	if (BoxControlloNumero>0)	{    		    		
		    		JSONArray ControlloRecapitiArray = null;
	 		    	// This control-scope branch runs for a positive BoxControlloNumero, and
	 		    	// ControlloRecapitiUtente must then exist in Root.
	 		    	JSONObject ControlloRecapiti = (JSONObject)Root.get("ControlloRecapitiUtente");
	 		    	ArrayList<HashMap<String, Object>> mylistControlloRecapiti = new ArrayList<HashMap<String, Object>>();
	 		    	
	 		    	if (!ControlloRecapiti.isNull("Errore")){
		        		JSONObject Errori = (JSONObject)ControlloRecapiti.get("Errore");
		        		NumeroErroreControlloRecapiti=Errori.getInt("NumeroErrore");
		    			if (NumeroErroreControlloRecapiti!=0){
		    				DescrizioneErroreControlloRecapiti=Errori.getString("Descrizione");
		    			}
		        	}
	 		    	
	 		  	    // The order matters. A server error wins first; next, NotificheAttive of 0
	 		  	    // shows the notifications-not-active row even if contacts were sent; next
	 		  	    // comes the contact list; finally the nessuna placeholder.
	 		  	    if (NumeroErroreControlloRecapiti>0){
			        		HashMap<String, Object> map = new HashMap<String, Object>();		        		
			        		map.put("txtRecapito", DescrizioneErroreControlloRecapiti);
		    				map.put("imgRecapito", "");
		    				map.put("imgAttivo", "");
			    			map.put("IDUtenteRecapito", "0");
		        			map.put("IDSchedaControllo", "0");
		        			map.put("IDSchedaControlloNotificheUtenti", "0");
			    			map.put("Operazione", "0");
		        			map.put("IDTipoRecapito", "0");
		        			mylistControlloRecapiti.add(map);
	 		  	    }else if (NotificheAttive==0){
		        			HashMap<String, Object> map = new HashMap<String, Object>();		        		
		        			map.put("txtRecapito", getString(R.string.notifichenonattive));
		    				map.put("imgRecapito", "");
		    				map.put("imgAttivo", "");
		        			map.put("IDUtenteRecapito", "0");
		        			map.put("IDSchedaControllo", "0");
		        			map.put("IDSchedaControlloNotificheUtenti", "0");
		        			map.put("Operazione", "0");
		        			map.put("IDTipoRecapito", "0");
		        			mylistControlloRecapiti.add(map);
		    	    }else if (!ControlloRecapiti.isNull("ControlloRecapito")) {
	      		        	
	      		        	if(ControlloRecapiti.get("ControlloRecapito") instanceof JSONObject){
	      		        		ControlloRecapitiArray = new JSONArray();
	      		        		ControlloRecapitiArray.put(ControlloRecapiti.get("ControlloRecapito"));
	      		        	}else if(ControlloRecapiti.get("ControlloRecapito") instanceof JSONArray){
	      		        		ControlloRecapitiArray = ControlloRecapiti.getJSONArray("ControlloRecapito");
	      		        	}  	
	      				    int NumeroControlloRecapiti=0;
	      		         	for( int i=0;i< ControlloRecapitiArray.length(); i++ ){
	      		        		JSONObject ControlloRecapitoElement=(JSONObject) ControlloRecapitiArray.get(i);
	      		        		
	      		        		// Only contacts with RecapitoAttivo "1" are listed.
	      		        		// NumeroControlloRecapiti counts them, so a list where all
	      		        		// contacts are inactive still gets a message row.
	      		        		if (ControlloRecapitoElement.getString("RecapitoAttivo").equals("1")){
	      			        		String Recapito="";
	      			        		String imageRecapito="";
	      			        		String imageAttivo="";
	      			        		
	      			        		if (ControlloRecapitoElement.getString("FKTipoRecapito").equals("1")){
	      					    		imageRecapito="email50";
	      					    		Recapito = ControlloRecapitoElement.getString("Recapito");
	      					    	}else if (ControlloRecapitoElement.getString("FKTipoRecapito").equals("2")){
	      					    		imageRecapito="telegram50";
	      					    		Recapito = ControlloRecapitoElement.getString("xDesTipoRecapito");
	      					    	}
	      			        		// A non-zero IDSchedaControlloNotificheUtenti marks a contact
	      			        		// already tied to this control: it gets the check icon and
	      			        		// Operazione "2". A value of "0" gives no check and Operazione
	      			        		// "1".
	      			        		if (!ControlloRecapitoElement.getString("IDSchedaControlloNotificheUtenti").equals("0")){
	      			        			imageAttivo="check30";
	      					    	}
	      			        		  			        		
	      			        		
	      			        		HashMap<String, Object> map = new HashMap<String, Object>();
	      	 
	      	    			    	map.put("txtRecapito", Recapito);
	      	    			    	
	      	    			    	int resID=getResources().getIdentifier(imageRecapito, "drawable", getPackageName());
	      			    		    if (resID>0){
	      			    			map.put("imgRecapito", resID);
	      			    		    }else{
	      			    			map.put("imgRecapito", "");
	      			    		    }
	      			    		
	      			    		    resID=getResources().getIdentifier(imageAttivo, "drawable", getPackageName());
	      			    		    if (resID>0){
	      			    			map.put("imgAttivo", resID);
	      			    		    }else{
	      			    			map.put("imgAttivo", "");
	      			    		    }
	      			    		    if (!ControlloRecapitoElement.getString("IDSchedaControlloNotificheUtenti").equals("0")){
	      			    		      map.put("Operazione", "2");
	      			    		    }else{
	      			    		      map.put("Operazione", "1");
	      			    		    }
	      	    			    	map.put("IDUtenteRecapito", ControlloRecapitoElement.getString("IDUtenteRecapito"));
	      	    			    	map.put("IDSchedaControllo", ControlloRecapitoElement.getString("IDSchedaControllo"));
	      	    			    	// The id is stored as text and parsed back by
	      	    			    	// viewRecapitiListener. Its value also picks the branch in
	      	    			    	// ConfermaModificaRecapito and EseguiModificaRecapito.
	      	    			    	map.put("IDSchedaControlloNotificheUtenti", ControlloRecapitoElement.getString("IDSchedaControlloNotificheUtenti"));
	      	    			    	map.put("IDTipoRecapito", ControlloRecapitoElement.getString("FKTipoRecapito"));
	      	    			    	
	      	        			mylistControlloRecapiti.add(map);
	      	        			NumeroControlloRecapiti++;
	      		        		}  
	      		         	}
	      		         	if (NumeroControlloRecapiti==0) {
	      		         		HashMap<String, Object> map = new HashMap<String, Object>();
		      			    	map.put("txtRecapito", getString(R.string.nessunrecapitoattivo));
		      			    	map.put("imgRecapito", "");
		    				    map.put("imgAttivo", "");
		      			    	map.put("IDUtenteRecapito", "0");
		    			    	map.put("Operazione", "0");
		    			    	map.put("IDSchedaControllo", "0");
		    			    	map.put("IDSchedaControlloNotificheUtenti", "0");
		    			    	map.put("IDTipoRecapito", "0");
		        			    mylistControlloRecapiti.add(map);
	      		         	}
	      		    } else{			    			
		    		        HashMap<String, Object> map = new HashMap<String, Object>();
		    		        map.put("txtRecapito", getString(R.string.nessuna));
		    		        map.put("imgRecapito", "");
		    		        map.put("imgAttivo", "");
		    		        map.put("IDUtenteRecapito", "0");
		    		        map.put("IDSchedaControllo", "0");
		    		        map.put("IDSchedaControlloNotificheUtenti", "0");
		    			    map.put("Operazione", "0");
		    			    map.put("IDTipoRecapito", "0");
		    		        mylistControlloRecapiti.add(map);
		    		}		    	
	      		    String[] fromControlloRecapiti = {"imgRecapito", "imgAttivo" , "txtRecapito", };
	      		    int[] toControlloRecapiti = {R.id.imgRecapito, R.id.imgAttivo, R.id.txtRecapito };
	      		    SpecialAdapterControlloRecapitiElenco adapterControlloRecapiti = new SpecialAdapterControlloRecapitiElenco(getBaseContext(), mylistControlloRecapiti, R.layout.viewcontrollorecapiti_elenco, fromControlloRecapiti, toControlloRecapiti);
	      		    ViewControlloRecapiti_elenco.setAdapter(adapterControlloRecapiti); 
		    	}    
		    	
		    	//Tipo notifiche			    	
		    	JSONArray TipoNotificheArray = null;
	    		// This block has its own catch, so a problem in the type list leaves the lists
	    		// above untouched. The row starts hidden with empty text and becomes visible only
	    		// when at least one entry is found.
	    		try {
                    String strDesNotifiche="";
	    			tblTipoNotifiche.setVisibility(View.GONE);
	    			
	    			lbltxtTipoNotifiche.setText(""); 
	    			
	    			if (!dataTipoNotifiche.equals("")) {
		    			JSONObject mainTipoNotifiche = new JSONObject(dataTipoNotifiche);
	
		    			if (!mainTipoNotifiche.isNull("NotificheTipoElenco")){  
		    				JSONObject NotificheTipoElenco = (JSONObject)mainTipoNotifiche.get("NotificheTipoElenco");
		    				if (!NotificheTipoElenco.isNull("NotificheTipo")) {
		    					if(NotificheTipoElenco.get("NotificheTipo") instanceof JSONObject){
		    						TipoNotificheArray = new JSONArray();
		    						TipoNotificheArray.put(NotificheTipoElenco.get("NotificheTipo"));
		    					}else if(NotificheTipoElenco.get("NotificheTipo") instanceof JSONArray){
		    						TipoNotificheArray = NotificheTipoElenco.getJSONArray("NotificheTipo");
		    					}   	
		    					
		    					for( int i=0;i< TipoNotificheArray.length(); i++ ){
		    						JSONObject TipoNotificheElement=(JSONObject) TipoNotificheArray.get(i);
	
		    						// Entries are joined one per line with a dash prefix. For
		    						// example, entries A and B become "- A", a newline, then "-
		    						// B".
		    						if (!strDesNotifiche.equals("")){strDesNotifiche=strDesNotifiche + "\n";}
		    						strDesNotifiche=strDesNotifiche + "- " + TipoNotificheElement.getString("xDesNotifiche");			    						
		    					}
		    					if (!strDesNotifiche.equals("")){
		    						tblTipoNotifiche.setVisibility(View.VISIBLE);
		    						lbltxtTipoNotifiche.setText(strDesNotifiche);
		    					}
		    				}
		    			}
	    			}	
		    	} catch (JSONException e1) {
		    		// On a parse error the row is shown anyway, with the empty text set above.
		    		tblTipoNotifiche.setVisibility(View.VISIBLE);
		    	}			    	
	    	}
    	} catch (JSONException e) {
    		// Errors outside the type-list block are only logged. Views set before the failure
    		// keep their new content, and those after it keep their old content.
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Works as a pure visibility switch. It hides every tab view and resets all three button
     * colours, then shows the views of the tab named by strMenuAttivo and highlights its button.
     * It reads no JSON, so it can run before any data has loaded.
     */
    private void ImpostaControlliMenu(){
    	btnNotifiche.setBackgroundColor(getResources().getColor(R.color.pulsantenonattivo)); 
    	btnAttivita.setBackgroundColor(getResources().getColor(R.color.pulsantenonattivo));
    	btnImpostazioni.setBackgroundColor(getResources().getColor(R.color.pulsantenonattivo));
    	
    	trControlloDescrizione.setVisibility(View.GONE);
    	ViewNotifiche_elenco.setVisibility(View.GONE);
    	ViewAttivita_elenco.setVisibility(View.GONE);
    	tblDatiCredenziali.setVisibility(View.GONE);
    	tblCodice.setVisibility(View.GONE);
    	tblRecapiti.setVisibility(View.GONE);
    	ViewRecapiti_elenco.setVisibility(View.GONE);
    	ViewControlloRecapiti_elenco.setVisibility(View.GONE);
    	
    	// When a control number is set, the control description row is visible on every tab.
    	if (BoxControlloNumero>0){
    		trControlloDescrizione.setVisibility(View.VISIBLE);
    	}
    	
    	if (strMenuAttivo=="NOTIFICHE"){
    		ViewNotifiche_elenco.setVisibility(View.VISIBLE);
    		btnNotifiche.setBackgroundColor(getResources().getColor(R.color.pulsanteattivo));
    	} else if (strMenuAttivo=="ATTIVITA"){
    		ViewAttivita_elenco.setVisibility(View.VISIBLE);
    		btnAttivita.setBackgroundColor(getResources().getColor(R.color.pulsanteattivo));
    	} else if (strMenuAttivo=="IMPOSTAZIONI"){
    		tblDatiCredenziali.setVisibility(View.VISIBLE);
    		// The settings tab differs by scope. User scope shows the code row and the user
    		// contact list, while control scope shows only the control's contact list.
    		if (BoxControlloNumero==0){
	    		tblCodice.setVisibility(View.VISIBLE);
	    		tblRecapiti.setVisibility(View.VISIBLE);
	    		ViewRecapiti_elenco.setVisibility(View.VISIBLE);
    		}else{
	    		tblRecapiti.setVisibility(View.VISIBLE);
	    		ViewControlloRecapiti_elenco.setVisibility(View.VISIBLE);
    		}
    		btnImpostazioni.setBackgroundColor(getResources().getColor(R.color.pulsanteattivo));
    	}
    }
    
    
    /**
     * Draws a row in bold italic only when its time text is non-empty and its txtNotificaNuova
     * text is "1". Header rows have no time, so they never turn bold.
     */
    public class SpecialAdapterNotificheElenco extends SimpleAdapter {
    	  
		public SpecialAdapterNotificheElenco(Context context,ArrayList<HashMap<String, Object>> mylist, int resource, String[] from, int[] to) {
    	   super(context, mylist, resource, from, to);
    	}
    	 
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    	  // super.getView binds every from/to pair first, so the check below reads texts that are
    	  // already bound.
    	  View view = super.getView(position, convertView, parent);
    	    	         
    	  TextView tvOra = (TextView) view.findViewById(R.id.txtOra);  
    	  TextView tvOggetto = (TextView) view.findViewById(R.id.txtOggetto);
    	  TextView tvNotificaNuova = (TextView) view.findViewById(R.id.txtNotificaNuova);
    	  
    	  if (!tvOra.getText().equals("") && tvNotificaNuova.getText().equals("1")){
    		  tvOra.setTypeface(null, Typeface.BOLD_ITALIC);
    		  tvOggetto.setTypeface(null, Typeface.BOLD_ITALIC);
    	  }
    	         
    	  return view;
    	}
    }
    
    /**
     * Applies the same bold rule as the notification adapter, using the activity row layout.
     */
    public class SpecialAdapterAttivitaElenco extends SimpleAdapter {
  	  
		public SpecialAdapterAttivitaElenco(Context context,ArrayList<HashMap<String, Object>> mylist, int resource, String[] from, int[] to) {
	  	   super(context, mylist, resource, from, to);
	    	}
	    	 
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    	  View view = super.getView(position, convertView, parent);
	    	    	         
	    	  TextView tvOra = (TextView) view.findViewById(R.id.txtOra);  
	    	  TextView tvOggetto = (TextView) view.findViewById(R.id.txtOggetto);
	    	  TextView tvNotificaNuova = (TextView) view.findViewById(R.id.txtNotificaNuova);
	    	  
	    	  if (!tvOra.getText().equals("") && tvNotificaNuova.getText().equals("1")){
	    		  tvOra.setTypeface(null, Typeface.BOLD_ITALIC);
	    		  tvOggetto.setTypeface(null, Typeface.BOLD_ITALIC);
	    	  }
	    	         
	    	  return view;
	    	}
	 }

    /**
     * Returns the row exactly as SimpleAdapter binds it for the control contact layout.
     */
    public class SpecialAdapterControlloRecapitiElenco extends SimpleAdapter {
	    public SpecialAdapterControlloRecapitiElenco(Context context,ArrayList<HashMap<String, Object>>  mylist, int resource, String[] from, int[] to) {
	    	   super(context, mylist, resource, from, to);
	    }
	    	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = super.getView(position, convertView, parent);
	    	                  
	    	   
	        return view;
	    }
    }
    
    /**
     * Returns the row exactly as SimpleAdapter binds it for the user contact layout.
     */
    public class SpecialAdapterRecapitiElenco extends SimpleAdapter {
	    public SpecialAdapterRecapitiElenco(Context context,ArrayList<HashMap<String, Object>>  mylist, int resource, String[] from, int[] to) {
	    	   super(context, mylist, resource, from, to);
	    }
	    	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View view = super.getView(position, convertView, parent);
	    	                  
	    	   
	        return view;
	    }
    }
    
    /**
     * Builds a modal confirmation dialog for one contact row, worded by scope. For user-level rows
     * (-1), Operazione 1 means active and asks to deactivate; for control rows, Operazione 2 means
     * checked and asks to deactivate. Any other value asks to activate. The listeners use these
     * parameters, so they must not be reassigned in this method.
     */
    private void ConfermaModificaRecapito(int IDUtenteRecapito,int IDSchedaControllo, int IDSchedaControlloNotificheUtenti, String Recapito,int Operazione,int IDTipoRecapito){
        // This local Dialog hides the progress-dialog field of the same name, so dismissing it
        // here leaves the field alone.
        final Dialog dialog = new Dialog(this);
  	  	// requestWindowFeature must come before setContentView, and the left icon can only be set
  	  	// after the content view.
  	  	dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
  	  	dialog.setTitle(getResources().getText(R.string.confermamodificarecapito));
  	  	dialog.setContentView(R.layout.viewnotifiche_recapiti_modifica);
  	  	dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.domanda);
  	  	
  	  	TextView txtRecapito=(TextView)dialog.findViewById(R.id.txtRecapito);
  	  	final TextView txtModificaRecapito=(TextView)dialog.findViewById(R.id.txtModificaRecapito);
  	  	final Button btnAnnulla=(Button)dialog.findViewById(R.id.btnAnnulla);
        final Button btnConferma=(Button)dialog.findViewById(R.id.btnConferma);
        
        txtRecapito.setText(Recapito);
        if (IDSchedaControlloNotificheUtenti==-1){
        	if (Operazione==1){
        		txtModificaRecapito.setText(getString(R.string.disattivazionerecapito));
        	} else {
        		txtModificaRecapito.setText(getString(R.string.attivazionerecapito));
        	}
        	
        }else{
        	if (Operazione==2){
        		txtModificaRecapito.setText(getString(R.string.disattivazionerecapito));
        	} else {
        		txtModificaRecapito.setText(getString(R.string.attivazionerecapito));
        	}
        } 
        
  	  	// Only the two buttons close the dialog.
  	  	dialog.setCancelable(false);
        
        //Button Annulla
        btnAnnulla.setOnClickListener(new View.OnClickListener() {
  		 public void onClick(View v) {
  		   dialog.dismiss();
  		 }
  	   });
        
        //Button conferma
  	  	btnConferma.setOnClickListener(new View.OnClickListener() {
   		 public void onClick(View v) {
   		   // The dialog is closed before the change starts, because the task then shows its own
   		   // progress dialog.
   		   dialog.dismiss();
   		   EseguiModificaRecapito(Operazione,IDUtenteRecapito,IDSchedaControllo,IDSchedaControlloNotificheUtenti);  
   		 }
  	   });
        dialog.show();
	}
    
    /**
     * Turns the row's Operazione into the value sent to the server and stores it, with the ids, in
     * the Agg fields for the task. User-level rows invert the current state, so Attivo 0 becomes 1
     * and any other value becomes 0. Control rows pass Operazione through unchanged: 1 from an
     * unchecked row and 2 from a checked one.
     */
    protected void EseguiModificaRecapito(int Operazione,int IDUtenteRecapito,int IDSchedaControllo,int IDSchedaControlloNotificheUtenti){
    	    	
    	if (IDSchedaControlloNotificheUtenti==-1){
    		if (Operazione==0){
    			AggOperazione=1;
    		}else {
    			AggOperazione=0;
    		}
    	}else {
    		AggOperazione=Operazione;
    	}
    	AggIDUtenteRecapito=IDUtenteRecapito;
    	AggIDSchedaControllo=IDSchedaControllo;
    	AggIDSchedaControlloNotificheUtenti=IDSchedaControlloNotificheUtenti;
    	    	
    	// A new task object is created each time, because an AsyncTask instance can be executed
    	// only once.
    	mAuthTaskAsinModificaRecapito = new TaskAsinModificaRecapito();
        mAuthTaskAsinModificaRecapito.execute((Void) null);
    }
    
    /**
     * Sends one contact change off the UI thread. On success it reloads the whole page; on failure
     * it hands the server reply to ImpostaCampi.
     */
    public class TaskAsinModificaRecapito extends AsyncTask<Void, Void, Boolean> {
		 
    	@Override
        protected void onPreExecute() {
		     // Assigns the shared dialog field, replacing the reference to any earlier progress
		     // dialog.
		     dialog=ProgressDialog.show(ViewNotifiche.this,"", getResources().getText(R.string.attendi), false,true);
	    }
    	
		@Override 
		protected void onProgressUpdate(Void... values) {
			 
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			oLeggiWeb LeggiWeb=new oLeggiWeb();
			
			// The -1 marker chooses the user-level update call. Any other value chooses the
			// control-level call, which also takes the control id and the row's
			// IDSchedaControlloNotificheUtenti.
			if (AggIDSchedaControlloNotificheUtenti==-1){
				mydata=LeggiWeb.RecapitoUtenteAggiorna(AggOperazione,AggIDUtenteRecapito);
				// Returning false with mydata empty makes onPostExecute call ImpostaCampi, which
				// then shows the connection error dialog.
				if (mydata.equals("")){
	        		return false;
	        	}
        		try {	        			
				   // A reply counts as a failure when it has an Errore under the matching key,
				   // which is the same key ImpostaCampi checks before showing the toast. A reply
				   // missing that key makes get throw, which also returns false.
				   JSONObject mainObject = new JSONObject(mydata);	 
				   JSONObject RecapitoUtenteAggiorna = (JSONObject)mainObject.get("RecapitoUtenteAggiorna");
				   if (!RecapitoUtenteAggiorna.isNull("Errore")){
					   return false;
				   }
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}else{
				mydata=LeggiWeb.RecapitoControlloAggiorna(AggOperazione,AggIDSchedaControllo,AggIDUtenteRecapito,AggIDSchedaControlloNotificheUtenti);
				if (mydata.equals("")){
	        		return false;
	        	}
        		try {	        			
				   JSONObject mainObject = new JSONObject(mydata);	 
				   JSONObject ControlloRecapitiUtenteAggiorna = (JSONObject)mainObject.get("ControlloRecapitiUtenteAggiorna");
				   if (!ControlloRecapitiUtenteAggiorna.isNull("Errore")){
					   return false;
				   }
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}	
			// The type list is refreshed only on success; the failure path reuses the previous
			// type-list text.
			mydataTipoNotifiche=LeggiElencoTipoNotifiche();
			return true;
	   }
	   		
	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	// Closes the progress dialog before either outcome updates the page.
	    	if (dialog.isShowing()){dialog.dismiss();}
	    	
	    	if (success){	    			    
			      // Success triggers a full reload, so the lists show the new state as the server
			      // reports it.
			      ImpostaPagina();
	    	}	else {
	    		// Failure reuses ImpostaCampi. An empty reply shows the retry dialog, and an
	    		// Errore reply shows its description as a toast and leaves the page unchanged.
	    		ImpostaCampi(mydata,mydataTipoNotifiche);
	    	} 
	    }   

	    @Override
	    protected void onCancelled() {
	    	// Closes the progress dialog if the task is cancelled, so it is not left on screen.
	    	if (dialog.isShowing()){dialog.dismiss();}
	    	mAuthTaskAsinModificaRecapito = null;
	    }
 }	

}
