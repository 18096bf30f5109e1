/*
 * Shows the controls of the selected box as a list built from a JSON reply and lets the user edit
 * each control's type, name and enabled state. onCreate resolves the selected box from the local
 * database, wires the toolbar and calls ImpostaDatiPagina. That method either asks for a user
 * code, renders JSON handed in through the intent, or starts TaskAsincrono; every path ends in
 * AggiornaLista, which parses the reply and passes it to VisualizzaElenco to fill the adapter.
 * Edits go through ModificaProcessoBoxIO and EseguiAggiornaProcesso, whose task sends the change
 * and renders the JSON it gets back the same way. Fields such as mydata, boxTipo, StatoPressione
 * and isModifica are shared between the tasks, the parser and the adapter, so parsing must finish
 * before rows are drawn.
 */
package com.vallelia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleListViewActivity extends Activity {
	/**
	 * The list whose adapter VisualizzaElenco replaces on every successful parse; its item
	 * listener is viewContactListener, so the keys each row map carries must match what that
	 * listener reads.
	 */
	private ListView mainListView;
	/**
	 * Shared by all three tasks: whichever call started a task last owns it, and onPostExecute
	 * only dismisses it if it is still showing, because the swipe path starts a task without
	 * opening a new dialog.
	 */
	private ProgressDialog dialogProgress;
	private SwipeRefreshLayout swipeView;
	/**
	 * Switches the list between view and edit mode: in edit mode rows show an edit icon, controls
	 * with Modif 0 or 11 are listed too, and tapping a row opens ModificaProcessoBoxIO instead of
	 * ViewProcessoBoxIO. It is read by VisualizzaElenco, impostaPulsanti and the adapter, so the
	 * list must be rebuilt after changing it.
	 */
	private boolean isModifica;
	/**
	 * Kept as a field because viewBoxListener, which runs when a box is tapped, must dismiss the
	 * dialog that SelezionaBox opened.
	 */
	private Dialog DialogSelezionaBox;
    private ImageButton btnNotifiche,btnAggiorna,btnSelezionaBox,btnImpostazioni,btnEdit,btnFineEdit;
    /**
     * Filled only for a blinds box (boxTipo "3", control 1) with one digit per blind and sent as
     * the extra parameter of the update; it is reset to "" each time the edit dialog opens, so
     * other controls send an empty value.
     */
    public String strParametro1;
	/**
	 * Today's and yesterday's year, month and day, recomputed at the start of every AggiornaLista
	 * with the month shifted from Calendar's 0..11 to 1..12 so it compares directly with the
	 * two-digit month in reply timestamps.
	 */
	private int dataOggiAnno,dataOggiMese,dataOggiGiorno,dataIeriAnno,dataIeriMese,dataIeriGiorno;
	public static String IDProcessoBoxIO = "IDProcessoBoxIO",tipoAggiornamentoStr="tipoAggiornamento";
	/**
	 * With 2 the list refreshes by swipe and impostaPulsanti hides the refresh button; with 1 the
	 * swipe gesture is disabled and the button stays. The value is also forwarded to
	 * ViewProcessoBoxIO under the key tipoAggiornamentoStr.
	 */
	public static int tipoAggiornamento = 2;
	public static final String DATABASE_NAME = "dsdatabase.db";
	/**
	 * boxSelezionato is the local database id of the box shown, -1 when none is chosen;
	 * numeroTermostati comes from the reply's Termo.N and limits which controls of a type 4 box
	 * are offered the thermostat type. They are static, so their values outlive this instance, for
	 * example across recreate().
	 */
	public static int boxSelezionato=-1,PrefNotificheNumeroGiorni,numeroTermostati=0;
	/**
	 * boxTipo comes from P.T in the reply and is reset to "1" before each parse; it decides which
	 * types the edit dialog offers and how rows are drawn. boxTemperatura is set to "1" when a
	 * reply carries Temp or Termo and is reset with boxTipo before each parse; it must be "1" before a control
	 * may be saved as type 4.
	 */
	public static String boxSelezionatoUrl="",PrefUtente,PrefPassword,boxSelezionatoDescrizione="",PrefFiltroProcessiBoxIO,boxSelezionatoVersioneNumero="",boxSelezionatoVersioneData="",PrefDesDispositivo,boxTipo="1",boxTemperatura="";
	/**
	 * Rows and labels of the credentials dialog, kept as fields because
	 * TaskAsinAggiornaCredenzialiUtente.onPostExecute fills them after the lookup ends.
	 */
	private TableRow tblCodice,tblResult;
	private TextView lbltxtCodice,lbltxtResult;
	private EditText txtEmail;
	@SuppressLint("NewApi")
	public static final String BuildSerial = Build.SERIAL;
	
	/**
	 * Each task's callbacks test their own handle with isCancelled before touching the UI, so
	 * these fields must point to the task that is running; every start method replaces the handle
	 * before calling execute.
	 */
	private TaskAsincrono mAuthTask = null;
	private TaskAsinAggiornaProcesso mAuthTaskAggiornaProcesso = null;
	private TaskAsinAggiornaCredenzialiUtente mAuthTaskAggiornaCredenzialiUtente = null;
	
	/**
	 * mydata holds the raw JSON of the last background call. mydataViewProcessoBoxIO holds JSON
	 * handed in by the launching intent and, when not empty, is rendered instead of fetching.
	 * AggiornaLista clears both at its end, so the next refresh always goes online.
	 */
	private String mydata = "",mydataViewProcessoBoxIO = "",mydataCredenzialiUtente="";
	/**
	 * The AggProc fields stage the arguments of an update for TaskAsinAggiornaProcesso, because
	 * its doInBackground takes no parameters; EseguiAggiornaProcesso writes them just before it
	 * starts the task.
	 */
	private int AggProcIDProcessoBoxIO;
	private String AggProcTipologia;
	private String AggProcDescrizione;
	private String AggProcAttivo;
	private String AggProcParametroSupp1;
	private String AggProcAccountUtente="";
	private String AggProcAccountUtenteDescrizioneErrore="";
	private String AggProcAccountUtenteCodiceUtente="";
	private String AggProcAccountUtenteAccountUtente="";
	/**
	 * Outcome of the account lookup: 0 before any lookup (the toolbar buttons reset it), 1 after
	 * the server returned a user code, -1 after it reported an error.
	 */
	private int AggProcAccountUtenteResult=0;
	/**
	 * Set to 1 by AggiornaLista when the reply's Ultimo.E is "1" or its DataOra is "0". While it
	 * is 1, the edit button and row taps only show a toast, and the last-update label shows "...".
	 */
	private int sincronizzazioneDataOra=0;
	/**
	 * Taken by AggiornaLista from the first control of type 7 (its Modif) or type 13 (its Stato).
	 * VisualizzaElenco reads them later for irrigation and power rows, so they must be set before
	 * the list is built.
	 */
	private String StatoPressione="";
	private String StatoConsumoElettrico="";
	/**
	 * User code read from the local database on each ImpostaDatiPagina; when it is null or empty
	 * nothing is fetched and the credentials dialog opens instead.
	 */
	private String codiceUtente="";
	
	
	    @Override
	    @SuppressLint("NewApi")
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    
	        setContentView(R.layout.main);
	        
	        mainListView = (ListView) findViewById(R.id.mainListView);
	        mainListView.setOnItemClickListener(viewContactListener);
	        mainListView.setSelector(R.drawable.listselector);
	        
	        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe);
	        swipeView.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_green_dark );
	        // With tipoAggiornamento 1 refreshing is left to btnAggiorna, so the pull gesture is
	        // turned off; the listener below is still attached but cannot fire.
	        if(tipoAggiornamento==1)
	        {
	        	swipeView.setEnabled(false);
	        }
	        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

		        @Override
		        public void onRefresh() {
		        	// The swipe path calls ImpostaDatiPaginaSwipeRefresh, which opens no progress
		        	// dialog because the swipe indicator already shows progress;
		        	// TaskAsincrono.onPostExecute clears the indicator when tipoAggiornamento is
		        	// 2.
		        	swipeView.setRefreshing(true);
	    	    	ImpostaDatiPaginaSwipeRefresh();
		        }
		    });
	        
	        DbAdapter db = new DbAdapter(this);
	        db.open();

	    	// When no box is stored as selected (id 0 or less), the first box in id order whose
	    	// url is not empty is chosen and its name and url are copied into the static fields.
	    	// If no box has a url, boxSelezionato keeps the value read and the name stays as it
	    	// was.
	    	boxSelezionato = db.LeggiBoxIDSelezionato();
	    	if(boxSelezionato<=0)
	    	{
	    		// Without a selected box, pick the first one that has an url
	    		Cursor CursorBox = db.ElencoBoxPerID();
	    		while (CursorBox.moveToNext())
	    		{
	    			if(!CursorBox.getString(CursorBox.getColumnIndex("url")).equals(""))
	    			{
	    				boxSelezionato = CursorBox.getInt(CursorBox.getColumnIndex("_id"));
	    				boxSelezionatoDescrizione = CursorBox.getString(CursorBox.getColumnIndex("nome"));
	    				boxSelezionatoUrl = CursorBox.getString(CursorBox.getColumnIndex("url"));
	    				break;
	    			}
	    		}
	    		CursorBox.close();
	    	}
	    	else
	    	{
	    		Cursor CursorBox = db.LeggiBox(boxSelezionato);
	    		if(CursorBox!=null)
	    		{
	    			// The cursor starts before its first row, so it is advanced once; the stored
	    			// id is expected to match an existing box, since the columns are read without
	    			// checking the move.
	    			CursorBox.moveToNext();
					boxSelezionatoDescrizione = CursorBox.getString(CursorBox.getColumnIndex("nome"));
					boxSelezionatoUrl = CursorBox.getString(CursorBox.getColumnIndex("url"));
					CursorBox.close();
	    		}
	    	}

	        db.close();
	        
	        isModifica = false;
	        mydata="";
	        mydataViewProcessoBoxIO = "";
	        // DataViewProcessoBoxIO carries JSON the caller already holds, so the first render
	        // needs no network call; OperazioneEdit opens the list in edit mode. Each extra is
	        // removed from the intent after use, so a later getIntent() on this intent no longer
	        // finds it.
	        Bundle extras = getIntent().getExtras();
	    	if(extras !=null)
	    	{
	    		if(extras.get("DataViewProcessoBoxIO")!=null)
	    		{
		    		mydataViewProcessoBoxIO = (String) extras.get("DataViewProcessoBoxIO");
		    		getIntent().removeExtra("DataViewProcessoBoxIO");
	    		}
	    		if(extras.get("OperazioneEdit")!=null)	
	    		{
	    			isModifica = (Boolean) extras.get("OperazioneEdit");
		    		getIntent().removeExtra("OperazioneEdit");
	    		}
	    		extras.clear();
	    	}
	        	    	
	        btnAggiorna = (ImageButton) findViewById(R.id.btnAggiorna);
	        btnAggiorna.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	            	// Clearing the cached JSON and the account lookup state forces
	            	// ImpostaDatiPagina to fetch fresh data rather than re-render what it already
	            	// has.
	            	mydata = "";
	            	mydataViewProcessoBoxIO = "";
	    	    	AggProcAccountUtenteDescrizioneErrore="";
	    			AggProcAccountUtenteCodiceUtente="";
	    			AggProcAccountUtenteAccountUtente="";
	    			AggProcAccountUtenteResult=0;
	            	ImpostaDatiPagina();
	            }
	        });

	        btnNotifiche = (ImageButton) findViewById(R.id.btnNotifiche);
	        btnSelezionaBox = (ImageButton) findViewById(R.id.btnSelezionaBox);
	        btnImpostazioni = (ImageButton) findViewById(R.id.btnImpostazioni);
	        btnEdit = (ImageButton) findViewById(R.id.btnEdit);
	        btnFineEdit = (ImageButton) findViewById(R.id.btnFineEdit);
	        
	        btnNotifiche.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	                Intent intent = new Intent(SimpleListViewActivity.this, ViewNotifiche.class);
	                startActivity(intent);
	            }
	        });

	        btnSelezionaBox.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	            	SelezionaBox();
	            }
	        });

	        btnImpostazioni.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	                Intent intent = new Intent(SimpleListViewActivity.this, ViewSettings2.class);
	                startActivity(intent);
	            }
	        });

	        btnEdit.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	            	mydata = "";
	            	mydataViewProcessoBoxIO = "";
	    	    	AggProcAccountUtenteDescrizioneErrore="";
	    			AggProcAccountUtenteCodiceUtente="";
	    			AggProcAccountUtenteAccountUtente="";
	    			AggProcAccountUtenteResult=0;
	    			// Edit mode is refused while the box clock is being synchronised; the lists
	    			// are still cleared, but no reload happens on this branch.
	    			if(sincronizzazioneDataOra==1)
	        		{
			        	Toast.makeText(getApplicationContext(), R.string.sinscronizzazionedataoraincorso,Toast.LENGTH_LONG).show();
	        		}
	    			else
		        	{
			        	isModifica = true;
		            	ImpostaDatiPagina();	        		
		        	}
	            }
	        });

	        btnFineEdit.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	            	mydata = "";
	            	mydataViewProcessoBoxIO = "";
	    	    	AggProcAccountUtenteDescrizioneErrore="";
	    			AggProcAccountUtenteCodiceUtente="";
	    			AggProcAccountUtenteAccountUtente="";
	    			AggProcAccountUtenteResult=0;
	    	    	// Leaving edit mode rebuilds the list so that controls with Modif 0 or 11
	    	    	// disappear again and rows get their status images back.
	    	    	isModifica = false;
	            	ImpostaDatiPagina();
	            }
	        });
	        
          // The toast names the box being contacted; boxSelezionatoDescrizione is empty only when
          // no box was resolved above.
          if(boxSelezionatoDescrizione.equals(""))
          {
               	Toast.makeText(this, "Calling onCreate",
               		      Toast.LENGTH_SHORT).show();
          }
          else
          {
             	Toast.makeText(this, getString(R.string.collegamentocon)+" "+boxSelezionatoDescrizione,
               		      Toast.LENGTH_SHORT).show();	        	  
          }

	    	// First load; it runs after all buttons are bound because ImpostaDatiPagina and
	    	// impostaPulsanti change their visibility.
	    	ImpostaDatiPagina();
	        
	    }
    
	    /**
	     * Stages the edit for the background task and opens a modal, non-cancellable progress
	     * dialog. TaskAsinAggiornaProcesso sends the values and its onPostExecute dismisses the
	     * dialog and renders the JSON returned through AggiornaLista, so the list refreshes with
	     * the server's view of the change. Called only from the confirm button of
	     * ModificaProcessoBoxIO.
	     */
	    protected void EseguiAggiornaProcesso(int IDProcessoBoxIO, String Tipologia,String Descrizione,String strControlloAttivo,String strParametroSuppl1) {
	    	AggProcIDProcessoBoxIO = IDProcessoBoxIO;
	    	AggProcTipologia = Tipologia;
	    	AggProcDescrizione = Descrizione;
	    	AggProcAttivo = strControlloAttivo;
	    	AggProcParametroSupp1 = strParametroSuppl1;
	    	
			dialogProgress = ProgressDialog.show(this, "", getResources().getText(R.string.attendi), false, false);
	    	mAuthTaskAggiornaProcesso=null;
	    	mAuthTaskAggiornaProcesso = new TaskAsinAggiornaProcesso();
	    	mAuthTaskAggiornaProcesso.execute((Void) null);
		}

		@Override
	    protected void onRestart() {
	        super.onRestart();
	    }
		
	    /**
	     * Decides how the page gets its data, in this order: no stored user code opens the
	     * credentials dialog and loads nothing; boxSelezionato -1 leaves only the box and settings
	     * buttons and a toast; JSON passed by the intent is rendered at once; otherwise a progress
	     * dialog opens and TaskAsincrono fetches the list. Called at start-up, from the toolbar
	     * buttons, from the retry dialog buttons and after a user code is saved.
	     */
	    private void ImpostaDatiPagina()
	    {
	    	super.onResume();
	        
		    DbAdapter db = new DbAdapter(this);
	        db.open();
	    	codiceUtente = db.LeggiCodiceUtente();
		    db.close();
		    
		    if(codiceUtente==null || codiceUtente.equals(""))
			{
		    	InserisciCredenzialiUtente();
			}
		    else
		    {
	    	    if(boxSelezionato==-1)
	    	    {
	    	    	btnSelezionaBox.setVisibility(View.VISIBLE);
	    	    	btnImpostazioni.setVisibility(View.VISIBLE);
	    	    	btnNotifiche.setVisibility(View.GONE);
	    	    	Toast.makeText(getApplicationContext(), R.string.nessunboxselezionato,Toast.LENGTH_LONG).show();
	    	    }
	    	    else
	    	    {
	    	    	if(!mydataViewProcessoBoxIO.equals("")) 
	    	    	{
	    	    		AggiornaLista(mydataViewProcessoBoxIO);
	    	    	}
	    	    	else
	    	    	{
			    		// Fetch the data online
			             dialogProgress = ProgressDialog.show(this, "", getResources().getText(R.string.attendi), false, false);
			        	mAuthTask=null;
			         	mAuthTask = new TaskAsincrono();
			        	mAuthTask.execute((Void) null);				        	
	    	    	}
	    	    }
			}
	    }
	    
	    /**
	     * Same choice as ImpostaDatiPagina for the swipe gesture, but it skips the user code check
	     * and opens no progress dialog, because the swipe indicator is already shown and is
	     * stopped in TaskAsincrono.onPostExecute.
	     */
	    private void ImpostaDatiPaginaSwipeRefresh()
	    {
	    	super.onResume();
	    	
	    	if(boxSelezionato==-1)
    	    {
    	    	btnSelezionaBox.setVisibility(View.VISIBLE);
    	    	btnImpostazioni.setVisibility(View.VISIBLE);
    	    	btnNotifiche.setVisibility(View.GONE);
    	    	Toast.makeText(getApplicationContext(), R.string.nessunboxselezionato,Toast.LENGTH_LONG).show();
    	    }
    	    else
    	    {
    	    	if(!mydataViewProcessoBoxIO.equals("")) 
    	    	{
    	    		AggiornaLista(mydataViewProcessoBoxIO);
    	    	}
    	    	else
    	    	{
    	    		mAuthTask=null;
    		        mAuthTask = new TaskAsincrono();
    		       	mAuthTask.execute((Void) null);
    	    	}
    	    }
	    }

		/**
		 * Parses one reply and updates the page: error dialogs, box version and type, last-update
		 * label, pressure and power state, temperature, thermostat count, then the list through
		 * VisualizzaElenco and the buttons through impostaPulsanti. Per-reply state is reset first
		 * so values from an earlier box or reply do not carry over. It always clears both JSON
		 * caches at the end unless it returns early from an error dialog.
		 */
		@SuppressLint("DefaultLocale") private void AggiornaLista(String data) {
	    	JSONArray ProcessoBoxIOArray = null;
	        String UltimoDataOra="",UltimoAggiornamentoResult="",UltimoAggMese="",UltimoAggAnno="",UltimoAggGiorno="",UltimoAggOra="",UltimoAggMinuti="",UltimoErrore="";
	    	Calendar c = Calendar.getInstance(); 
	    	dataOggiAnno = c.get(Calendar.YEAR); 
	    	dataOggiMese = c.get(Calendar.MONTH); dataOggiMese++; 
	    	dataOggiGiorno = c.get(Calendar.DAY_OF_MONTH); 
	    	// Stepping the same Calendar back one day handles month and year boundaries, so on the
	    	// first day of a month yesterday's month is the previous one.
	    	c.add(Calendar.DATE,-1);
	    	dataIeriAnno = c.get(Calendar.YEAR); 
	    	dataIeriMese = c.get(Calendar.MONTH); dataIeriMese++; 
	    	dataIeriGiorno = c.get(Calendar.DAY_OF_MONTH); 
	    	StatoPressione="";
	    	StatoConsumoElettrico="";
	    	boxSelezionatoVersioneNumero="";
	    	boxSelezionatoVersioneData="";
	    	boxTipo="1";
	    	boxTemperatura="";
	    	sincronizzazioneDataOra=0;
			try {
		    	// An empty reply is what LeggiDatiWeb returns when the call throws, so it is shown
		    	// as a connection failure. The dialog offers retry (ImpostaDatiPagina again),
		    	// settings, or picking another box, and the method returns without touching the
		    	// list or buttons.
		    	if(data.equals(""))
		    	{
		    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SimpleListViewActivity.this);
	    	    	alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
	    	    	alertDialogBuilder.setTitle(getResources().getText(R.string.seguenteerrore));
	    	    	alertDialogBuilder.setMessage(getResources().getText(R.string.connessioneinternetnonriuscita));
	    	    	alertDialogBuilder.setCancelable(false);
	    	    	alertDialogBuilder.setPositiveButton("Riprova",new DialogInterface.OnClickListener() {
	    	          public void onClick(DialogInterface dialog,int id) {
	    	          	ImpostaDatiPagina();
	    	          }
	    	        });
	    	    	alertDialogBuilder.setNeutralButton("Imposta",new DialogInterface.OnClickListener() {
	      	          public void onClick(DialogInterface dialog,int id) {
	      	              Intent intent = new Intent(SimpleListViewActivity.this, ViewSettings2.class);
	      	              startActivity(intent);
	      	          }
	      	        });
		    	    	alertDialogBuilder.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
		      	          public void onClick(DialogInterface dialog,int id) {
		      	        	SelezionaBox();
		      	          }
		      	        });
		    	        AlertDialog alertDialog = alertDialogBuilder.create();
		    	        // show alert
		    	        alertDialog.show();
		    	        return;

		        	}
		    		

					// The reply is an object with a Root holding optional parts: Errori, P
					// (version and box type), Ultimo (last update), CntElenco (the controls), Temp
					// and Termo. Each part is read only when present, and a malformed reply jumps
					// to the JSONException handler below.
					final JSONObject mainObject = new JSONObject (data);
					JSONObject ProcessiBoxIO = (JSONObject) mainObject.get("Root");
					if(!ProcessiBoxIO.isNull("Errori")) {
						JSONObject Errori = (JSONObject) ProcessiBoxIO.get("Errori");
						// A non-zero NumeroErrore means the server refused the request; its
						// Descrizione is shown with a retry button and parsing stops before the
						// list is rebuilt.
						if(Errori.getInt("NumeroErrore")!=0)
						{
							String DescrizioneErrore = Errori.getString("Descrizione");
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SimpleListViewActivity.this);
			    	        
			    	    	alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			    	    	alertDialogBuilder.setTitle(getResources().getText(R.string.seguenteerrore));
			    	    	alertDialogBuilder.setMessage(DescrizioneErrore);
			    	    	alertDialogBuilder.setCancelable(false);
			    	    	
			    	    	alertDialogBuilder.setPositiveButton("Riprova",new DialogInterface.OnClickListener() {
			    	          public void onClick(DialogInterface dialog,int id) {
			    	          	ImpostaDatiPagina();
			    	          }
			    	        });
			    	    	alertDialogBuilder.setNegativeButton("Esci",new DialogInterface.OnClickListener() {
			      	          public void onClick(DialogInterface dialog,int id) {
			      	        		finish();
			      	          }
			      	        });
			    	    	alertDialogBuilder.setNeutralButton("Annulla",null);
			    	    	
			    	        AlertDialog alertDialog = alertDialogBuilder.create();
			    	 
			    	        // show alert
			    	        alertDialog.show();
			    	        return;
						}
					}
					
					if(!ProcessiBoxIO.isNull("P")) {
						JSONObject datiProcesso = (JSONObject) ProcessiBoxIO.get("P");
						if(datiProcesso!=null)
						{
							if(!datiProcesso.isNull("RN")) boxSelezionatoVersioneNumero = datiProcesso.getString("RN");
							if(!datiProcesso.isNull("RD")) boxSelezionatoVersioneData = datiProcesso.getString("RD");
							// P.T sets boxTipo, which later selects the spinner entries in
							// ModificaProcessoBoxIO and which rows show a program temperature;
							// when P is missing boxTipo stays at the default "1" set above.
							if(!datiProcesso.isNull("T")) boxTipo = datiProcesso.getString("T");
						}
					}
					if(!ProcessiBoxIO.isNull("Ultimo"))
					{
						JSONObject UltimoAggiornamento = (JSONObject) ProcessiBoxIO.get("Ultimo");
						if(UltimoAggiornamento!=null)
						{
							UltimoAggiornamentoResult = UltimoAggiornamento.getString("DataOra");
							UltimoDataOra = UltimoAggiornamentoResult;
							
							// Format MMAAGGHHMM, the leading zero of the month may be missing
				        	if(UltimoAggiornamentoResult.length()>=9)
				        	{
				        		if (UltimoAggiornamentoResult.length() == 9)
				        			UltimoAggiornamentoResult="0"+UltimoAggiornamentoResult;

				        		// After padding the value is split as MM AA GG HH MM, with "20"
				        		// prefixed to the two-digit year. A value of 10 or more characters
				        		// whose first six digits give today's month, year and day and
				        		// whose last four are 0930 is shown as "09:30"; yesterday's gives
				        		// "Ieri 09:30"; any other day gives year/month/day followed by the
				        		// time. Shorter values are shown unchanged.
				        		UltimoAggMese = UltimoAggiornamentoResult.substring(0,2);
				        		UltimoAggAnno = "20"+UltimoAggiornamentoResult.substring(2,4);
				        		UltimoAggGiorno = UltimoAggiornamentoResult.substring(4,6);
				        		UltimoAggOra = UltimoAggiornamentoResult.substring(6,8);
				        		UltimoAggMinuti = UltimoAggiornamentoResult.substring(8,10);
				        		
				        		if(Integer.parseInt(UltimoAggAnno)==dataOggiAnno && Integer.parseInt(UltimoAggMese)==dataOggiMese && Integer.parseInt(UltimoAggGiorno)==dataOggiGiorno)
				        			UltimoAggiornamentoResult = UltimoAggOra+":"+UltimoAggMinuti;
				        		else if(Integer.parseInt(UltimoAggAnno)==dataIeriAnno && Integer.parseInt(UltimoAggMese)==dataIeriMese && Integer.parseInt(UltimoAggGiorno)==dataIeriGiorno)
				        			UltimoAggiornamentoResult = "Ieri "+UltimoAggOra+":"+UltimoAggMinuti;
				        		else
				        			UltimoAggiornamentoResult = UltimoAggAnno+"/"+UltimoAggMese+"/"+UltimoAggGiorno+" "+UltimoAggOra+":"+UltimoAggMinuti;
				        	}
							if(!UltimoAggiornamento.isNull("E")) UltimoErrore = (String) UltimoAggiornamento.get("E");
						}
						// The unpadded DataOra is tested here, so only a bare "0" counts as an
						// unset clock; either case turns on the sync flag that blocks edits and
						// row taps.
						if(UltimoErrore.equals("1") || UltimoDataOra.equals("0") )
						{
							sincronizzazioneDataOra=1;		
						}
						TextView t =  (TextView) findViewById(R.id.txtUltimoAggiornamento);
						if(sincronizzazioneDataOra==1)
			        	{
			        		t.setText("...");
			        		Toast.makeText(getApplicationContext(), R.string.sinscronizzazionedataoraincorso,Toast.LENGTH_LONG).show();
			        	}
			        	else
			        	{
			        		t.setText(UltimoAggiornamentoResult);
			        	}
					}
																			
					// First pass over the controls, made only to pick up values that
					// VisualizzaElenco needs while drawing other rows. It stops at the first
					// control whose type prefix is 7, 8 or 13, so at most one of StatoPressione or
					// StatoConsumoElettrico is set, and later controls of those types are not
					// consulted.
					if(!ProcessiBoxIO.isNull("CntElenco")) {
						
						JSONObject ProcessiBoxIOElenco = (JSONObject) ProcessiBoxIO.get("CntElenco");
						// The server may send Cnt as a single object instead of an array; a lone
						// object is wrapped in a one-element array so the loop handles both the
						// same way.
						if(ProcessiBoxIOElenco.get("Cnt") instanceof JSONObject){
							ProcessoBoxIOArray = new JSONArray();
							ProcessoBoxIOArray.put(ProcessiBoxIOElenco.get("Cnt")) ;
						}else if(ProcessiBoxIOElenco.get("Cnt") instanceof JSONArray){
							ProcessoBoxIOArray = ProcessiBoxIOElenco.getJSONArray("Cnt");
						}
						for (int i = 0; i < ProcessoBoxIOArray.length(); i++) {

						    JSONObject ProcessoBoxIO = (JSONObject) ProcessoBoxIOArray.get(i);
						    if(ProcessoBoxIO.getString("Desc").length()>0)
						    {
						    	String tipoControllo = "";
						    	// The type is the text of Desc before the first ';', for example
						    	// "3" for "3;Presa"; a Desc without ';' gives an empty type and
						    	// matches none of the cases.
						    	int b = ProcessoBoxIO.getString("Desc").indexOf(";");
							    if(b>-1)
							    {
				        			tipoControllo=ProcessoBoxIO.getString("Desc").substring(0, b);
							     }
							    if(tipoControllo.equals("7"))
							    {
							    	StatoPressione = ProcessoBoxIO.getString("Modif");
							    	break;
							    }
							    else if(tipoControllo.equals("8"))
							    {
							    	break;
							    }
							    else if(tipoControllo.equals("13"))
							    {
							    	StatoConsumoElettrico = ProcessoBoxIO.getString("Stato");
							    	break;
							    }
						    }
						}
					}

					String Temperatura1 ="";
					String DesTemperatura1 ="";

					if(!ProcessiBoxIO.isNull("Temp")) {
						final JSONObject Temperatura = (JSONObject) ProcessiBoxIO.get("Temp");
						if(Temperatura!=null)
						{
							 // T1 is in hundredths of a degree, so "2150" becomes 21.5 and is
							 // formatted as "21.50 °C", with the decimal separator of the default
							 // locale. A T1 that is not an integer turns into an empty string, and
							 // then no temperature row is added.
							 Temperatura1 = Temperatura.getString("T1");
							 boxTemperatura="1";
							 if(!Temperatura1.equals(""))
							 {
								try
								{
									Float Temperatura1Dec = Integer.parseInt(Temperatura1)/(float)100.0;
									Temperatura1 = String.format("%.2f",Temperatura1Dec);
									Temperatura1 += " \u00b0C";
								}
								catch (NumberFormatException nfe) {Temperatura1 ="";} 
							 }
							 // The label of the temperature row is the text of D1 after its first
							 // ';'; without a ';' the row has an empty label.
							 String D1 = Temperatura.getString("D1");
							int i = D1.indexOf(";");
						    if(i>-1)
						    {
						    	DesTemperatura1 = D1.substring(i + 1);
						    }
						}
					}
					
					if(!ProcessiBoxIO.isNull("Termo")) {
						final JSONObject Termostati = (JSONObject) ProcessiBoxIO.get("Termo");
						if(Termostati!=null)
						{
							 // The thermostat count bounds the control ids that are offered
							 // "Termostato" for boxes of type 4 in ModificaProcessoBoxIO.
							 numeroTermostati = Termostati.getInt("N");
							 boxTemperatura="1";
						}
					}
					
					btnNotifiche.setVisibility(View.VISIBLE);
					
					// Any exception while building rows, such as a number field that does not
					// parse, stops VisualizzaElenco before setAdapter; the reply is then shown as
					// for a malformed one, the previous list stays on screen and the buttons are
					// still updated below.
					try
	                {
					    VisualizzaElenco(ProcessiBoxIO,Temperatura1,DesTemperatura1);
	                }
	                catch( Exception e){
			    		Toast.makeText(getApplicationContext(), data,Toast.LENGTH_LONG).show();
	                }
									
				}catch (JSONException e) {
					e.printStackTrace();
		    		Toast.makeText(getApplicationContext(), data,Toast.LENGTH_LONG).show();	    	    	
				}
		    	
				// Buttons are set after parsing because their layout depends on isModifica, and
				// the caches are cleared so the next refresh fetches again.
				impostaPulsanti();

				mydata = "";
		    	mydataViewProcessoBoxIO = "";

		}

		/**
		 * View mode shows notifications, refresh, box choice and settings; edit mode keeps only
		 * refresh and the button that ends editing. The refresh button is hidden last whenever
		 * tipoAggiornamento is 2, overriding both branches, because swipe refresh replaces it.
		 */
		private void impostaPulsanti() {
	    	if(isModifica==false)
	    	{
	    		btnNotifiche.setVisibility(View.VISIBLE);
	    		btnAggiorna.setVisibility(View.VISIBLE);
	    		btnSelezionaBox.setVisibility(View.VISIBLE);
	    		btnImpostazioni.setVisibility(View.VISIBLE);
		    	btnEdit.setVisibility(View.GONE);
		    	btnFineEdit.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		btnNotifiche.setVisibility(View.GONE);
	    		btnAggiorna.setVisibility(View.VISIBLE);
	    		btnSelezionaBox.setVisibility(View.GONE);
	    		btnImpostazioni.setVisibility(View.GONE);
		    	btnEdit.setVisibility(View.GONE);
		    	btnFineEdit.setVisibility(View.VISIBLE);
	    	}
			
			if(tipoAggiornamento==2)
			{
	    		btnAggiorna.setVisibility(View.GONE);
			}
			
		}
		
		/**
		 * Builds one row map per visible control, plus a leading temperature row, and installs a
		 * fresh SpecialAdapterProcessiElenco. Each row carries a main icon (flag), a small state
		 * icon (imgImmagine), a name, a current value and the raw fields that the click listener
		 * and adapter read back. Nothing changes when there is neither a control list nor a
		 * temperature.
		 */
		private void VisualizzaElenco(JSONObject ProcessiBoxIO,String Temperatura1,String DesTemperatura1) throws JSONException {
			String Modif,Prog,PAtt,Sosp,UCam;
            
			// The hygrometer reading runs from 0 to 1024 and is drawn with eight images, so each
			// image covers a step of 1024 / 8 = 128.
			int passoIgrometro = 1024 / 8;
		    if(ProcessiBoxIO.isNull("CntElenco") && Temperatura1.equals(""))
		    {
		    }
		    else
		    {
		        
			    ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
			
		        HashMap<String, Object> map = new HashMap<String, Object>();

		        // The temperature row gets ID "0" and type "0": a tap in view mode ignores it
		        // because only ids above 0 open a detail page, while edit mode opens it in
		        // ModificaProcessoBoxIO as the special id 0.
		        if(!Temperatura1.equals(""))
		        {
		        	
			        map = new HashMap<String, Object>();
			        
			        int icon = getResources().getIdentifier("temperatura50", "drawable", getPackageName());
				    if(icon>0)
				    {
				        map.put("flag", icon);
				    }
				    else
				    {
				        map.put("flag", "");
				    }
				    map.put("imgImmagine", "");
				    

					map.put("IDProcessoBoxIO", "0");
					map.put("ProcessoBoxIO", DesTemperatura1);
					map.put("ValoreCorrente", Temperatura1);
					map.put("Stato", "");
					map.put("Tipo", "0");
					map.put("valoreCorrenteAlert","0");
					
					mylist.add(map);
		    	}
		    	int igrometroImmagine;
		    	if(!ProcessiBoxIO.isNull("CntElenco"))
		    	{
				JSONObject ProcessiBoxIOElenco = (JSONObject) ProcessiBoxIO.get("CntElenco");

				JSONArray ProcessoBoxIOArray = null;

				if(ProcessiBoxIOElenco.get("Cnt") instanceof JSONObject){
					ProcessoBoxIOArray = new JSONArray();
					ProcessoBoxIOArray.put(ProcessiBoxIOElenco.get("Cnt")) ;
				}else if(ProcessiBoxIOElenco.get("Cnt") instanceof JSONArray){
					ProcessoBoxIOArray = ProcessiBoxIOElenco.getJSONArray("Cnt");
				}
				
				// Fresh locals and a fresh map are made on each pass, so a value set for one
				// control, such as a program temperature, cannot leak into the next row.
				for (int i = 0; i < ProcessoBoxIOArray.length(); i++) {
					String Descrizione="";
					String Tipo="";
					String valoreCorrente = "";
					int programmaAttivo = -1;
					String programmaTemperatura = "";
					map = new HashMap<String, Object>();
				    JSONObject ProcessoBoxIO = (JSONObject) ProcessoBoxIOArray.get(i);

				    String IDProcessoBoxIO=ProcessoBoxIO.getString("ID");
				    String DesControlloBoxIO=ProcessoBoxIO.getString("Desc");
				    if(DesControlloBoxIO.equals(""))
				    {
				    }
				    else
				    {
					    // Desc holds the type and the name separated by the first ';': "3;Presa"
					    // gives type "3" and name "Presa". An empty Desc or one without ';' leaves
					    // both empty, and the name falls back to a numbered label below.
					    int a = DesControlloBoxIO.indexOf(";");
					    if(a>-1)
					    {
			        		Tipo=DesControlloBoxIO.substring(0, a);
				            Descrizione = DesControlloBoxIO.substring(a + 1);
				        }
				    }
				    
				    int icon;
				    
				    String Stato=ProcessoBoxIO.getString("Stato");
				    Modif=ProcessoBoxIO.getString("Modif");
				    Prog=ProcessoBoxIO.getString("Prog");
				    PAtt=ProcessoBoxIO.getString("PAtt");
				    Sosp=ProcessoBoxIO.getString("Sosp");
				    UCam="0";
				    if(!ProcessoBoxIO.isNull("UCam"))
				    	UCam = ProcessoBoxIO.getString("UCam");
				    String TTap = "";
				    if(ProcessoBoxIO.has("TTap"))
				    	TTap = ProcessoBoxIO.getString("TTap");
				    
				    String TemperaturaProcesso = "";
				    if(ProcessoBoxIO.has("Temp"))
				    	TemperaturaProcesso = ProcessoBoxIO.getString("Temp");
				    
				    String valoreCorrenteAlert = "0";
				    
				    // Controls of type 5, 9 and 12 never show a program, so their program list and
				    // active program are blanked before the icon and value logic reads them.
				    if(Tipo.equals("5"))
				    {
				    	Prog="";
				    	PAtt="";
				    }
				    else if(Tipo.equals("9"))
				    {
				    	Prog="";
				    	PAtt="";
				    }
				    else if(Tipo.equals("12"))
				    {
				    	Prog="";
				    	PAtt="";
				    }
				    // The fallback name numbers controls from 1 by their position in the reply,
				    // counting hidden controls too, so the third entry becomes "Controllo nr. 3".
				    if(Descrizione.equals("")) Descrizione="Controllo nr. "+String.valueOf(i+1);
				    
				    // Disabled controls (Modif 0 or 11) are listed only in edit mode
		        	if(Integer.parseInt(Modif)==0 || Integer.parseInt(Modif)==11)
		        		if(isModifica==false)
		        			continue;

		        	icon=0;
		        	
				    // Modif picks the small state icon beside the main one: 10 shows the clock
				    // only when a program list exists, 21, 22 and 33 show the padlock, 23, 24, 27
				    // to 32 and 34 show the manual icon, 25 shows the return-to-program icon, 26
				    // the suspend icon, 38 and 39 their own icons. Any other value leaves icon 0,
				    // stored as "" so no image is set.
				    if(Modif.equals("10"))
				    {
								if(Prog.equals(""))
								{
								}
								else
								{
			        			  icon=getResources().getIdentifier("orologio", "drawable", getPackageName());
								}
				    }
				    else if(Modif.equals("21") || Modif.equals("22"))
				    {
				        icon = getResources().getIdentifier("lucchetto", "drawable", getPackageName());
				    }
				    else if(Modif.equals("23") || Modif.equals("24"))
				    {
				        icon = getResources().getIdentifier("inmanuale", "drawable", getPackageName());
				    }
				    else if(Modif.equals("25"))
				    {
				        icon = getResources().getIdentifier("returnprogram", "drawable", getPackageName());
				    }
				    else if(Modif.equals("26"))
				    {
				        icon = getResources().getIdentifier("sospendi24", "drawable", getPackageName());
				    }
				    else if(Modif.equals("27") || Modif.equals("28"))
				    {
				        icon = getResources().getIdentifier("inmanuale", "drawable", getPackageName());
				    }
				    else if(Modif.equals("29") || Modif.equals("30") || Modif.equals("31") || Modif.equals("32"))
				    {
				        icon = getResources().getIdentifier("inmanuale", "drawable", getPackageName());
				    }
				    else if(Modif.equals("33"))
				    {
				        icon = getResources().getIdentifier("lucchetto", "drawable", getPackageName());
				    }
				    else if(Modif.equals("34"))
				    {
				        icon = getResources().getIdentifier("inmanuale", "drawable", getPackageName());
				    }
				    else if(Modif.equals("38"))
				    {
				        icon = getResources().getIdentifier("avvisami24", "drawable", getPackageName());
				    }
				    else if(Modif.equals("39"))
				    {
				        icon = getResources().getIdentifier("allarmeinserito42", "drawable", getPackageName());
				    }
				    
				    
				    if(icon>0)
				    {
				        map.put("imgImmagine", icon);
				    }
				    else
				    {
				        map.put("imgImmagine", "");
				    }
				    icon=0;
		        	// The main icon depends on the type and mostly on Stato "1" or not; type 6 has
		        	// a third image for Stato "2", and types 7 and 13 use a single image.
		        	// getIdentifier returns 0 for a missing drawable, which falls through to the
		        	// empty flag below.
		        	if(Tipo.equals("1"))
				    {
						if(Stato.equals("1"))
						{
				        	icon = getResources().getIdentifier("lampacceso50", "drawable", getPackageName());
						}
						else
				        {
					        icon = getResources().getIdentifier("lampspento50", "drawable", getPackageName());
				        }
				    }
				    else if(Tipo.equals("2"))
				    {
						if(Stato.equals("1"))
						{
				        	icon = getResources().getIdentifier("riscaldamentoacceso48", "drawable", getPackageName());
						}
						else
				        {
				        	icon = getResources().getIdentifier("riscaldamentospento48", "drawable", getPackageName());
				        }
				    }
				    else if(Tipo.equals("3"))
				    {
						if(Stato.equals("1"))
						{
				        	icon = getResources().getIdentifier("presaon50", "drawable", getPackageName());
						}
						else
				        {
					        icon = getResources().getIdentifier("presaoff50", "drawable", getPackageName());
				        }
				    }
				    else if(Tipo.equals("4"))
				    {
						if(Stato.equals("1"))
						{
				        	icon = getResources().getIdentifier("cronotermostato50off", "drawable", getPackageName());
						}
						else
				        {
					        icon = getResources().getIdentifier("cronotermostato50", "drawable", getPackageName());
				        }
				    }
				    else if(Tipo.equals("5"))
				    {
						if(Stato.equals("1"))
						{
				        	icon = getResources().getIdentifier("allarmeinserito42", "drawable", getPackageName());
						}
						else
				        {
				        	icon = getResources().getIdentifier("allarmenoninserito42", "drawable", getPackageName());
				        }
				    }
				    else if(Tipo.equals("6"))
				    {
						if(Stato.equals("1"))
						{
				        	icon = getResources().getIdentifier("gocceacqua42on", "drawable", getPackageName());
						}
				        else if(Stato.equals("2"))
				        {
				        	icon = getResources().getIdentifier("gocceacqua42sosp", "drawable", getPackageName());
				        }
						else
				        {
					        icon = getResources().getIdentifier("gocceacqua42off", "drawable", getPackageName());
				        }
				    }
				    else if(Tipo.equals("7"))
				    {
				        icon = getResources().getIdentifier("pressione50", "drawable", getPackageName());
				    }
				    else if(Tipo.equals("8"))
				    {
				    	if(!Stato.equals(""))
				    	{
			        		// For example a reading of 640 gives round(640 / 128) = 5 and the
			        		// image igrometro5; a reading of 0 is forced to image 1, 1024 gives 8,
			        		// and readings outside 0..1024 get no image.
			        		double valoreIgrometro = Double.parseDouble(Stato);
				    		if(valoreIgrometro>=0 && valoreIgrometro<=1024)
				    		{
			    				if(valoreIgrometro==0)
			    					igrometroImmagine = 1;
			    				else
			    					igrometroImmagine = (int) Math.round(valoreIgrometro/passoIgrometro);
			    				if(igrometroImmagine<=1)
							        icon = getResources().getIdentifier("igrometro1", "drawable", getPackageName());
			    				else if(igrometroImmagine==2)
							        icon = getResources().getIdentifier("igrometro2", "drawable", getPackageName());
			    				else if(igrometroImmagine==3)
							        icon = getResources().getIdentifier("igrometro3", "drawable", getPackageName());
			    				else if(igrometroImmagine==4)
							        icon = getResources().getIdentifier("igrometro4", "drawable", getPackageName());
			    				else if(igrometroImmagine==5)
							        icon = getResources().getIdentifier("igrometro5", "drawable", getPackageName());
			    				else if(igrometroImmagine==6)
							        icon = getResources().getIdentifier("igrometro6", "drawable", getPackageName());
			    				else if(igrometroImmagine==7)
							        icon = getResources().getIdentifier("igrometro7", "drawable", getPackageName());
			    				else if(igrometroImmagine>=8)
							        icon = getResources().getIdentifier("igrometro8", "drawable", getPackageName());
				    		}
				    	}
				    }
				    else if(Tipo.equals("9"))
				    {
						if(Stato.equals("1"))
						{
				        	icon = getResources().getIdentifier("greenlight42", "drawable", getPackageName());
						}
						else
				        {
					        icon = getResources().getIdentifier("redlight42", "drawable", getPackageName());
				        }
				    }
				    else if(Tipo.equals("10"))
				    {
				    	// A blinds control shows its active image only for Modif 10, 35, 36 or 37;
				    	// every other Modif shows the off image.
				    	if(Modif.equals("10") || Modif.equals("35") || Modif.equals("36") || Modif.equals("37"))
				        	icon = getResources().getIdentifier("tapparella50", "drawable", getPackageName());
				    	else
				        	icon = getResources().getIdentifier("tapparella50off", "drawable", getPackageName());
				    }
				    else if(Tipo.equals("12"))
				    {
				    	// For type 12 the active image needs Modif 10, 38, 39 or 25 and a non-zero
				    	// last change time UCam (which defaults to "0" when missing); otherwise
				    	// the off image is used.
				    	if(Modif.equals("10") || Modif.equals("38") || Modif.equals("39") || Modif.equals("25"))
				        	if(Integer.parseInt(UCam)==0)
					    		icon = getResources().getIdentifier("pir50off", "drawable", getPackageName());
				        	else
				        		icon = getResources().getIdentifier("pir50", "drawable", getPackageName());
				        else
				    		icon = getResources().getIdentifier("pir50off", "drawable", getPackageName());
				    }
				    else if(Tipo.equals("13"))
				    {
		        		icon = getResources().getIdentifier("monitoraggioelettrico", "drawable", getPackageName());
				    }
				    // PAtt stays -1 when empty, which keeps the program lookup below from running;
				    // a non-numeric PAtt throws and stops the whole list.
				    if(!PAtt.equals(""))
				    	programmaAttivo=Integer.parseInt(PAtt);				   
				    if(icon>0)
				    {
				        map.put("flag", icon);
				    }
				    else
				    {
				        map.put("flag", "");
				    }
				    
				    if(Tipo.equals("4"))
				    {
					    // The control's own temperature is in hundredths like T1, so "1950"
					    // becomes "19.50 °C"; a missing or non-numeric value leaves it empty.
					    try
					    {
				    		float TemperaturaProcessoFloat;
				    		TemperaturaProcessoFloat = Integer.parseInt(TemperaturaProcesso);
				    		TemperaturaProcessoFloat = TemperaturaProcessoFloat/100;
				    		TemperaturaProcesso = String.format("%.2f",TemperaturaProcessoFloat);
				    		TemperaturaProcesso = TemperaturaProcesso + " \u00b0C";
					    }
					    catch( Exception e)
					    {
					    	TemperaturaProcesso = "";
					    }
					    
					    // The active program's target temperature is looked up only when the
					    // control runs on its program (Modif 10) and both a program list and a
					    // valid active program number exist.
					    if(Modif.equals("10") && !Prog.equals("")  && programmaAttivo>=0)
					    {
					    	String elencoProgrammi,singoloProgrammaDati,singoloProgrammaTemperatura;
					    	int IDProgramma,intTemp;
					    	elencoProgrammi = Prog;
					    	programmaTemperatura = "";
					    	// Each program is 10 data chars followed by its temperature, terminated by ';'
							while(true)
					    	{
							    intTemp = elencoProgrammi.indexOf(";");
								if(intTemp==-1)
									break;
					    		// Each record starts with a one-digit program number counted from
					    		// 0, so it is compared with PAtt after adding 1. With two records
					    		// numbered 0 and 1 whose temperatures are 2150 and 1800 and PAtt
					    		// 2, the second record matches and the row shows 18.00 °C. The
					    		// loop ends when no ';' remains.
					    		singoloProgrammaDati = elencoProgrammi.substring(0,10);
					    		singoloProgrammaTemperatura = elencoProgrammi.substring(10,intTemp);
					    		IDProgramma = Integer.parseInt(singoloProgrammaDati.substring(0,1));
					    		IDProgramma = IDProgramma+1;
					    		if(IDProgramma==programmaAttivo)
					    		{
					    			programmaTemperatura = singoloProgrammaTemperatura;
					    			// Short temperatures are left-padded to four digits, so "5"
					    			// becomes "0005"; the value is then read as hundredths, giving
					    			// 0.05 °C.
					    			if(programmaTemperatura.equals(""))
					    				programmaTemperatura = "0000";
					    			else if(programmaTemperatura.length()==1)
					    				programmaTemperatura = "000"+programmaTemperatura;
					    			else if(programmaTemperatura.length()==2)
					    				programmaTemperatura = "00"+programmaTemperatura;
					    			else if(programmaTemperatura.length()==3)
					    				programmaTemperatura = "0"+programmaTemperatura;
					    			break;
					    		}
					    		elencoProgrammi = elencoProgrammi.substring(intTemp+1,elencoProgrammi.length());
					    	}
						    try
						    {
					    		float programmaTemperaturaFloat;
					    		// When no record matched, programmaTemperatura is still "",
					    		// parseInt throws and the catch leaves the value empty, so the row
					    		// shows no temperature.
					    		programmaTemperaturaFloat = Integer.parseInt(programmaTemperatura);
					    		programmaTemperaturaFloat = programmaTemperaturaFloat/100;
					    		programmaTemperatura = String.format("%.2f",programmaTemperaturaFloat);
					    		programmaTemperatura = programmaTemperatura + " \u00b0C";
						    }
						    catch( Exception e)
						    {
						    	programmaTemperatura = "";
						    }
							valoreCorrente = programmaTemperatura;
					    }
					    else if(Modif.equals("33") || Modif.equals("34"))
					    {
				    		float programmaTemperaturaFloat;
				    		// For Modif 33 and 34 the value comes from Sosp, also in hundredths,
				    		// so "1950" gives "19.50 °C". This parse has no try block, so a
				    		// non-numeric Sosp throws out of VisualizzaElenco and the whole list
				    		// is skipped.
				    		programmaTemperaturaFloat = Integer.parseInt(Sosp);
				    		programmaTemperaturaFloat = programmaTemperaturaFloat/100;
				    		programmaTemperatura = String.format("%.2f",programmaTemperaturaFloat);
				    		programmaTemperatura = programmaTemperatura + " \u00b0C";
							valoreCorrente = programmaTemperatura;
					    }
				    	
				    	// On boxes of type 4 the row always shows the measured temperature,
				    	// replacing any program or Sosp value computed above.
				    	if(boxTipo.equals("4")) valoreCorrente = TemperaturaProcesso;
				    }
				    else if(Tipo.equals("6"))
				    {
				    	// Irrigation rows need both IrP, the zone durations, and IrT, a
				    	// ';'-separated status with at least four fields; without them the row has
				    	// no value.
				    	if(!ProcessoBoxIO.isNull("IrP") && !ProcessoBoxIO.isNull("IrT"))
				    	{
				    	String IrP = ProcessoBoxIO.getString("IrP");
				    	String IrT = ProcessoBoxIO.getString("IrT");
				    	int b;
				    	if(!IrP.equals("") && !IrT.equals(""))
				    	{
		        		b = IrT.indexOf(";");
				    	if(b>-1)
				    	{
				    		String [] IrTArray = IrT.split(";");
				    		
				    		if(IrTArray.length>=4)
				    		{
				    			String strPressione;
				    			float pressioneAvviso;
				    			int tempoIrrigazione,tempoTotaleZone,zonaAttiva,statoTemp,zona,tempoZonaMinuti;
				    			
				    			// StatoPressione is "10" only when the first type 7 control has
				    			// Modif 10. Then the pressure read from the fourth IrT field is
				    			// compared with the warning threshold stored for this box, and a
				    			// value at or below a non-zero threshold is shown in bar and
				    			// flagged so the adapter paints it red.
				    			if(StatoPressione.equals("10"))
				    			{
				    				strPressione = ViewProcessoBoxIO.pressioneCalcola(IrTArray[3]);
				    				DbAdapter db = new DbAdapter(this);
						            db.open();
						            pressioneAvviso = db.LeggiIrPressioneAvviso(boxSelezionato);
							        db.close();
				    				if(Float.parseFloat(strPressione.replace(",", "."))<=pressioneAvviso && pressioneAvviso!=0 )
				    				{
						    			valoreCorrente = strPressione+" bar";
		    	    		    		valoreCorrenteAlert = "1";
				    				}
				    			}
				    			// While watering (Stato "1"), the elapsed time from IrT[0] is
				    			// walked through the zones. IrP holds two-digit minutes from index
				    			// 2, and the last four characters are not read as zones. With
				    			// zones of 05 and 10 minutes the total is 900000 ms; an elapsed
				    			// 420000 ms passes zone 1 (300000) and falls inside zone 2, so the
				    			// row shows "zona 2". Elapsed time beyond the total is capped at
				    			// the total, so the last zone is reported.
				    			if(Stato.equals("1"))
				    			{
					    			tempoIrrigazione = Integer.parseInt(IrTArray[0]);
					    			if(tempoIrrigazione>0)
					    			{
						                //CALCOLO IL TEMPO TOTALE DELLE ZONE ATTIVE
						            	tempoTotaleZone=0;
						                for (b=2; b<=IrP.length()-6; b=b+2)
						                {
						                	tempoTotaleZone=tempoTotaleZone+Integer.parseInt(IrP.substring(b, b+2))*60*1000;
						                }
						            	
						            	if(tempoIrrigazione>tempoTotaleZone)
					                		tempoIrrigazione=tempoTotaleZone;
					                //DETERMINA LA ZONA CHE STA' IRRIGANDO
					            	zonaAttiva=0;
					                statoTemp=tempoIrrigazione;
					                for (b=2; b<=IrP.length()-6; b=b+2)
					                {
					                	zona = Integer.parseInt(IrP.substring(b, b+2));
					                	tempoZonaMinuti=zona*60*1000;
						                zonaAttiva++;
						                statoTemp=statoTemp-tempoZonaMinuti;
					                	if(statoTemp<=0)
					                		break;
								    }
					                valoreCorrente = "zona "+String.valueOf(zonaAttiva);
						    	}
				    		}
				    	}
				    }
				    	}
				    	}
				    }
				    else if(Tipo.equals("7"))
				    {
				    	// The raw pressure reading is converted by
				    	// ViewProcessoBoxIO.pressioneCalcola and shown with the unit bar.
				    	String strPressione = ViewProcessoBoxIO.pressioneCalcola(Stato);
				    	strPressione = strPressione+" bar";
				        valoreCorrente = strPressione;
				    }
				    else if(Tipo.equals("8"))
				    {
		    			// The hygrometer reading is turned into a percentage by integer division
		    			// by 10, so 640 gives 64 % and 1024 gives 102, capped at 100 %. Unlike the
		    			// icon code, Stato is parsed as an integer here, so a decimal reading
		    			// throws and the list is skipped.
		    			igrometroImmagine = Math.round(Integer.parseInt(Stato)/10);
		    			if(igrometroImmagine>100)
		    				igrometroImmagine = 100;
				    	valoreCorrente = Integer.toString(igrometroImmagine);
				    	valoreCorrente = valoreCorrente + " %";
				    }
				    else if(Tipo.equals("12"))
				    {
						// The date variables in ViewProcessoBoxIO are set first, since
						// dataFromMMAAGGHHMM is called right after; its text becomes the row
						// value, while the part below builds a day description for the second
						// line.
						ViewProcessoBoxIO.impostaVariabiliDataOra();

						valoreCorrente = ViewProcessoBoxIO.dataFromMMAAGGHHMM(UCam,true,false);
				    	
				    	String UltimoCambioMese="",UltimoCambioAnno="",UltimoCambioGiorno="",UltimoCambioOra="",UltimoCambioMinuti="",UltimoCambioDes="";
					    if(UCam.length()>=9)
					    {
					    	if (UCam.length() == 9)
					    		UCam="0"+UCam;
							
					    	UltimoCambioMese = UCam.substring(0,2);
					    	UltimoCambioAnno = "20"+UCam.substring(2,4);
					    	UltimoCambioGiorno = UCam.substring(4,6);
					    	UltimoCambioOra = UCam.substring(6,8);
					    	UltimoCambioMinuti = UCam.substring(8,10);
					    	UltimoCambioDes="";
							
					    	if(UltimoCambioOra.substring(0,1).equals("0"))
					    		UltimoCambioOra = UltimoCambioOra.substring(1,2);
					    	
					    	if(Integer.parseInt(UltimoCambioAnno)==dataOggiAnno && Integer.parseInt(UltimoCambioMese)==dataOggiMese && Integer.parseInt(UltimoCambioGiorno)==dataOggiGiorno)
					    	{
					        	UltimoCambioDes="";
					    	}
					    	else if(Integer.parseInt(UltimoCambioAnno)==dataIeriAnno && Integer.parseInt(UltimoCambioMese)==dataIeriMese && Integer.parseInt(UltimoCambioGiorno)==dataIeriGiorno)
					    	{
					        	UltimoCambioDes="Ieri";
					    	}
					    	else
					    	{
					    		// For a change older than yesterday the description is the weekday
					    		// name and day number from the default locale. The month name is
					    		// added only when it differs from the current month, and the year
					    		// only when it differs from the current year; a change earlier in
					    		// the same month gives just weekday and day.
					    		SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");    
					    		
					    		Date dtaDataUltimoCambio;
								try {
									dtaDataUltimoCambio = formatDate.parse(UltimoCambioGiorno+"/"+UltimoCambioMese+"/"+UltimoCambioAnno);
						        	Calendar c = Calendar.getInstance();
						        	c.setTime(dtaDataUltimoCambio);
						        	        	
						        	SimpleDateFormat	day_date = new SimpleDateFormat("EEEE");
	
						        	String day_name = day_date.format(c.getTime());
						        	SimpleDateFormat	month_date = new SimpleDateFormat("MMMM");
						        	String month_name = month_date.format(c.getTime());
					    		
						        	UltimoCambioDes = day_name;
						        	UltimoCambioDes = UltimoCambioDes + " " + String.valueOf(c.get(Calendar.DAY_OF_MONTH));
						        	if((c.get(Calendar.MONTH)+1)!=dataOggiMese)
						        	{
						        		UltimoCambioDes = UltimoCambioDes + " " + month_name;
						        	}
						        	if(c.get(Calendar.YEAR)!=dataOggiAnno)
						        		UltimoCambioDes = UltimoCambioDes + " " + String.valueOf(c.get(Calendar.YEAR));
								} catch (ParseException e) {
									e.printStackTrace();
								}
						    	
					    	}
					    	
					    	// The description rides in TemperaturaProgramma, so the adapter shows
					    	// it in the program temperature line for boxes of type 1; today's
					    	// changes give "" and hide that line.
					    	programmaTemperatura = UltimoCambioDes;
					    }
						
				    }
				    else if(Tipo.equals("13"))
				    {
						valoreCorrente = "";
				    		// The power reading gets a comma as decimal separator and the unit W,
				    		// so "123.4" is shown as "123,4 W"; an empty reading leaves the row
				    		// blank. The conversion is written back to the field, so each type 13
				    		// row sees the converted value.
				    		StatoConsumoElettrico = StatoConsumoElettrico.replace(".",",");
				    		if(!StatoConsumoElettrico.equals(""))
					    		valoreCorrente = StatoConsumoElettrico+" W";
					    	
				    }
		        	
				    // These keys are the row contract: the adapter reads Tipo, valoreCorrenteAlert
				    // and TemperaturaProgramma, and viewContactListener reads ProcessoBoxIO, Tipo,
				    // Stato, Modif, TTap and IDProcessoBoxIO. Renaming one needs the same change
				    // there.
				    map.put("IDProcessoBoxIO", IDProcessoBoxIO);
				    map.put("ProcessoBoxIO", Descrizione);
					map.put("ValoreCorrente", valoreCorrente);
					map.put("Stato", Stato);
					map.put("Tipo", Tipo);
					map.put("Modif", Modif);
					map.put("valoreCorrenteAlert",valoreCorrenteAlert);
					map.put("TTap",TTap);
					map.put("TemperaturaProgramma",programmaTemperatura);
					
					mylist.add(map);
				}
		    	}
				

				// The keys bind by position to the views of simplerow, so both arrays must keep
				// the same order and length; Integer icon values are set as drawable resources,
				// and an empty string sets no image.
				String[] from = { "IDProcessoBoxIO", "flag","imgImmagine", "ProcessoBoxIO", "ValoreCorrente","TemperaturaProgramma"};

		        SpecialAdapterProcessiElenco adapter = new SpecialAdapterProcessiElenco(getBaseContext(), mylist, R.layout.simplerow, from,
	        			new int[] { R.id.IDProcessoBoxIO,R.id.immagine,R.id.imgImmagine ,R.id.DesProcessoBoxIO, R.id.Valore,R.id.txtTemperaturaProgramma});
		        
				ListView myList = (ListView)findViewById(R.id.mainListView);
				myList.setAdapter(adapter);
		    }
		}

	        /**
	         * SimpleAdapter that, after the normal binding, adjusts each row from its map: alert
	         * colour, edit icon versus state icon, and the program temperature line. It reads the
	         * activity's isModifica and boxTipo at draw time, so rows drawn after those change
	         * already follow them.
	         */
	        public class SpecialAdapterProcessiElenco extends SimpleAdapter {
	    		public SpecialAdapterProcessiElenco(Context context, ArrayList<HashMap<String, Object>> mylist, int resource,String[] from, int[] to) 
	    		{
	    			super(context, mylist, resource, from, to);
	    		}
	    		@Override
	    		public View getView(int position, View convertView, ViewGroup parent)
	    		{
	    			View view = super.getView(position, convertView, parent);
	    	    	TextView Valore = (TextView) view.findViewById(R.id.Valore);
	    	    	ImageView imgEdit = (ImageView) view.findViewById(R.id.edit);
	    	    	ImageView imgImmagine = (ImageView) view.findViewById(R.id.imgImmagine);
	    	    	LinearLayout tblDatiTemperaturaProgramma = (LinearLayout) view.findViewById(R.id.tblDatiTemperaturaProgramma);

			        HashMap<String, Object> oHashMap = (HashMap<String,Object>) getItem(position);
					String valoreCorrenteAlert = (String) oHashMap.get("valoreCorrenteAlert");
					String TipoProcesso = (String) oHashMap.get("Tipo");
					String temperaturaProgramma = (String) oHashMap.get("TemperaturaProgramma");
                    
					// valoreCorrenteAlert is "1" only for irrigation rows whose pressure is at or
					// below the warning threshold.
					if(valoreCorrenteAlert.equals("1"))
					{
	    				Valore.setTextColor(getResources().getColor(R.color.rosso));
					}
					else
					{
	    				Valore.setTextColor(getResources().getColor(R.color.listatext));
					}

		        	// In edit mode the state icon is replaced by the edit icon, so a tap is read
		        	// as editing; the row's main icon stays.
		        	if(isModifica==false)
		        	{
		        		imgEdit.setVisibility(View.GONE);
		        		imgImmagine.setVisibility(View.VISIBLE);
			        }
			        else
			        {
			        	imgEdit.setVisibility(View.VISIBLE);
			        	imgImmagine.setVisibility(View.GONE);
			        }

		        	// The line is hidden first on every call because convertView may be a recycled
		        	// row that showed it before.
		        	tblDatiTemperaturaProgramma.setVisibility(View.GONE);
		        	
		        	// The extra line appears only for motion controls (type 12) on type 1 boxes,
		        	// where it carries the last change day, and for thermostats (type 4) on type 4
		        	// boxes, where it carries the program temperature; an empty value keeps it
		        	// hidden.
		        	if(boxTipo.equals("1"))
					{
		        		if(TipoProcesso.equals("12") && !temperaturaProgramma.equals(""))
		        		{
		        			tblDatiTemperaturaProgramma.setVisibility(View.VISIBLE);
		        		}
					}
		        	else if(boxTipo.equals("4"))
		        	{
		        		if(TipoProcesso.equals("4") && !temperaturaProgramma.equals(""))
		        		{
		        			tblDatiTemperaturaProgramma.setVisibility(View.VISIBLE);
		        		}
		        	}

		        	return view;
	    		}
	    	}

	        /**
	         * Adapter for the box picker, binding boxID, checkmark icon and name to IDBox,
	         * imgAttivo and txtNome; it adds nothing to SimpleAdapter's own binding.
	         */
	        public class SpecialAdapterBoxElenco2 extends SimpleAdapter {
	    		public SpecialAdapterBoxElenco2(Context context, ArrayList<HashMap<String, Object>> mylist, int resource,String[] from, int[] to) 
	    		{
	    			super(context, mylist, resource, from, to);
	    		}
	    		@Override
	    		public View getView(int position, View convertView, ViewGroup parent)
	    		{
	    			View view = super.getView(position, convertView, parent);
					return view;
	    		}
	        }

			/**
			 * Runs on the task's worker thread. Any exception from the network call is swallowed
			 * and returns "", which AggiornaLista treats as a failed connection and answers with
			 * the retry dialog.
			 */
			private static String LeggiDatiWeb() {
				oLeggiWeb web = new oLeggiWeb();

				String data = ""; 

	    		try{
	            data = web.LeggiElencoProcessiBoxIO(false);
	    		}
	    		catch( Exception e)
	    		{
	    		}

				return data;
			}
    	   
        /**
         * Fetches the control list off the main thread into mydata; onPostExecute then renders it
         * on the main thread. It is started by both ImpostaDatiPagina and the swipe path.
         */
        public class TaskAsincrono extends AsyncTask<Void, Void, Boolean> {
        	    	
        	@Override
        	protected void onPreExecute() 
        	{
        		
        	}

        	
            @Override
            protected Boolean doInBackground(Void... params) {
            	mydata = SimpleListViewActivity.LeggiDatiWeb();

                return true;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
            	// The swipe path opens no dialog of its own, so dialogProgress may be null or left
            	// over from an earlier task; it is dismissed only when present and showing.
            	if(dialogProgress!=null)
            	{
            		if(dialogProgress.isShowing())
            			dialogProgress.dismiss();
            	}
    			// Rendering is skipped if this task was cancelled, leaving mydata unread until the
    			// next load.
    			if(!mAuthTask.isCancelled())
				{
    				AggiornaLista(mydata);
				}
    			// The swipe indicator is stopped here rather than in the refresh listener, so it
    			// stays visible until the data is drawn.
    			if(tipoAggiornamento==2 && swipeView!=null)
    			{
	    			if(swipeView.isRefreshing()) 
	    				swipeView.setRefreshing(false);
    			}
	        }



            @Override
            protected void onCancelled() {
                mAuthTask.cancel(true);
                mAuthTask = null;
            }
        }

        /**
         * Sends the staged AggProc values, writing the server's reply into mydata, and then
         * renders that reply exactly like a normal fetch, so the list shows the server's view of
         * the change.
         */
        public class TaskAsinAggiornaProcesso extends AsyncTask<Void, Void, Boolean> {
	        	
	        	@Override
	        	protected void onPreExecute() 
	        	{

	        	}

	        	
	            @Override
	            protected Boolean doInBackground(Void... params) {
	            	oLeggiWeb LeggiWeb=new oLeggiWeb();
	        		mydata = LeggiWeb.AggiornaProcessoBoxIO(AggProcIDProcessoBoxIO,AggProcDescrizione,AggProcTipologia,AggProcAttivo,AggProcParametroSupp1);

	                return true;
	            }

	            @Override
	            protected void onPostExecute(final Boolean success) {
	            	// EseguiAggiornaProcesso always opens the dialog before starting this task, so
	            	// dialogProgress is set when this runs.
	            	if(dialogProgress.isShowing())
	            		dialogProgress.dismiss();

					if(!mAuthTaskAggiornaProcesso.isCancelled())
					{
	            		AggiornaLista(mydata);
	            	}
		        }

	            @Override
	            protected void onCancelled() {
	                mAuthTaskAggiornaProcesso.cancel(true);
	                mAuthTaskAggiornaProcesso = null;
	            }
	        }

		/**
		 * Row tap handler. Taps are ignored with a toast while the box clock syncs. In view mode a
		 * control with an id above 0 opens ViewProcessoBoxIO, except hygrometers (type 8), which
		 * have no detail page; in edit mode any row opens ModificaProcessoBoxIO with the fields
		 * stored in its map.
		 */
		OnItemClickListener viewContactListener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, 
		            long id) 
	        {
				
	        	if(sincronizzazioneDataOra==1)
        		{
		        	Toast.makeText(getApplicationContext(), R.string.sinscronizzazionedataoraincorso,Toast.LENGTH_LONG).show();
        		}
	        	else
	        	{
		        	HashMap<String, String> oHashMap = (HashMap<String, String>)parent.getItemAtPosition(position);
				    String strDescrizione = oHashMap.get("ProcessoBoxIO");
				    String strTipo = oHashMap.get("Tipo");
				    String strStato = oHashMap.get("Stato");
				    String strModif = oHashMap.get("Modif");
				    String strTTap = oHashMap.get("TTap");
				    // Row ids come from the reply as strings and must be integers; the temperature
				    // row uses "0", and negative ids are ignored.
				    int intIDProcessoBoxIO = Integer.parseInt(oHashMap.get("IDProcessoBoxIO"));
				    // Only control rows carry TTap, and the temperature row lacks it, so a missing
				    // value becomes "" before it is parsed in the edit dialog.
				    if(strTTap==null)
				    	strTTap="";

				    if(intIDProcessoBoxIO<0)
				    {
			        	return;
				    }

				    if(isModifica==false)
		        	{
						if(intIDProcessoBoxIO>0)
						{
							if(strTipo.equals("8"))
								return;

			        		Intent ViewProcessoBoxIO = new Intent(SimpleListViewActivity.this, ViewProcessoBoxIO.class);
			        		 
			        		ViewProcessoBoxIO.putExtra(IDProcessoBoxIO, intIDProcessoBoxIO);
			        		ViewProcessoBoxIO.putExtra(tipoAggiornamentoStr, tipoAggiornamento);
			        		startActivity(ViewProcessoBoxIO);		
						}
		        	}
		        	else
		        	{
		        		ModificaProcessoBoxIO(intIDProcessoBoxIO,strDescrizione,strTipo,strStato,strModif,strTTap);
		        	}

	        	}
		    }
		};
		
		
		/**
		 * Box picker tap: the chosen id is stored as the active box, the picker closes and the
		 * activity is recreated, so onCreate reads the new selection and loads its list from
		 * scratch.
		 */
		OnItemClickListener viewBoxListener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {
			    int boxID = (Integer) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("boxID");
                if (boxID>=0)
                {
            		DbAdapter db = new DbAdapter(SimpleListViewActivity.this);
        			db.open();
        			db.updateParametriIDBoxAttivo(boxID);
        	        db.close();
                	DialogSelezionaBox.dismiss();
        			recreate();
        	        
                }
		    }
		};


	    /**
	     * Builds and shows the edit dialog for one control. The type spinner offers entries that
	     * depend on boxTipo and on the control id, and its selection is mapped from the control's
	     * type code and back again on confirm. Boxes of type 2 (control 1) and type 3 (control 1)
	     * also show per-zone or per-blind names kept in the local database, which are saved on
	     * confirm. A valid confirm calls EseguiAggiornaProcesso and closes the dialog.
	     */
	    @SuppressLint("ResourceAsColor") private void ModificaProcessoBoxIO(int intIDProcessoBoxIO,String strDescrizione,
	    		String strTipo,String strStato,String strModif,String strTTap) {
	        Dialog dialog = new Dialog(SimpleListViewActivity.this);
	        dialog.setTitle(getResources().getText(R.string.impostacontrollo));
	        dialog.getWindow().setTitleColor(R.color.intestazionetext);
	        dialog.setContentView(R.layout.main_processoboxio);
	        TextView txtNome = (TextView) dialog.findViewById(R.id.txtNome);
	        TableRow tblTipologia = (TableRow) dialog.findViewById(R.id.tblTipologia);
	        TableRow tblStato = (TableRow) dialog.findViewById(R.id.tblStato);
	        Spinner spTipologia = (Spinner) dialog.findViewById(R.id.spTipologia);
	        Spinner spAttivo = (Spinner) dialog.findViewById(R.id.spAttivo);
	        
	        TableRow tblPressioneAvviso = (TableRow) dialog.findViewById(R.id.tblPressioneAvviso);
	        TextView txtPressioneAvviso = (TextView) dialog.findViewById(R.id.txtPressioneAvviso);
	        LinearLayout tblZoneIrrigazione = (LinearLayout) dialog.findViewById(R.id.tblZoneIrrigazione);
	        TextView txtZona01 = (TextView) dialog.findViewById(R.id.txtZona01);
	        TextView txtZona02 = (TextView) dialog.findViewById(R.id.txtZona02);
	        TextView txtZona03 = (TextView) dialog.findViewById(R.id.txtZona03);
	        TextView txtZona04 = (TextView) dialog.findViewById(R.id.txtZona04);
	        TextView txtZona05 = (TextView) dialog.findViewById(R.id.txtZona05);
	        TextView txtZona06 = (TextView) dialog.findViewById(R.id.txtZona06);
	        TextView txtZona07 = (TextView) dialog.findViewById(R.id.txtZona07);
	        TextView txtZona08 = (TextView) dialog.findViewById(R.id.txtZona08);
	        LinearLayout tblTapparelle = (LinearLayout) dialog.findViewById(R.id.tblTapparelle);
	        TextView txtTapparella01 = (TextView) dialog.findViewById(R.id.txtTapparella01);
	        TextView txtTapparella02 = (TextView) dialog.findViewById(R.id.txtTapparella02);
	        TextView txtTapparella03 = (TextView) dialog.findViewById(R.id.txtTapparella03);
	        TextView txtTapparella04 = (TextView) dialog.findViewById(R.id.txtTapparella04);
	        TextView txtTapparella05 = (TextView) dialog.findViewById(R.id.txtTapparella05);
	        TextView txtTapparella06 = (TextView) dialog.findViewById(R.id.txtTapparella06);
	        TextView txtTapparella07 = (TextView) dialog.findViewById(R.id.txtTapparella07);
	        TextView txtTapparella08 = (TextView) dialog.findViewById(R.id.txtTapparella08);
	        TextView txtTapparella09 = (TextView) dialog.findViewById(R.id.txtTapparella09);
	        TextView txtTapparella10 = (TextView) dialog.findViewById(R.id.txtTapparella10);
	        TextView txtTapparella11 = (TextView) dialog.findViewById(R.id.txtTapparella11);
	        TextView txtTapparella12 = (TextView) dialog.findViewById(R.id.txtTapparella12);
	        Spinner spTapparella01 = (Spinner) dialog.findViewById(R.id.spTapparella01);
	        Spinner spTapparella02 = (Spinner) dialog.findViewById(R.id.spTapparella02);
	        Spinner spTapparella03 = (Spinner) dialog.findViewById(R.id.spTapparella03);
	        Spinner spTapparella04 = (Spinner) dialog.findViewById(R.id.spTapparella04);
	        Spinner spTapparella05 = (Spinner) dialog.findViewById(R.id.spTapparella05);
	        Spinner spTapparella06 = (Spinner) dialog.findViewById(R.id.spTapparella06);
	        Spinner spTapparella07 = (Spinner) dialog.findViewById(R.id.spTapparella07);
	        Spinner spTapparella08 = (Spinner) dialog.findViewById(R.id.spTapparella08);
	        Spinner spTapparella09 = (Spinner) dialog.findViewById(R.id.spTapparella09);
	        Spinner spTapparella10 = (Spinner) dialog.findViewById(R.id.spTapparella10);
	        Spinner spTapparella11 = (Spinner) dialog.findViewById(R.id.spTapparella11);
	        Spinner spTapparella12 = (Spinner) dialog.findViewById(R.id.spTapparella12);
	        strParametro1 = "";

	        Button btnAnnulla = (Button) dialog.findViewById(R.id.btnAnnulla);
	        Button btnConferma = (Button) dialog.findViewById(R.id.btnConferma);
	        // Id 0 on a type 1 box with a temperature sensor is the temperature row itself: only
	        // its name can change, so the type and state rows are hidden and the type is forced to
	        // "0" on confirm.
	        if(boxTipo.equals("1") && boxTemperatura.equals("1") && intIDProcessoBoxIO==0)
	        {
				tblTipologia.setVisibility(View.GONE);
				tblStato.setVisibility(View.GONE);
	        }
	        // Extra sections start hidden and are shown only by the branches below that fill them;
	        // 8 and 0 are View.GONE and View.VISIBLE.
	        tblPressioneAvviso.setVisibility(View.GONE);
	        tblZoneIrrigazione.setVisibility(View.GONE);
	        tblTapparelle.setVisibility(View.GONE);
	        
	        txtNome.setText(strDescrizione);
	        List<String> list = new ArrayList<String>();
	        // Position 0 is an empty entry so the spinner can show "no type"; the confirm button
	        // rejects it for most boxes.
	        list.add("");
	        // For a type 1 box, positions 1 to 6 map to type codes 1, 2, 3, 4, 9 and 12, and
	        // "Allarme" at position 7 (code 5) is offered only for control 1.
	        if(boxTipo.equals("1"))
	        {
		        list.add("Illuminazione");
		        list.add("Riscaldamento");
		        list.add("Dispositivi elettrici");
		        list.add("Termostato");
		        list.add("Rete elettrica");
		        list.add("Rilevazione movimento");
	        	if(intIDProcessoBoxIO==1)
			    	list.add("Allarme");
	        }
	        else if(boxTipo.equals("2"))
	        {
	        	// On a type 2 box the control id fixes the kind: 1 is irrigation, 2 pressure, 4
	        	// hygrometer, and any other control is offered only lighting or electrical
	        	// devices. Control 1 also loads the pressure threshold and up to eight zone names,
	        	// leaving a field untouched when no name is stored.
	        	if(intIDProcessoBoxIO==1)
	        	{
			        list.add("Irrigazione");
		            DbAdapter db = new DbAdapter(this);
		            db.open();
		            String testoTabella;
					txtPressioneAvviso.setText(String.valueOf(db.LeggiIrPressioneAvviso(boxSelezionato)));
					testoTabella = db.LeggiTesto(boxSelezionato,"IrDesZona",1);
					if(testoTabella!=null)
						txtZona01.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"IrDesZona",2);
					if(testoTabella!=null)
						txtZona02.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"IrDesZona",3);
					if(testoTabella!=null)
						txtZona03.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"IrDesZona",4);
					if(testoTabella!=null)
						txtZona04.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"IrDesZona",5);
					if(testoTabella!=null)
						txtZona05.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"IrDesZona",6);
					if(testoTabella!=null)
						txtZona06.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"IrDesZona",7);
					if(testoTabella!=null)
						txtZona07.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"IrDesZona",8);
					if(testoTabella!=null)
						txtZona08.setText(testoTabella);
					db.close();
					tblPressioneAvviso.setVisibility(View.VISIBLE);
					tblZoneIrrigazione.setVisibility(View.VISIBLE);
	        	}
	        	else if(intIDProcessoBoxIO==2)
	        	{
	        		list.add("Pressione");
	        	}
	        	else if(intIDProcessoBoxIO==4)
	        	{
	        		list.add("Igrometro");
	        	}
	        	else
	        	{
	        		list.add("Illuminazione");
	        		list.add("Dispositivi elettrici");
	        	}
	        }
	        else if(boxTipo.equals("3"))
	        {
	        	// On a type 3 box control 1 is the blinds controller and loads up to twelve blind
	        	// names; control 2 is offered only "Rete elettrica".
	        	if(intIDProcessoBoxIO==1)
	        	{
			        list.add("Tapparelle");
		        	String testoTabella;
		            DbAdapter db = new DbAdapter(this);
		            db.open();
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",1);
					if(testoTabella!=null)
						txtTapparella01.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",2);
					if(testoTabella!=null)
						txtTapparella02.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",3);
					if(testoTabella!=null)
						txtTapparella03.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",4);
					if(testoTabella!=null)
						txtTapparella04.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",5);
					if(testoTabella!=null)
						txtTapparella05.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",6);
					if(testoTabella!=null)
						txtTapparella06.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",7);
					if(testoTabella!=null)
						txtTapparella07.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",8);
					if(testoTabella!=null)
						txtTapparella08.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",9);
					if(testoTabella!=null)
						txtTapparella09.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",10);
					if(testoTabella!=null)
						txtTapparella10.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",11);
					if(testoTabella!=null)
						txtTapparella11.setText(testoTabella);
					testoTabella = db.LeggiTesto(boxSelezionato,"TaDesTappa",12);
					if(testoTabella!=null)
						txtTapparella12.setText(testoTabella);
					db.close();
		            
					// Each blind spinner offers the same five entries, so a blind's setting is
					// stored as its position 0 to 4, one digit per blind.
					List<String> listTapparelle = new ArrayList<String>();
					listTapparelle.add("");
					listTapparelle.add("I");
					listTapparelle.add("I+T");
					listTapparelle.add("T");
					listTapparelle.add("T+T");

					// Creating adapter for spinner
					ArrayAdapter<String> dataAdapterTapparella = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listTapparelle);

					dataAdapterTapparella.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					spTapparella01.setAdapter(dataAdapterTapparella);
					spTapparella02.setAdapter(dataAdapterTapparella);
					spTapparella03.setAdapter(dataAdapterTapparella);
					spTapparella04.setAdapter(dataAdapterTapparella);

					spTapparella05.setAdapter(dataAdapterTapparella);
					spTapparella06.setAdapter(dataAdapterTapparella);
					spTapparella07.setAdapter(dataAdapterTapparella);
					spTapparella08.setAdapter(dataAdapterTapparella);

					spTapparella09.setAdapter(dataAdapterTapparella);
					spTapparella10.setAdapter(dataAdapterTapparella);
					spTapparella11.setAdapter(dataAdapterTapparella);
					spTapparella12.setAdapter(dataAdapterTapparella);
		            
					tblTapparelle.setVisibility(View.VISIBLE);
	        	}
	        	else if(intIDProcessoBoxIO==2)
	        	{
	        		list.add("Rete elettrica");
	        	}
	        }
	        else if(boxTipo.equals("4"))
	        {
		        list.add("Illuminazione");
		        list.add("Riscaldamento");
		        list.add("Dispositivi elettrici");
		        list.add("Rete elettrica");
	        	// On a type 4 box position 5 means "Allarme" for control 1 and "Termostato" for
	        	// controls 2 to numeroTermostati + 1; with numeroTermostati 2, controls 2 and 3
	        	// get it. No control is offered both.
	        	if(intIDProcessoBoxIO==1)
			    	list.add("Allarme");
	        	if(intIDProcessoBoxIO>1 && intIDProcessoBoxIO<=numeroTermostati+1)
	        		list.add("Termostato");
	        }
	        else if(boxTipo.equals("5"))
	        {
		        list.add("Consumo energetico");
	        }

	        // Creating adapter for spinner
	        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

	        // Drop down layout style - list view with radio button
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        // attaching data adapter to spinner
	        spTipologia.setAdapter(dataAdapter);
	        
	        // The stored type code is turned back into a spinner position, the inverse of the
	        // confirm mapping: on a type 1 box code 9 selects position 5, code 12 position 6 and
	        // code 5 position 7. Codes without a case keep position 0.
	        if(boxTipo.equals("1"))
	        {
		        	if(strTipo.equals("1"))
		        		spTipologia.setSelection(1);
		        	else if(strTipo.equals("2"))
		        		spTipologia.setSelection(2);
		        	else if(strTipo.equals("3"))
		        		spTipologia.setSelection(3);
		        	else if(strTipo.equals("4"))
		        		spTipologia.setSelection(4);
		        	else if(strTipo.equals("9"))
		        		spTipologia.setSelection(5);
		        	else if(strTipo.equals("5"))
		        		spTipologia.setSelection(7);
		        	else if(strTipo.equals("12"))
		        		spTipologia.setSelection(6);
	        }
	        else if(boxTipo.equals("2"))
	        {
		        	// On a type 2 box codes 6, 7 and 8 each select position 1, because those
		        	// controls are offered a single entry.
		        	if(strTipo.equals("1"))
		        		spTipologia.setSelection(1);
		        	else if(strTipo.equals("3"))
		        		spTipologia.setSelection(2);
		        	else if(strTipo.equals("6"))
		        		spTipologia.setSelection(1);
		        	else if(strTipo.equals("7"))
		        		spTipologia.setSelection(1);
		        	else if(strTipo.equals("8"))
		        		spTipologia.setSelection(1);
	        }
	        else if(boxTipo.equals("3"))
	        {
	        	int i,reIdspTapparella;
		        Spinner spTapparella; 
		        	if(strTipo.equals("10"))
		        		spTipologia.setSelection(1);
		        	
		        	// Each character of TTap is the selection of the matching blind spinner
		        	if(!strTTap.equals(""))
		        	{
			        	// Each digit of TTap is a spinner position for the blind with the same
			        	// number: "0123" sets blind 1 to "", blind 2 to "I", blind 3 to "I+T" and
			        	// blind 4 to "T". Ids are found by name with a two-digit suffix, and a
			        	// digit past the twelfth finds no id and is skipped by the check below.
			        	for(i=1;i<=strTTap.length();i++)
			        	{
			        		if(i<10)
			        			reIdspTapparella = getResources().getIdentifier("spTapparella0"+Integer.toString(i) , "id", getPackageName());
			        		else
			        			reIdspTapparella = getResources().getIdentifier("spTapparella"+Integer.toString(i) , "id", getPackageName());

				            if(reIdspTapparella>0)
				            {
					            spTapparella = (Spinner) dialog.findViewById(reIdspTapparella);
					            spTapparella.setSelection(Integer.parseInt(strTTap.substring(i-1,i)));
				            }
			        	}
		        	}
		        	
		        	
		        	if(strTipo.equals("9"))
		        		spTipologia.setSelection(1);
	        }
	        else if(boxTipo.equals("4"))
	        {
		        	if(strTipo.equals("1"))
		        		spTipologia.setSelection(1);
		        	else if(strTipo.equals("2"))
		        		spTipologia.setSelection(2);
		        	else if(strTipo.equals("3"))
		        		spTipologia.setSelection(3);
		        	else if(strTipo.equals("9"))
		        		spTipologia.setSelection(4);
		        	else if(strTipo.equals("5"))
		        		spTipologia.setSelection(5);
		        	else if(strTipo.equals("4"))
		        		spTipologia.setSelection(5);
	        }
	        else if(boxTipo.equals("5"))
	        {
	        	if(strTipo.equals("13"))
	        		spTipologia.setSelection(1);
	        }

	        
	        list = new ArrayList<String>();
	        list.add("Si");
	        // "Si" is position 0 and "No" position 1; a control whose Modif is 11 is shown as
	        // "No", which matches the list hiding Modif 11 controls outside edit mode.
	        list.add("No");
	        // Creating adapter for spinner
	        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
	        
			dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        spAttivo.setAdapter(dataAdapter1);

	        if(boxTipo.equals("1"))
	        {
		        // The temperature row (type "0") on a type 1 box keeps the spinner's default
		        // position, since its state row is hidden.
		        if(strTipo.equals("0"))
		        {
		        
		        }
		        else if(strTipo.equals(""))
	        		spAttivo.setSelection(0);
		        else
		        {
			        if(strModif.equals("11"))
		        		spAttivo.setSelection(1);
			        else
		        		spAttivo.setSelection(0);
		        }
	        }
	        else if(boxTipo.equals("2"))
	        {
		        if(strTipo.equals(""))
	        		spAttivo.setSelection(0);
		        else
		        {
			        if(strModif.equals("11"))
		        		spAttivo.setSelection(1);
			        else
		        		spAttivo.setSelection(0);
		        }
	        }
	        else if(boxTipo.equals("3"))
	        {
		        if(strTipo.equals(""))
	        		spAttivo.setSelection(0);
		        else
		        {
			        if(strModif.equals("11"))
		        		spAttivo.setSelection(1);
			        else
		        		spAttivo.setSelection(0);
		        }
	        }
	        else if(boxTipo.equals("4"))
	        {
		        if(strTipo.equals(""))
	        		spAttivo.setSelection(0);
		        else
		        {
			        if(strModif.equals("11"))
		        		spAttivo.setSelection(1);
			        else
		        		spAttivo.setSelection(0);
		        }
	        }
	        else if(boxTipo.equals("5"))
	        {
		        if(strTipo.equals(""))
	        		spAttivo.setSelection(0);
		        else
		        {
			        if(strModif.equals("11"))
		        		spAttivo.setSelection(1);
			        else
		        		spAttivo.setSelection(0);
		        }
	        }

		        dialog.setCancelable(false);
	        btnAnnulla.setOnClickListener(new OnClickListener() {
	          public void onClick(View v) {
		            dialog.dismiss();
	          }
	        });
	        
	        btnConferma.setOnClickListener(new OnClickListener() {
	          @SuppressLint("NewApi")
			public void onClick(View v) {

	          	String strDescrizione = txtNome.getText().toString();
	        	String strTipologia = spTipologia.getSelectedItem().toString();
	        	String strAttivo = spAttivo.getSelectedItem().toString();
	        	String strControlloAttivo;
	        	
	        	// Apostrophes are removed from the name and it is trimmed; a name that ends up
	        	// empty is refused.
	        	strDescrizione = strDescrizione.trim().replace("'", "");
		    	if (strDescrizione.equals("")) {
			        Toast.makeText(getApplicationContext(), R.string.inserireilnomeprocesso,Toast.LENGTH_LONG).show();
			    	return;
		    	}
		    	if(boxTipo.equals("1") || boxTipo.equals("4") || boxTipo.equals("5"))
		    	{
			    	// Type "0" is the temperature row, which has no type or state to check, so
			    	// only its name is validated.
			    	if (!strTipo.equals("0")){
					    	if (strTipologia.equals("")) {
						        Toast.makeText(getApplicationContext(), R.string.inserirelatipologia,Toast.LENGTH_LONG).show();
						    	return;
					    	}
					    	if (strAttivo.equals("")) {
						        Toast.makeText(getApplicationContext(), R.string.inserirelostato,Toast.LENGTH_LONG).show();
						    	return;
					    	}
					    	// Setting a control to "No" is accepted only for alarms (5), type 9
					    	// controls, or a control whose Modif is 22; other controls are refused
					    	// with a toast pointing to another way to switch them off. Type 2
					    	// boxes also accept pressure (7) and hygrometer (8) controls.
					    	if(strAttivo.toLowerCase().equals("no") && strTipo.equals("5")==false && strTipo.equals("9")==false && strModif.equals("22")==false) 
					    	{
						        Toast.makeText(getApplicationContext(), R.string.semprespentoperdisattivare,Toast.LENGTH_LONG).show();
						    	return;			    		
					    	}
			    	}
		    	}
		    	else if(boxTipo.equals("2"))
		    	{
			    	if (strTipologia.equals("")) {
				        Toast.makeText(getApplicationContext(), R.string.inserirelatipologia,Toast.LENGTH_LONG).show();
				    	return;
			    	}
			    	if (strAttivo.equals("")) {
				        Toast.makeText(getApplicationContext(), R.string.inserirelostato,Toast.LENGTH_LONG).show();
				    	return;
			    	}
			    	if(strAttivo.toLowerCase().equals("no") && strTipo.equals("7")==false && strTipo.equals("8")==false && strTipo.equals("9")==false && strModif.equals("22")==false) 
			    	{
				        Toast.makeText(getApplicationContext(), R.string.semprespentoperdisattivare,Toast.LENGTH_LONG).show();
				    	return;			    		
			    	}
		    	}
		    	else if(boxTipo.equals("3"))
		    	{
			    	if (strTipologia.equals("")) {
				        Toast.makeText(getApplicationContext(), R.string.inserirelatipologia,Toast.LENGTH_LONG).show();
				    	return;
			    	}
			    	if (strAttivo.equals("")) {
				        Toast.makeText(getApplicationContext(), R.string.inserirelostato,Toast.LENGTH_LONG).show();
				    	return;
			    	}
                    
			    	if(strAttivo.toLowerCase().equals("no") && strTipo.equals("9")==false && strModif.equals("22")==false) 
			    	{
				        Toast.makeText(getApplicationContext(), R.string.semprespentoperdisattivare,Toast.LENGTH_LONG).show();
				    	return;			    		
			    	}
		    	}

	        	if(boxTipo.equals("1"))
	            {
		        	// On type 1 boxes the spinner position is the type code for positions 1 to 4,
		        	// and positions 5, 6 and 7 become 9, 12 and 5; position 0 would send "0".
		        	strTipologia = String.valueOf(spTipologia.getSelectedItemPosition());
		        	if(spTipologia.getSelectedItemPosition()==5)
		        		strTipologia = "9";
		        	if(spTipologia.getSelectedItemPosition()==6)
		        		strTipologia = "12";
		        	if(spTipologia.getSelectedItemPosition()==7)
		        		strTipologia = "5";
	            }
	        	else if(boxTipo.equals("2"))
	            {
		        	DbAdapter db;
		        	if(intIDProcessoBoxIO==1)
			        {
		        		strTipologia = "6";
		        		
		        		db = new DbAdapter(SimpleListViewActivity.this);
				        db.open();
		        		
		        		float pressioneAvviso;
		        		
		        		// The threshold field is prefilled from LeggiIrPressioneAvviso and is
		        		// parsed with Float.parseFloat; a field that holds no number is refused.
		        		// The value is stored locally and later drives the red pressure
		        		// warning in the list.
		        		try {
		        			pressioneAvviso = Float.parseFloat(txtPressioneAvviso.getText().toString());
		        		} catch (NumberFormatException e) {
		        			db.close();
		        			Toast.makeText(getApplicationContext(), R.string.pressioneavviso,Toast.LENGTH_LONG).show();
		        			return;
		        		}
		    	    	db.updateBoxIrPressioneAvviso(boxSelezionato,pressioneAvviso);
		    			// A zone name that is blank after trimming deletes its stored text rather
		    			// than saving spaces; a non-blank name is saved untrimmed.
		    			if(!txtZona01.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "IrDesZona", 1, txtZona01.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "IrDesZona", 1);
		    			}
		    			if(!txtZona02.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "IrDesZona", 2, txtZona02.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "IrDesZona", 2);
		    			}
		    			if(!txtZona03.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "IrDesZona", 3, txtZona03.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "IrDesZona", 3);
		    			}
		    			if(!txtZona04.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "IrDesZona", 4, txtZona04.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "IrDesZona", 4);
		    			}
		    			if(!txtZona05.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "IrDesZona", 5, txtZona05.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "IrDesZona", 5);
		    			}
		    			if(!txtZona06.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "IrDesZona", 6, txtZona06.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "IrDesZona", 6);
		    			}
		    			if(!txtZona07.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "IrDesZona", 7, txtZona07.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "IrDesZona", 7);
		    			}
		    			if(!txtZona08.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "IrDesZona", 8, txtZona08.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "IrDesZona", 8);
		    			}

		    	        db.close();
			        }
		        	else if(intIDProcessoBoxIO==2)
		        	{
		        		strTipologia = "7";
		        	}
		        	else if(intIDProcessoBoxIO==4)
		        	{
		        		strTipologia = "8";
		        	}
		        	else if(spTipologia.getSelectedItemPosition()==1)
		        		strTipologia = "1";
		        	else if(spTipologia.getSelectedItemPosition()==2)
		        		strTipologia = "3";
	            }
	        	else if(boxTipo.equals("3"))
	            {
		        	// Control 1 of a type 3 box is saved as type 10 (control 2 as 9), and the twelve blind
		        	// positions are concatenated in blind order into strParametro1, for example
		        	// "012300000000"; this is the same format that TTap is parsed from when the
		        	// dialog opens.
		        	if(intIDProcessoBoxIO==1)
			        {
		            	strTipologia = "10";
		            	// One digit per blind: the selected spinner position
		            	strParametro1 = "";
		    	    	strParametro1 += Integer.toString(spTapparella01.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella02.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella03.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella04.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella05.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella06.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella07.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella08.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella09.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella10.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella11.getSelectedItemPosition());
		    	    	strParametro1 += Integer.toString(spTapparella12.getSelectedItemPosition());

		            	DbAdapter db = new DbAdapter(SimpleListViewActivity.this);
		        		db.open();

				    	if(!txtTapparella01.getText().toString().trim().equals(""))
						{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 1, txtTapparella01.getText().toString());
						}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 1);
		    			}
		    			if(!txtTapparella02.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 2, txtTapparella02.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 2);
		    			}
		    			if(!txtTapparella03.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 3, txtTapparella03.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 3);
		    			}
		    			if(!txtTapparella04.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 4, txtTapparella04.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 4);
		    			}
		    			if(!txtTapparella05.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 5, txtTapparella05.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 5);
		    			}
		    			if(!txtTapparella06.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 6, txtTapparella06.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 6);
		    			}
		    			if(!txtTapparella07.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 7, txtTapparella07.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 7);
		    			}
		    			if(!txtTapparella08.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 8, txtTapparella08.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 8);
		    			}
		    			if(!txtTapparella09.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 9, txtTapparella09.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 9);
		    			}
		    			if(!txtTapparella10.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 10, txtTapparella10.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 10);
		    			}
		    			if(!txtTapparella11.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 11, txtTapparella11.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 11);
		    			}
		    			if(!txtTapparella12.getText().toString().trim().equals(""))
		    			{
		    				db.AggiornaTesto(boxSelezionato, "TaDesTappa", 12, txtTapparella12.getText().toString());
		    			}
		    			else
		    			{
		    				db.deleteTesto(boxSelezionato, "TaDesTappa", 12);
		    			}
			        	
				        db.close();
			        	
			        }
		        	else if(intIDProcessoBoxIO==2)
		        		strTipologia = "9";
	            }
	        	else if(boxTipo.equals("4"))
	            {
		        	// On type 4 boxes positions 1 to 3 are codes 1 to 3, position 4 is code 9, and
		        	// position 5 is the alarm (5) for control 1 or a thermostat (4) for the
		        	// others.
		        	strTipologia = String.valueOf(spTipologia.getSelectedItemPosition());
		        	if(spTipologia.getSelectedItemPosition()==4)
			        {
		        		strTipologia = "9";
			        }
		        	else if(spTipologia.getSelectedItemPosition()==5)
		        	{
		        		if(intIDProcessoBoxIO==1)
		        			strTipologia = "5";
		        		else
		        			strTipologia = "4"; 
		        	}
		        	else if(spTipologia.getSelectedItemPosition()==6)
		        	{
        				strTipologia = "4";	
		        	}
	            }
	            else if(boxTipo.equals("5"))
	            {
		        	strTipologia = "13";
	            }
	            
	        	// A thermostat needs a temperature sensor; when the reply never set boxTemperatura
	        	// the dialog stays open with a toast and nothing is sent.
	        	if(strTipologia.equals("4") && !boxTemperatura.equals("1"))
		        {
			        Toast.makeText(getApplicationContext(), R.string.sensoretemperaturanonpresentenelbox,Toast.LENGTH_LONG).show();
		        }
		        else
		        {
		        	if(boxTipo.equals("1") && boxTemperatura.equals("1") && intIDProcessoBoxIO==0)
		        	{
			        	strTipologia = "0";
		        	}
		        	
			    	// The enabled state is sent as "1" for "Si" and "0" for "No".
			    	if(strAttivo.toLowerCase().equals("si")) 
			    	{
			    		strControlloAttivo = "1";
			    	}
			    	else
			    		strControlloAttivo = "0";

		        	EseguiAggiornaProcesso(intIDProcessoBoxIO, strTipologia, strDescrizione,strControlloAttivo,strParametro1);
		        	
		        	dialog.dismiss();
		        }
	          }
	        });
	        dialog.show();
	      }
	
	/**
	 * Opens a list of the active boxes with a checkmark on the selected one; tapping a row is
	 * handled by viewBoxListener, which stores the choice and recreates the activity, while
	 * Annulla just closes the dialog.
	 */
	private void SelezionaBox() {
		    DialogSelezionaBox = new Dialog(SimpleListViewActivity.this);
		    DialogSelezionaBox.setTitle(getResources().getText(R.string.selezionabox));
		    DialogSelezionaBox.setContentView(R.layout.main_selezionabox);
		    
		    Button btnAnnulla = (Button) DialogSelezionaBox.findViewById(R.id.btnAnnulla);
		    ListView main_selezionabox_boxs = (ListView) DialogSelezionaBox.findViewById(R.id.main_selezionabox_boxs);
		    main_selezionabox_boxs.setOnItemClickListener(viewBoxListener);
		    ListaBox(main_selezionabox_boxs);

	        DialogSelezionaBox.setCancelable(false);
	        
	        btnAnnulla.setOnClickListener(new OnClickListener() {
	          public void onClick(View v) {
	        	  DialogSelezionaBox.dismiss();
	          }
	        });
	        

		    DialogSelezionaBox.show();
	    }

	    
		/**
		 * Fills the picker from the boxes returned by ElencoBoxAttiviPerNome. Each row map keeps
		 * the box's id, state, name, urls and password, but only id, icon and name are bound to
		 * views; viewBoxListener reads boxID back from the map.
		 */
		private void ListaBox(ListView listView) {
		    ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		    
	        HashMap<String, Object> map = new HashMap<String, Object>();
	
	        DbAdapter db = new DbAdapter(this);
	        db.open();
			
	        int boxID,boxAttivoInt,resID=0;
	    	String boxDescrizione,boxURL,boxURLLocale,boxPassword;
	    	
	    	Cursor CursorBox = db.ElencoBoxAttiviPerNome();
    		while (CursorBox.moveToNext())
    		{

    			boxID = CursorBox.getInt(CursorBox.getColumnIndex("_id"));
    			boxAttivoInt = CursorBox.getInt(CursorBox.getColumnIndex("attivo"));
    			boxDescrizione = CursorBox.getString(CursorBox.getColumnIndex("nome"));
    			boxURL = CursorBox.getString(CursorBox.getColumnIndex("url"));
    			boxURLLocale = CursorBox.getString(CursorBox.getColumnIndex("urllocale"));
    			boxPassword = CursorBox.getString(CursorBox.getColumnIndex("password"));
	            
    			resID=0;
	            // Only the currently selected box gets the checkmark resource; the others store 0,
	            // which sets no image.
	            if(boxSelezionato==boxID)
	            {
	    			resID = getResources().getIdentifier("checkmark50", "drawable", getPackageName());
		        }
	            
	    	    map = new HashMap<String, Object>();
	    	    map.put("boxID", boxID);
    			map.put("boxAttivoInt", boxAttivoInt);
    			map.put("boxDescrizione", boxDescrizione);
				map.put("boxURL", boxURL);
				map.put("boxURLLocale", boxURLLocale);
				map.put("boxPassword", boxPassword);
	            map.put("imgImmagine", resID);

	    		mylist.add(map);
	        }
	        CursorBox.close();
	        db.close();

		    String[] from = { "boxID", "imgImmagine","boxDescrizione"};

            SpecialAdapterBoxElenco2 adapter1 = new SpecialAdapterBoxElenco2(getBaseContext(), mylist, R.layout.main_selezionabox_boxs, from,
        			new int[] { R.id.IDBox,R.id.imgAttivo ,R.id.txtNome});
            
            listView.setAdapter(adapter1);
		}
		/**
		 * Spinner-based picker of the active boxes with confirm and cancel buttons; confirming
		 * stores the chosen box and recreates the activity, just like the list picker.
		 */
		private void SelezionaBoxOri() {
		    Dialog dialog = new Dialog(SimpleListViewActivity.this);
		    dialog.setTitle(getResources().getText(R.string.selezionabox));
		    dialog.setContentView(R.layout.main_selezionabox);
		    
		    Spinner spBox = (Spinner) dialog.findViewById(R.id.spBox);

		    Button btnAnnulla = (Button) dialog.findViewById(R.id.btnAnnulla);
		    Button btnConferma = (Button) dialog.findViewById(R.id.btnConferma);

		    List<String> listBox = new ArrayList<String>();
		    List<String> listBoxNumero = new ArrayList<String>();
		    
	    	String boxDescrizione;
		    int boxID,posBoxSelezionato=-1;

		    DbAdapter db = new DbAdapter(this);
	        db.open();

	    	Cursor CursorBox = db.ElencoBoxAttiviPerNome();

    		while (CursorBox.moveToNext())
	    	{
	    	    boxID = CursorBox.getInt(CursorBox.getColumnIndex("_id"));
	        	boxDescrizione = CursorBox.getString(CursorBox.getColumnIndex("nome"));

	        	listBox.add(boxDescrizione);
	        	listBoxNumero.add(String.valueOf(boxID));
		    	   
			    if(boxSelezionato>=0)
			    {
			    	if(boxSelezionato==boxID)		    			    	
			    	{
			    		// The position is stored as the list size right after adding, so it is
			    		// one-based; it is reduced by 1 when the selection is set, and 0 means the
			    		// selected box was not found.
			    		posBoxSelezionato = listBox.size();
			    	}
			    }
	    	}
            
        db.close();

	    // Creating adapter for spinner
	    final ArrayAdapter<String> dataAdapterBox = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listBox);
	
	    dataAdapterBox.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	    spBox.setAdapter(dataAdapterBox);

	    if(posBoxSelezionato>0)
	    {
	    	spBox.setSelection(posBoxSelezionato-1);
	    }
        
	    
        dialog.setCancelable(false);
        
        btnAnnulla.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
	          dialog.dismiss();
          }
        });
        
        btnConferma.setOnClickListener(new OnClickListener() {
          @SuppressLint("NewApi")
		public void onClick(View v) {

          	String strBox = spBox.getSelectedItem().toString();

          	if(strBox.equals(""))
	    	{
	    	}
	    	else
	    	{
	    		int spBoxPosizione;
	    		String NumeroBoxSelezionato;
	    		
		    	// The box is found by looking its name up in the adapter, which returns the first
		    	// match, so when two boxes share a name the first one in the list is stored.
		    	spBoxPosizione = dataAdapterBox.getPosition(strBox);
		    	NumeroBoxSelezionato = listBoxNumero.get(spBoxPosizione);
	
        		DbAdapter db = new DbAdapter(SimpleListViewActivity.this);
    	        db.open();
				
    	        db.updateParametriIDBoxAttivo(Integer.parseInt(NumeroBoxSelezionato));
	
    	        db.close();
	    		dialog.dismiss();
	    		recreate();
	    	}
          }
        });

        dialog.show();
      }

	/**
	 * Asks for an e-mail and looks up the matching user code on the server. Each confirm press
	 * starts a new lookup through EseguiAggiornaCredenzialiUtente, whose result arrives
	 * asynchronously; the check after that call sees the result of an earlier lookup. So a first
	 * press shows the code returned, and a later press, once AggProcAccountUtenteResult is 1 and
	 * the code label is filled, stores the code and reloads the page.
	 */
	@SuppressLint("ResourceAsColor") private void InserisciCredenzialiUtente() {
        Dialog dialog = new Dialog(SimpleListViewActivity.this);
        dialog.setTitle(getResources().getText(R.string.impostaaccount));
        dialog.getWindow().setTitleColor(R.color.intestazionetext);
        dialog.setContentView(R.layout.main_credenziali);
        tblCodice = (TableRow) dialog.findViewById(R.id.tblCodice);
        tblResult = (TableRow) dialog.findViewById(R.id.tblResult);
        txtEmail = (EditText) dialog.findViewById(R.id.txtEmail);
        lbltxtCodice = (TextView) dialog.findViewById(R.id.lbltxtCodice);
        lbltxtResult = (TextView) dialog.findViewById(R.id.lbltxtResult);

        Button btnAnnulla = (Button) dialog.findViewById(R.id.btnAnnulla);
        Button btnConferma = (Button) dialog.findViewById(R.id.btnConferma);
        // There is no cancel button and the dialog is not cancellable, so the page cannot load
        // until a user code has been stored.
        btnAnnulla.setVisibility(View.GONE);
        tblCodice.setVisibility(View.GONE);
        tblResult.setVisibility(View.GONE);
        
        btnAnnulla.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		dialog.dismiss();
        	}
        });
        
        btnConferma.setOnClickListener(new OnClickListener() {
        	@SuppressLint({ "NewApi", "DefaultLocale" })
			public void onClick(View v) {

        		// Every space is removed from the e-mail, not only leading and trailing ones,
        		// before it is checked and sent.
        		String strEmail=txtEmail.getText().toString().replace(" ", "").trim();
    			
        		if(strEmail.equals(""))
    			{
        			Toast.makeText(getApplicationContext(), R.string.inserireemail,Toast.LENGTH_LONG).show();
    			}
    			else
    			{
    				EseguiAggiornaCredenzialiUtente(strEmail);
    				if(AggProcAccountUtenteResult==1)
    				{
    					
    					String strCodiceUtente=lbltxtCodice.getText().toString();
    					if(!strCodiceUtente.equals(""))
    					{
							DbAdapter db = new DbAdapter(SimpleListViewActivity.this);
							db.open();
							
							db.updateParametriCodiceUtente(strCodiceUtente);
							
							db.close();
							dialog.dismiss();
							Toast.makeText(SimpleListViewActivity.this, "Aggiornamento codice utente "+strCodiceUtente+" eseguito...",Toast.LENGTH_SHORT).show();
				    		if(dialogProgress!=null)
				    		{
					    		if(dialogProgress.isShowing())
					    			dialogProgress.dismiss();
				    		}
							
							// Clearing the intent-supplied JSON makes ImpostaDatiPagina fetch the
							// list online with the new user code.
							mydataViewProcessoBoxIO = "";
						    ImpostaDatiPagina();
    					}
    				}
    			}
        	}
        });

        dialog.setCancelable(false);
        dialog.show();
    }
	
    /**
     * Stages the e-mail for the lookup task, opens a modal progress dialog and starts
     * TaskAsinAggiornaCredenzialiUtente; it returns at once, before the lookup completes.
     */
    protected void EseguiAggiornaCredenzialiUtente(String strEmail) {
    	AggProcAccountUtente = strEmail;

    	dialogProgress = ProgressDialog.show(this, "", getResources().getText(R.string.attendi), false, false);
    	mAuthTaskAggiornaCredenzialiUtente=null;
    	mAuthTaskAggiornaCredenzialiUtente = new TaskAsinAggiornaCredenzialiUtente();
    	mAuthTaskAggiornaCredenzialiUtente.execute((Void) null);
	}

    /**
     * Looks up the account by e-mail off the main thread and parses the reply there. An Errore
     * object makes doInBackground return false and its Descrizione is shown under the form;
     * otherwise the returned code and account are shown and the e-mail field is locked.
     */
    public class TaskAsinAggiornaCredenzialiUtente extends AsyncTask<Void, Void, Boolean> {
	        	
	        	@Override
	        	protected void onPreExecute() 
	        	{

	        	}

	        	
	            @Override
	            protected Boolean doInBackground(Void... params) {
	            	oLeggiWeb LeggiWeb=new oLeggiWeb();
	            	// The result fields are cleared before the call, so a failed or malformed
	            	// reply cannot leave an earlier code in place.
	            	AggProcAccountUtenteDescrizioneErrore="";
	    			AggProcAccountUtenteCodiceUtente="";
	    			AggProcAccountUtenteAccountUtente="";
	    			 mydataCredenzialiUtente = LeggiWeb.LeggiDatiUtentePerAccount(AggProcAccountUtente);
		             
         		            try {
         		            	
         		            	JSONObject oObjectDatiUtente;
         		            	final JSONObject oObject = new JSONObject (mydataCredenzialiUtente);
         		            	oObjectDatiUtente = (JSONObject) oObject.get("DatiUtente");
         		            	// The reply is an object with DatiUtente, which holds either an
         		            	// Errore with a Descrizione or the CodiceUtente and AccountUtente
         		            	// fields.
         		            	if(!oObjectDatiUtente.isNull("Errore")) {
		         		    		JSONObject oObjectDatiUtenteErrore;
		         		    		oObjectDatiUtenteErrore = (JSONObject) oObjectDatiUtente.get("Errore");
		         	        		if(!oObjectDatiUtenteErrore.isNull("Descrizione"))
		         	        				AggProcAccountUtenteDescrizioneErrore = (String) oObjectDatiUtenteErrore.get("Descrizione");
		         	        		return false;
		         		    	}
		
		         		    	if(!oObjectDatiUtente.isNull("CodiceUtente")) {
		         		    		AggProcAccountUtenteCodiceUtente = (String) oObjectDatiUtente.get("CodiceUtente");
		         		    		AggProcAccountUtenteAccountUtente = (String) oObjectDatiUtente.get("AccountUtente");
		         		    	}
		         	         } catch (JSONException e) {
		         	            e.printStackTrace();
		         	         }
	            	
	                // A malformed reply only logs the exception and still returns true, so the
	                // form shows empty code and account values.
	                return true;
	            }

	            @Override
	            protected void onPostExecute(final Boolean success) {
	            	if(dialogProgress.isShowing())
	            		dialogProgress.dismiss();

	            	if(!success)
	            	{
	            		// The error result and its description stay visible until the next lookup;
	            		// the code row is not shown.
	            		AggProcAccountUtenteResult=-1;
            			tblResult.setVisibility(View.VISIBLE);
	            		lbltxtResult.setText(AggProcAccountUtenteDescrizioneErrore);
	            	}
	            	else	
            		{
	            		// On success the returned account replaces the typed e-mail, so what is
	            		// shown is the server's spelling, and the e-mail field is disabled so the
	            		// code shown stays matched to it.
	            		if(!mAuthTaskAggiornaCredenzialiUtente.isCancelled())
						{
	            			AggProcAccountUtenteResult=1;
	            			tblCodice.setVisibility(View.VISIBLE);
	            			tblResult.setVisibility(View.GONE);
		    				txtEmail.setText(AggProcAccountUtenteAccountUtente);
		    				txtEmail.setEnabled(false);
		    				lbltxtCodice.setText(AggProcAccountUtenteCodiceUtente);
						}
            		}
		        }

	            @Override
	            protected void onCancelled() {
	                mAuthTaskAggiornaCredenzialiUtente.cancel(true);
	                mAuthTaskAggiornaCredenzialiUtente = null;
	            }
	        }

	}
