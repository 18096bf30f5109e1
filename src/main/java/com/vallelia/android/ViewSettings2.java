/*
 * Runs a settings screen for choosing, adding, editing and deleting boxes (a name, an active flag
 * and a URL each), all stored through DbAdapter. ImpostaPagina reads the stored active box ID and
 * user code, then fills the spinner through CaricaComboBox and the list through ListaBox. Tapping
 * a list row or the insert button opens the ModificaBox dialog, and its actions go through
 * EseguiAggiornaBox, which writes to the database and then reloads the whole page.
 * EseguiSalvataggio maps the spinner's text back to a box ID through two parallel lists and stores
 * that ID as the active box.
 */
package com.vallelia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewSettings2 extends Activity {

	private EditText txtPassword;
	private TextView txtVersioneApp;
	private TableRow trCodiceUtente;
	private TextView txtCodiceUtente;
	private TextView txtVersioneBox;
	private TableRow trPassword;
	private Spinner spBox;
	private ImageButton btnRitorna;
	private ImageButton btnSalva;
	private Button btnBoxInserisci;
	private ListView viewsettings_boxs;
	private ImageButton btnEdit;
	/**
	 * Parallel lists kept index-aligned by CaricaComboBox: the name at position i belongs to the
	 * ID string at position i, and index 0 is a blank entry paired with "0" whenever at least one
	 * active box exists.
	 */
	private List<String> listBoxDescrizione = new ArrayList<String>();
	private List<String> listBoxNumero = new ArrayList<String>();
	/**
	 * Holds the stored active box ID, refreshed on every ImpostaPagina; ModificaBox compares
	 * against it to forbid deleting the active box.
	 */
	private int boxSelezionato = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewsettings2);

		// reference EditText from layout to program ===============================
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		trCodiceUtente = (TableRow) findViewById(R.id.trCodiceUtente);
		txtCodiceUtente = (TextView) findViewById(R.id.txtCodiceUtente);
		txtVersioneApp = (TextView) findViewById(R.id.txtVersioneApp);
		txtVersioneBox = (TextView) findViewById(R.id.txtVersioneBox);
		spBox = (Spinner) findViewById(R.id.spBox);
		// Wires the four buttons; trPassword is looked up afterwards, which is harmless because no
		// listener touches it.
		addButtonListener();
		trPassword = (TableRow) findViewById(R.id.trPassword);
		
		viewsettings_boxs = (ListView) findViewById(R.id.viewsettings_boxs); 
		viewsettings_boxs.setOnItemClickListener(viewBoxListener);
		
		// The password row is always hidden, although ImpostaPagina still fills txtPassword.
		trPassword.setVisibility(View.GONE);
		
	}
	
	public void addButtonListener() {
		btnRitorna = (ImageButton) findViewById(R.id.btnRitorna);
		btnSalva = (ImageButton) findViewById(R.id.btnAggiorna);
		btnBoxInserisci = (Button) findViewById(R.id.btnBoxInserisci);
		btnEdit = (ImageButton) findViewById(R.id.btnEdit);
		
		//Listener Ritorna
        btnRitorna.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Opens SimpleListViewActivity without the "OperazioneEdit" extra, unlike the edit
        		// button below.
        		Intent intent = new Intent(ViewSettings2.this, SimpleListViewActivity.class);
    			startActivity(intent);
	        }
        });

		btnSalva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EseguiSalvataggio();
			}
		});
		
		btnBoxInserisci.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ID 0 marks a new box, so the dialog disables delete and EseguiAggiornaBox
				// creates a row; the 1 preselects "Si" in the active spinner.
				ModificaBox(0,"",1,"","","");
			}
        });
		
		btnEdit.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				String strBox = "";
				if (spBox.getSelectedItem() != null) strBox = spBox.getSelectedItem().toString();
				// A blank or missing spinner selection means no box is chosen, so nothing is saved
				// and no navigation happens.
				if (strBox.equals("")) {
					Toast.makeText(getApplicationContext(), R.string.nessunboximpostato, Toast.LENGTH_LONG).show();
				} else {
					// Persists the chosen box before leaving, so SimpleListViewActivity opens with
					// that box as the active one.
					EseguiSalvataggio();
											
					Intent intent = new Intent(ViewSettings2.this, SimpleListViewActivity.class);
	    			intent.putExtra("OperazioneEdit",true);
	    			startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Delegates to ImpostaDati, which makes the required super.onResume call before refreshing the
	 * page.
	 */
	@Override
	protected void onResume() {
		ImpostaDati();
	}
	
	/**
	 * Makes the required super.onResume call and refreshes the page; a box change in
	 * EseguiAggiornaBox refreshes through ImpostaPagina alone.
	 */
	protected void ImpostaDati() {
		super.onResume();
		ImpostaPagina();
	}
	
	protected void ImpostaPagina() {

		DbAdapter db = new DbAdapter(this);
		db.open();
		// The DbAdapter reads are static calls made between open and close on this instance.
		boxSelezionato = DbAdapter.LeggiBoxIDSelezionato();
		String strCodiceUtente = DbAdapter.LeggiCodiceUtente();
		db.close();
		
		CaricaComboBox(boxSelezionato);
		ListaBox();
		
		//password
		txtPassword.setText(SimpleListViewActivity.PrefPassword);

		Resources res = getResources();
		// The user-code row is shown only when a non-empty code is stored.
		if ((strCodiceUtente == null) || (strCodiceUtente.equals(""))) {
			trCodiceUtente.setVisibility(View.GONE);
		} else {
			trCodiceUtente.setVisibility(View.VISIBLE);
			txtCodiceUtente.setText(strCodiceUtente);
		}
		txtVersioneApp.setText(res.getString(R.string.versionenumero)+" del "+res.getString(R.string.versionedata));
		
		//versione box	
		if (!SimpleListViewActivity.boxSelezionatoVersioneNumero.equals("") && !SimpleListViewActivity.boxSelezionatoVersioneData.equals("")) {
			
			// Runs only when both the version number and the date are non-empty; otherwise the
			// field keeps whatever text it already had.
			txtVersioneBox.setText(SimpleListViewActivity.boxSelezionatoVersioneNumero + " del " + SimpleListViewActivity.boxSelezionatoVersioneData);
		}
	}
	
	/**
	 * Saves the spinner's box as the active one, but only when at least one active box exists and
	 * the spinner is not on its blank entry.
	 */
	@SuppressLint({ "CommitPrefEdits",  "NewApi" })
	private void EseguiSalvataggio() {
		DbAdapter db = new DbAdapter(this);
		db.open();
		int numeroBoxAttivi = DbAdapter.NumeroBoxAttivi();
		db.close();
		if  (numeroBoxAttivi == 0) {
			Toast.makeText(getApplicationContext(), R.string.nessunboximpostato, Toast.LENGTH_LONG).show();	
		} else {
			String strBox = "";
			if (spBox.getSelectedItem() != null) strBox = spBox.getSelectedItem().toString();
			
			//RECUPERA IL NUMERO BOX DALLA LISTA SELEZIONATA
			String NumeroBoxSelezionato = "";
			int spBoxPosizione;
			if (strBox.equals("")) {
				NumeroBoxSelezionato = "0";
			} else {
				// Maps the chosen entry back to its ID through the parallel lists, by position,
				// so a repeated name still gives the box chosen.
				spBoxPosizione = spBox.getSelectedItemPosition();
				NumeroBoxSelezionato = listBoxNumero.get(spBoxPosizione);
			}
			// Reloads the spinner with the chosen ID so the selection survives the rebuild; a
			// blank choice passes 0, which matches no row.
			CaricaComboBox(Integer.parseInt(NumeroBoxSelezionato));
			
			if (spBox.getAdapter().getCount() == 0) {
				Toast.makeText(getApplicationContext(), R.string.nessunboxselezionato, Toast.LENGTH_LONG).show();
			} else {				
				if  (strBox.equals("")) {
					Toast.makeText(getApplicationContext(), R.string.nessunboxselezionato, Toast.LENGTH_LONG).show();	
				} else {	
					//aggiorna il numero box selezionato
					DbAdapter db1 = new DbAdapter(this);
					db1.open();
					// The chosen ID becomes the stored active box, and ImpostaPagina then reloads
					// the page from that stored value.
					DbAdapter.updateParametriIDBoxAttivo(Integer.parseInt(NumeroBoxSelezionato));
					db1.close();
					Toast.makeText(getApplicationContext(), R.string.operazioneeseguitacorrettamente, Toast.LENGTH_LONG).show();
					ImpostaPagina();
				}
			}
		}
	}
	
	/**
	 * One more than the spinner index of the box to select, or -1 when that box is not among the
	 * active boxes.
	 */
	private int posBoxSelezionato = -1;
	/**
	 * Rebuilds the spinner from the active boxes sorted by name, placing a blank entry first so
	 * that "no box" can be chosen.
	 */
	protected void CaricaComboBox(int numeroBoxSelezionato) {
		//BOX
		listBoxDescrizione.clear();
		listBoxNumero.clear();
		posBoxSelezionato = -1;
		DbAdapter db = new DbAdapter(this);
		db.open();

		Cursor CursorBox = DbAdapter.ElencoBoxAttiviPerNome();
		int numeroBoxAttivi = 0;
		while (CursorBox.moveToNext()) {
			int boxID = CursorBox.getInt(
					CursorBox.getColumnIndex("_id"));
			String boxDescrizione = CursorBox.getString(
					CursorBox.getColumnIndex("nome"));
							
			// The blank entry is added only once a first row exists, so with no active boxes both
			// lists stay empty and the adapter count is 0.
			if (numeroBoxAttivi == 0) {
				listBoxDescrizione.add("");
				listBoxNumero.add("0");
			}
			
			listBoxDescrizione.add(boxDescrizione);
			listBoxNumero.add(Integer.toString(boxID));
			
			// The size is taken after the add, which gives index plus one: with IDs 7 and 9 the
			// lists become ["",A,B] and ["0","7","9"], and choosing 9 sets this field to 3.
			if ((numeroBoxSelezionato >= 0) && (numeroBoxSelezionato == boxID)) posBoxSelezionato = listBoxDescrizione.size();
			
			numeroBoxAttivi ++;
		}
		CursorBox.close();
		db.close();

		ArrayAdapter<String>  dataAdapterBox = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listBoxDescrizione);
		dataAdapterBox.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spBox.setAdapter(dataAdapterBox);
		// Following that example, setSelection(2) selects B; when no row matched, the spinner
		// stays at position 0, the blank entry.
		if (posBoxSelezionato > 0) spBox.setSelection(posBoxSelezionato - 1);
	}
	
	/**
	 * Reads back the keys that ListaBox stored in each row map and opens the edit dialog with
	 * those values.
	 */
	AdapterView.OnItemClickListener viewBoxListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	HashMap<String, Object> oHashMap=(HashMap<String, Object>) parent.getItemAtPosition(position);
	    	int intBoxID = (Integer) oHashMap.get("boxID");
	    	String strBoxDescrizione = (String) oHashMap.get("boxDescrizione");
	    	int intBoxAttivo = (Integer) oHashMap.get("boxAttivoInt");
	    	String strBoxUrl = (String) oHashMap.get("boxURL");
	    	String strBoxUrlLocale = (String) oHashMap.get("boxURLLocale");
	    	String strBoxPassword = (String) oHashMap.get("boxPassword");
	    	// Every stored ID passes this test, since row IDs are never negative.
	    	if (intBoxID >= 0) ModificaBox(intBoxID,strBoxDescrizione, intBoxAttivo, strBoxUrl, strBoxUrlLocale, strBoxPassword);  
	    }
	};

	/**
	 * Lists every box, active or not, sorted by name, and keeps each row's full data in its map so
	 * the click listener can read it back.
	 */
	private void ListaBox() {
		ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map=new HashMap<String, Object>();

		DbAdapter db = new DbAdapter(this);
		db.open();
		Cursor CursorBox = DbAdapter.ElencoBoxPerNome();
		while (CursorBox.moveToNext()) {
			int boxID = CursorBox.getInt(
					CursorBox.getColumnIndex("_id"));
			int boxAttivoInt = CursorBox.getInt(
					CursorBox.getColumnIndex("attivo"));
			String boxDescrizione = CursorBox.getString(
					CursorBox.getColumnIndex("nome"));
			String boxURL = CursorBox.getString(CursorBox.getColumnIndex("url"));
			String boxURLLocale = CursorBox.getString(CursorBox.getColumnIndex("urllocale"));
			String boxPassword = CursorBox.getString(CursorBox.getColumnIndex("password"));
			int resID = 0;
			// Active boxes get the "boxattivo" drawable; inactive ones get resource 0, which
			// leaves the image view without a picture.
			if (boxAttivoInt != 0) resID = getResources().getIdentifier("boxattivo", "drawable", getPackageName());
			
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
		
		// Only the ID, the image and the name are bound to views; the URL, local URL and password
		// travel in the map for the click listener.
		String[] from={"boxID","imgImmagine","boxDescrizione"};
		SpecialAdapterBoxElenco adapter=new SpecialAdapterBoxElenco(this.getBaseContext(), mylist, 
				R.layout.viewsettings_boxs, from, new int[]{ R.id.IDBox,R.id.imgAttivo,R.id.txtNome }); 

		ListView listView = (ListView) findViewById(R.id.viewsettings_boxs);
		listView.setAdapter(adapter);
	}

	/**
	 * Shows a non-cancelable dialog for one box; each button dismisses it, and every change goes
	 * through EseguiAggiornaBox, which then refreshes the page.
	 */
	@SuppressLint("ResourceAsColor")
	private void ModificaBox(final int intBoxID, final String strBoxDescrizione, final int intBoxAttivo, final String strBoxUrl, final String strBoxUrlLocale, final String strBoxPassword) {
		//custom dialog
		final Dialog dialog = new Dialog(ViewSettings2.this);
		dialog .setTitle(getResources().getText(R.string.impostabox));

		dialog.getWindow().setTitleColor(getResources().getColor(R.color.intestazionetext));
		dialog.setContentView(R.layout.main_box);

		final TextView txtNome = (TextView)dialog.findViewById(R.id.txtNome);
		final TextView txtUrl = (TextView)dialog.findViewById(R.id.txtUrl);
		final Spinner spAttivo = (Spinner)dialog.findViewById(R.id.spAttivo);
		Button btnAnnulla = (Button) dialog.findViewById(R.id.btnAnnulla);
		Button btnElimina = (Button) dialog.findViewById(R.id.btnElimina);
		Button btnConferma = (Button) dialog.findViewById(R.id.btnConferma);

		txtNome.setText(strBoxDescrizione);
		txtUrl.setText(strBoxUrl);

		List<String> list = new ArrayList<String>();
		list.add("Si");
		list.add("No");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAttivo.setAdapter(dataAdapter);
		// Index 1 is "No" and index 0 is "Si", matching the order the items were added to the
		// list.
		if(intBoxAttivo == 0)
			spAttivo.setSelection(1);
		else
			spAttivo.setSelection(0);


		dialog.setCancelable(false);
		// Delete is allowed only for a stored box that is not the current active box, so neither a
		// new box nor the active one can be removed.
		if ((intBoxID > 0) && (boxSelezionato != intBoxID)) {
			btnElimina.setEnabled(true);
		} else {
			btnElimina.setEnabled(false);
		}
			
			
		//if button is clicked, close the custom dialog
		btnAnnulla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//ALERT CONFERMA CANCELLAZIONE BOX
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.domanda);
		builder.setTitle(R.string.impostabox);
		builder.setMessage(R.string.confermilacancellazione);
		builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// "c" deletes the box; the other arguments are ignored on that path.
				EseguiAggiornaBox(intBoxID,"c",0,"","","","");
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		btnElimina.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				AlertDialog alert = builder.create();
				alert.show();
				// The edit dialog closes as soon as the confirmation appears, so answering No
				// leaves no dialog open.
				dialog.dismiss();
			}
		});

		btnConferma.setOnClickListener(new View.OnClickListener() { 
			@SuppressLint({ "NewApi", "DefaultLocale" })
			@Override
			public void onClick(View v) {

				String strDescrizione = "";
				Integer intErrore = 0;
				String strAttivo = "";
				String strURL = "";
				Integer intBoxAttivo = 0;

				strDescrizione = txtNome.getText().toString();
				strURL = txtUrl.getText().toString();
				strAttivo = spAttivo.getSelectedItem().toString();
				// The name is trimmed and every apostrophe is removed before checks and storage,
				// so "Box 'A'" is saved as "Box A".
				strDescrizione = strDescrizione.trim().replace("'", "");
				
				// All spaces are removed from the URL, not only those at the ends.
				strURL = strURL.replace(" ", "").trim();
				
				if (strDescrizione.equals("")) { 
					intErrore = 1;
					if (intErrore==1) Toast.makeText(getApplicationContext(), R.string.inserireilnomebox, Toast.LENGTH_LONG).show();
				} else if (strURL.equals("")) { 
					intErrore = 1;
					if (intErrore==1) Toast.makeText(getApplicationContext(), R.string.inserireurlbox, Toast.LENGTH_LONG).show();
				} else if (!((strURL.contains(".")) && (strURL.contains(":")))) { 
					intErrore = 1;
					if (intErrore==1) Toast.makeText(getApplicationContext(), R.string.urlboxnonvalido, Toast.LENGTH_LONG).show();
				} else {
					if (strAttivo.toLowerCase().equals("si")) {intBoxAttivo = 1;} else { intBoxAttivo = 0; }
					// "mi" inserts when the ID is 0 and updates otherwise; the local URL and
					// password are passed on as stored, empty for a new box.
					EseguiAggiornaBox(intBoxID,"mi",intBoxAttivo,strDescrizione,strURL,strBoxUrlLocale,strBoxPassword);
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}
	
	/**
	 * Applies a delete ("c") or an insert/update ("mi"); any other code only reloads the page.
	 */
	protected void EseguiAggiornaBox(int BoxID, String Operazione, int boxAttivo, String BoxNome, String BoxURL, String BoxURLLocale, String BoxPassword) 
	{
		int boxID = 0;

		DbAdapter db = new DbAdapter(this);
		db.open();

		//Operazioni: "c" cancellazione box - "mi" modifica/inserisci box
		if (Operazione.equals("c")) {
			db.deleteBox(BoxID);
		} else if (Operazione.equals("mi")) {
			// After an insert, the active boxes are counted; when exactly one exists, its ID (the
			// last ID read by the loop) is stored as the active box.
			if (BoxID <= 0) {
				DbAdapter.createBox(BoxNome, boxAttivo, BoxURL, BoxURLLocale, BoxPassword, (float) 0.0);
				//se esiste un solo box da definire impostare come predefinito
				Cursor CursorBox = DbAdapter.ElencoBoxAttiviPerNome();
				int numeroBox = 0;
				while (CursorBox.moveToNext()) {
					boxID = CursorBox.getInt(
							CursorBox.getColumnIndex("_id"));
					numeroBox ++;
				}
				CursorBox.close();
				if ((numeroBox == 1) && (boxID > 0)) DbAdapter.updateParametriIDBoxAttivo(boxID);
			} else 
				db.updateBox(BoxID, BoxNome, boxAttivo, BoxURL, BoxURLLocale, BoxPassword);
		} 

		db.close();
		// Reloads the spinner, the list and the labels from the database so the screen shows the
		// change.
		ImpostaPagina();
	}
	
	/**
	 * Adds nothing to SimpleAdapter: getView returns the parent's view unchanged.
	 */
	public class SpecialAdapterBoxElenco extends SimpleAdapter
	{
		public SpecialAdapterBoxElenco(Context context,ArrayList<HashMap<String, Object>> mylist,int resource,String[] from,int[] to) {
			super(context, mylist, resource, from, to);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			return view;
		}
	}
}
