/*
 * Lets the user edit nine boxes and choose one of them as the selected box. Each box is an active
 * flag, a description and a URL, stored in its own SharedPreferences file Box01 to Box09, and the
 * chosen box number is kept as an int under BoxSelezionato in the Parametri file. On every resume,
 * ImpostaDati runs ImpostaPagina, which copies the stored values into the widgets and then has
 * CaricaComboBox rebuild the spinner from those widgets rather than from storage. The save button
 * runs EseguiSalvataggio, which checks the on-screen state, writes every box and the selection,
 * and reloads the page. The spinner's adapter, its two parallel lists and the two selection ints
 * are shared state that CaricaComboBox rewrites on each call.
 */
package com.vallelia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ViewSettings extends Activity {

    private EditText txtPassword;

    /**
     * Each numbered trio of checkbox, description view and URL view mirrors the Attivo,
     * Descrizione and URL keys of the preferences file with the same number. Throughout the class
     * a box counts as usable only when it is checked and both texts are non-empty.
     */
    private CheckBox chkBox01;
    private TextView txtDesBox01;
    private TextView txtURLBox01;

    private CheckBox chkBox02;
    private TextView txtDesBox02;
    private TextView txtURLBox02;

    private CheckBox chkBox03;
    private TextView txtDesBox03;
    private TextView txtURLBox03;

    private CheckBox chkBox04;
    private TextView txtDesBox04;
    private TextView txtURLBox04;

    private CheckBox chkBox05;
    private TextView txtDesBox05;
    private TextView txtURLBox05;

    private CheckBox chkBox06;
    private TextView txtDesBox06;
    private TextView txtURLBox06;

    private CheckBox chkBox07;
    private TextView txtDesBox07;
    private TextView txtURLBox07;

    private CheckBox chkBox08;
    private TextView txtDesBox08;
    private TextView txtURLBox08;

    private CheckBox chkBox09;
    private TextView txtDesBox09;
    private TextView txtURLBox09;

    /**
     * Filled by ImpostaPagina as "number del date" strings, one for the app and one for the
     * selected box.
     */
    private TextView txtVersioneApp;
    private TextView txtVersioneBox;

    private Spinner spBox;

    /**
     * Parallel lists backing the spinner: entry i of listBoxDescrizione is what is shown, and
     * entry i of listBoxNumero is that box's number as a string. When any box is usable, index 0
     * is a blank entry mapped to "0".
     */
    private List<String> listBoxDescrizione = new ArrayList<String>();
	private List<String> listBoxNumero = new ArrayList<String>();

    /**
     * boxSelezionato is the stored selected box number, -1 when Parametri has none.
     * posBoxSelezionato is that box's spinner position plus one after CaricaComboBox, or -1 when
     * the box is not listed.
     */
    private int boxSelezionato = -1;
    private int posBoxSelezionato = -1;

    private ImageButton btnRitorna;
    private ImageButton btnSalva;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or every lookup returns null
        // and the later setText or isChecked calls fail.
        setContentView(R.layout.viewsettings);


        txtPassword = (EditText) findViewById(R.id.txtPassword);

        chkBox01 = (CheckBox) findViewById(R.id.chkBox01);
        txtDesBox01 = (TextView) findViewById(R.id.txtDesBox01);
        txtURLBox01 = (TextView) findViewById(R.id.txtURLBox01);

        chkBox02 = (CheckBox) findViewById(R.id.chkBox02);
        txtDesBox02 = (TextView) findViewById(R.id.txtDesBox02);
        txtURLBox02 = (TextView) findViewById(R.id.txtURLBox02);

        chkBox03 = (CheckBox) findViewById(R.id.chkBox03);
        txtDesBox03 = (TextView) findViewById(R.id.txtDesBox03);
        txtURLBox03 = (TextView) findViewById(R.id.txtURLBox03);

        chkBox04 = (CheckBox) findViewById(R.id.chkBox04);
        txtDesBox04 = (TextView) findViewById(R.id.txtDesBox04);
        txtURLBox04 = (TextView) findViewById(R.id.txtURLBox04);

        chkBox05 = (CheckBox) findViewById(R.id.chkBox05);
        txtDesBox05 = (TextView) findViewById(R.id.txtDesBox05);
        txtURLBox05 = (TextView) findViewById(R.id.txtURLBox05);

        chkBox06 = (CheckBox) findViewById(R.id.chkBox06);
        txtDesBox06 = (TextView) findViewById(R.id.txtDesBox06);
        txtURLBox06 = (TextView) findViewById(R.id.txtURLBox06);

        chkBox07 = (CheckBox) findViewById(R.id.chkBox07);
        txtDesBox07 = (TextView) findViewById(R.id.txtDesBox07);
        txtURLBox07 = (TextView) findViewById(R.id.txtURLBox07);

        chkBox08 = (CheckBox) findViewById(R.id.chkBox08);
        txtDesBox08 = (TextView) findViewById(R.id.txtDesBox08);
        txtURLBox08 = (TextView) findViewById(R.id.txtURLBox08);

        chkBox09 = (CheckBox) findViewById(R.id.chkBox09);
        txtDesBox09 = (TextView) findViewById(R.id.txtDesBox09);
        txtURLBox09 = (TextView) findViewById(R.id.txtURLBox09);

        txtVersioneApp = (TextView) findViewById(R.id.txtVersioneApp);
        txtVersioneBox = (TextView) findViewById(R.id.txtVersioneBox);

        spBox = (Spinner) findViewById(R.id.spBox);

        // Called last, after the layout exists, because addButtonListener looks up both buttons
        // itself.
        addButtonListener();
    }

    /**
     * Binds the back button to opening SimpleListViewActivity and the save button to
     * EseguiSalvataggio. The save button's id is btnAggiorna even though its field is btnSalva.
     */
    public void addButtonListener(){
        btnRitorna = (ImageButton) findViewById(R.id.btnRitorna);
        btnSalva = (ImageButton) findViewById(R.id.btnAggiorna);

        btnRitorna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list screen with an explicit intent. This activity does not call
                // finish, so it stays on the back stack.
                Intent intent = new Intent(ViewSettings.this, SimpleListViewActivity.class);
                startActivity(intent);
            }
        });
        btnSalva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EseguiSalvataggio();
            }
        });
    }

    @Override
    protected void onResume(){
        // super.onResume() is not called here but inside ImpostaDati. The platform requires every
        // onResume override to reach it, so that call must stay in ImpostaDati or move here.
        ImpostaDati();
    }

    /**
     * Forwards the resume to the superclass and then refills the whole page, so every return to
     * this screen discards unsaved edits.
     */
    protected void ImpostaDati(){
        super.onResume();
        ImpostaPagina();
    }

    /**
     * Reloads all widgets from storage. Box fields are set before the spinner is built because
     * CaricaComboBox reads the widgets, not the preferences.
     */
    protected void ImpostaPagina(){
        posBoxSelezionato = -1;

        SharedPreferences sprefParametri = getSharedPreferences("Parametri",MODE_PRIVATE);
        boxSelezionato = sprefParametri.getInt("BoxSelezionato", -1);

        SharedPreferences sprefBox;

        // A box file that was never written yields an unchecked box with empty description and
        // URL, so that box stays out of the spinner.
        sprefBox = getSharedPreferences("Box01",MODE_PRIVATE);
        chkBox01.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox01.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox01.setText(sprefBox.getString("URL", ""));

        sprefBox = getSharedPreferences("Box02",MODE_PRIVATE);
        chkBox02.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox02.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox02.setText(sprefBox.getString("URL", ""));

        sprefBox = getSharedPreferences("Box03",MODE_PRIVATE);
        chkBox03.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox03.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox03.setText(sprefBox.getString("URL", ""));

        sprefBox = getSharedPreferences("Box04",MODE_PRIVATE);
        chkBox04.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox04.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox04.setText(sprefBox.getString("URL", ""));

        sprefBox = getSharedPreferences("Box05",MODE_PRIVATE);
        chkBox05.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox05.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox05.setText(sprefBox.getString("URL", ""));

        sprefBox = getSharedPreferences("Box06",MODE_PRIVATE);
        chkBox06.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox06.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox06.setText(sprefBox.getString("URL", ""));

        sprefBox = getSharedPreferences("Box07",MODE_PRIVATE);
        chkBox07.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox07.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox07.setText(sprefBox.getString("URL", ""));

        sprefBox = getSharedPreferences("Box08",MODE_PRIVATE);
        chkBox08.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox08.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox08.setText(sprefBox.getString("URL", ""));

        sprefBox = getSharedPreferences("Box09",MODE_PRIVATE);
        chkBox09.setChecked(sprefBox.getBoolean("Attivo", false));
        txtDesBox09.setText(sprefBox.getString("Descrizione", ""));
        txtURLBox09.setText(sprefBox.getString("URL", ""));

        // Uses the stored selection, so the saved box is preselected only if it is still usable on
        // screen.
        CaricaComboBox(boxSelezionato);

        // The password shown comes from a static field of SimpleListViewActivity, not from this
        // screen's preferences.
        txtPassword.setText(SimpleListViewActivity.PrefPassword);
        Resources res = getResources();
        // With versionenumero X and versionedata Y the view shows "X del Y".
        txtVersioneApp.setText(res.getString(R.string.versionenumero) + " del " + res.getString(R.string.versionedata));
        // The box version is written only when both static parts are non-empty. Otherwise the view
        // keeps whatever text it already had.
        if (!SimpleListViewActivity.boxSelezionatoVersioneNumero.equals("") && !SimpleListViewActivity.boxSelezionatoVersioneData.equals("")){
            txtVersioneBox.setText(SimpleListViewActivity.boxSelezionatoVersioneNumero + " del " + SimpleListViewActivity.boxSelezionatoVersioneData);
        }
    }

    /**
     * Checks the on-screen state in three stages: at least one usable box, a non-blank spinner
     * choice, and the chosen box still usable. Each failure shows a toast and writes nothing; only
     * when all three pass are all nine boxes and the selection saved.
     */
    @SuppressLint({ "CommitPrefEdits", "NewApi" })
    private void EseguiSalvataggio(){
        // Verifica se vi sia almeno un BOX ATTIVO
        int numeroBoxAttivi = 0;
        // The same usability test that CaricaComboBox applies, repeated here on the current widget
        // contents.
        if (chkBox01.isChecked() && !txtDesBox01.getText().toString().equals("") && !txtURLBox01.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox02.isChecked() && !txtDesBox02.getText().toString().equals("") && !txtURLBox02.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox03.isChecked() && !txtDesBox03.getText().toString().equals("") && !txtURLBox03.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox04.isChecked() && !txtDesBox04.getText().toString().equals("") && !txtURLBox04.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox05.isChecked() && !txtDesBox05.getText().toString().equals("") && !txtURLBox05.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox06.isChecked() && !txtDesBox06.getText().toString().equals("") && !txtURLBox06.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox07.isChecked() && !txtDesBox07.getText().toString().equals("") && !txtURLBox07.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox08.isChecked() && !txtDesBox08.getText().toString().equals("") && !txtURLBox08.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox09.isChecked() && !txtDesBox09.getText().toString().equals("") && !txtURLBox09.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }

        // With no usable box the spinner would be empty, so saving is refused outright.
        if (numeroBoxAttivi == 0){ // Nessun BOX attivo
            Toast.makeText(getApplicationContext(), R.string.nessunboximpostato, Toast.LENGTH_LONG).show();
        }else{ // Almeno un BOX attivo

        	// Controlla il BOX selezionato
            String BoxSelezionato = "";
            // getSelectedItem returns null when the adapter has no items, which leaves
            // BoxSelezionato empty.
            if (spBox.getSelectedItem() != null)
            	BoxSelezionato = spBox.getSelectedItem().toString();
            String NumeroBoxSelezionato = "";
            if (!BoxSelezionato.equals(""))
            {                
            	// The box number is found through the spinner position, so of two usable boxes
            	// that share a description the one chosen is taken.
            	int spBoxPosizione = spBox.getSelectedItemPosition();
            	NumeroBoxSelezionato = listBoxNumero.get(spBoxPosizione);
            }
            else
            	NumeroBoxSelezionato = "0";

            // Reimposta la comboBox
            CaricaComboBox(Integer.parseInt(NumeroBoxSelezionato));

            // Verifica se il BOX selezionato è valido
            	if (spBox.getAdapter().getCount() == 0)
            		Toast.makeText(getApplicationContext(), R.string.nessunboxselezionato, Toast.LENGTH_LONG).show();
            	else
            	{
	                // Verifica se vi sia un BOX selezionato
	                if (BoxSelezionato.equals("")){
	                // Reached when the blank first entry is chosen. NumeroBoxSelezionato is then
	                // "0", so the spinner reloaded just above has no box preselected.
	                Toast.makeText(getApplicationContext(), R.string.nessunboxselezionato, Toast.LENGTH_LONG).show();
	                }else{ // Esiste un BOX selezionato 
	                
	                	// Verifica che il BOX sia stato selezionato
		                if (NumeroBoxSelezionato == "1" && (!chkBox01.isChecked() || txtDesBox01.getText().toString().equals("") || txtURLBox01.getText().toString().equals(""))){
		                    // The spinner reflects the widgets as they were at its last reload, so
		                    // the user can pick a box and then uncheck or empty it. For example,
		                    // choosing box 3 and then clearing its URL lands here, and nothing is
		                    // saved.
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else if (NumeroBoxSelezionato == "2" && (!chkBox02.isChecked() || txtDesBox02.getText().toString().equals("") || txtURLBox02.getText().toString().equals(""))){
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else if (NumeroBoxSelezionato == "3" && (!chkBox03.isChecked() || txtDesBox03.getText().toString().equals("") || txtURLBox03.getText().toString().equals(""))){
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else if (NumeroBoxSelezionato == "4" && (!chkBox04.isChecked() || txtDesBox04.getText().toString().equals("") || txtURLBox04.getText().toString().equals(""))){
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else if (NumeroBoxSelezionato == "5" && (!chkBox05.isChecked() || txtDesBox05.getText().toString().equals("") || txtURLBox05.getText().toString().equals(""))){
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else if (NumeroBoxSelezionato == "6" && (!chkBox06.isChecked() || txtDesBox06.getText().toString().equals("") || txtURLBox06.getText().toString().equals(""))){
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else if (NumeroBoxSelezionato == "7" && (!chkBox07.isChecked() || txtDesBox07.getText().toString().equals("") || txtURLBox07.getText().toString().equals(""))){
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else if (NumeroBoxSelezionato == "8" && (!chkBox08.isChecked() || txtDesBox08.getText().toString().equals("") || txtURLBox08.getText().toString().equals(""))){
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else if (NumeroBoxSelezionato == "9" && (!chkBox09.isChecked() || txtDesBox09.getText().toString().equals("") || txtURLBox09.getText().toString().equals(""))){
		                    Toast.makeText(getApplicationContext(), R.string.boxselezionatononvalido, Toast.LENGTH_LONG).show();
		                }else {
		                    // Esegui il salvataggio dei dati per ogni BOX
		                    SharedPreferences sp;
		                    // From here every box is written, including unchecked or incomplete
		                    // ones, so the stored files always match the screen exactly.
		                    SharedPreferences.Editor ed;
		
		                    sp = getSharedPreferences("Box01",MODE_PRIVATE);
		                    ed= sp.edit();
		                    ed.putBoolean("Attivo",chkBox01.isChecked());
		                    ed.putString("Descrizione",txtDesBox01.getText().toString());
		                    ed.putString("URL",txtURLBox01.getText().toString());
		                    // apply updates the in-memory preferences at once and writes to disk
		                    // in the background. That is why the ImpostaPagina reload at the end
		                    // already sees these values.
		                    ed.apply();
		
		                    ed = getSharedPreferences("Box02",MODE_PRIVATE).edit();
		                    ed.putBoolean("Attivo",chkBox02.isChecked());
		                    ed.putString("Descrizione",txtDesBox02.getText().toString());
		                    ed.putString("URL",txtURLBox02.getText().toString());
		                    ed.apply();
		
		                    ed = getSharedPreferences("Box03",MODE_PRIVATE).edit();
		                    ed.putBoolean("Attivo",chkBox03.isChecked());
		                    ed.putString("Descrizione",txtDesBox03.getText().toString());
		                    ed.putString("URL",txtURLBox03.getText().toString());
		                    ed.apply();
		
		                    ed = getSharedPreferences("Box04",MODE_PRIVATE).edit();
		                    ed.putBoolean("Attivo",chkBox04.isChecked());
		                    ed.putString("Descrizione",txtDesBox04.getText().toString());
		                    ed.putString("URL",txtURLBox04.getText().toString());
		                    ed.apply();
		
		                    ed = getSharedPreferences("Box05",MODE_PRIVATE).edit();
		                    ed.putBoolean("Attivo",chkBox05.isChecked());
		                    ed.putString("Descrizione",txtDesBox05.getText().toString());
		                    ed.putString("URL",txtURLBox05.getText().toString());
		                    ed.apply();
		
		                    ed = getSharedPreferences("Box06",MODE_PRIVATE).edit();
		                    ed.putBoolean("Attivo",chkBox06.isChecked());
		                    ed.putString("Descrizione",txtDesBox06.getText().toString());
		                    ed.putString("URL",txtURLBox06.getText().toString());
		                    ed.apply();
		
		                    ed = getSharedPreferences("Box07",MODE_PRIVATE).edit();
		                    ed.putBoolean("Attivo",chkBox07.isChecked());
		                    ed.putString("Descrizione",txtDesBox07.getText().toString());
		                    ed.putString("URL",txtURLBox07.getText().toString());
		                    ed.apply();
		
		                    ed = getSharedPreferences("Box08",MODE_PRIVATE).edit();
		                    ed.putBoolean("Attivo",chkBox08.isChecked());
		                    ed.putString("Descrizione",txtDesBox08.getText().toString());
		                    ed.putString("URL",txtURLBox08.getText().toString());
		                    ed.apply();
		
		                    ed = getSharedPreferences("Box09",MODE_PRIVATE).edit();
		                    ed.putBoolean("Attivo",chkBox09.isChecked());
		                    ed.putString("Descrizione",txtDesBox09.getText().toString());
		                    ed.putString("URL",txtURLBox09.getText().toString());
		                    ed.apply();
		
		                    ed = getSharedPreferences("Parametri",MODE_PRIVATE).edit();
		                    // NumeroBoxSelezionato here always comes from listBoxNumero and is
		                    // never "0", because the blank choice was rejected above. parseInt
		                    // therefore receives a value from 1 to 9.
		                    ed.putInt("BoxSelezionato",Integer.parseInt(NumeroBoxSelezionato));
		                    ed.apply();
	
			                // After the confirmation the page is reloaded from storage, which also
			                // rebuilds the spinner with the newly saved selection.
			                Toast.makeText(getApplicationContext(), R.string.operazioneeseguitacorrettamente, Toast.LENGTH_LONG).show();
	
			                // Ripulisce la pagina
			                ImpostaPagina();
		                }
	                
	                }
            	}
        }
    }
    
    /**
     * Rebuilds the spinner items from the current widget state and preselects the box whose number
     * equals BoxSelezionato, if that box is listed. A value of 0 or -1 matches nothing, so no box
     * is preselected.
     */
    protected void CaricaComboBox(int BoxSelezionato){
        int numeroBoxAttivi = 0;

        // Both lists are cleared in step because indexes in one must keep matching indexes in the
        // other.
        listBoxDescrizione.clear();
        listBoxNumero.clear();

        // Imposta di default il BOX da selezionare
        posBoxSelezionato = -1;

        // Conta il numero di BOX disponibile
        if (chkBox01.isChecked() && !txtDesBox01.getText().toString().equals("") && !txtURLBox01.getText().toString().equals("")){
            // This first pass only counts usable boxes, to decide whether the blank leading entry
            // is needed.
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox02.isChecked() && !txtDesBox02.getText().toString().equals("") && !txtURLBox02.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox03.isChecked() && !txtDesBox03.getText().toString().equals("") && !txtURLBox03.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox04.isChecked() && !txtDesBox04.getText().toString().equals("") && !txtURLBox04.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox05.isChecked() && !txtDesBox05.getText().toString().equals("") && !txtURLBox05.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox06.isChecked() && !txtDesBox06.getText().toString().equals("") && !txtURLBox06.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox07.isChecked() && !txtDesBox07.getText().toString().equals("") && !txtURLBox07.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox08.isChecked() && !txtDesBox08.getText().toString().equals("") && !txtURLBox08.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }
        if (chkBox09.isChecked() && !txtDesBox09.getText().toString().equals("") && !txtURLBox09.getText().toString().equals("")){
            numeroBoxAttivi = numeroBoxAttivi + 1;
        }

        // Se è possibile fare la selezione di un BOX
        if (numeroBoxAttivi > 0) {
        	// The blank entry lets the user choose no box. The lists end up either empty or sized
        	// usable count plus one.
        	listBoxDescrizione.add("");	
        	listBoxNumero.add("0");        
        }

        if (chkBox01.isChecked() && !txtDesBox01.getText().toString().equals("") && !txtURLBox01.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox01.getText().toString());
        	listBoxNumero.add("1");
            if (BoxSelezionato == 1 && BoxSelezionato >= 0){
                // The size just after adding equals the new item's index plus one. With boxes 2
                // and 5 usable and box 5 stored, the list becomes blank, des2, des5; the size is 3
                // after adding des5, so posBoxSelezionato is 3.
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }
        if (chkBox02.isChecked() && !txtDesBox02.getText().toString().equals("") && !txtURLBox02.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox02.getText().toString());
        	listBoxNumero.add("2");
            if (BoxSelezionato == 2 && BoxSelezionato >= 0){
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }
        if (chkBox03.isChecked() && !txtDesBox03.getText().toString().equals("") && !txtURLBox03.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox03.getText().toString());
        	listBoxNumero.add("3");
            if (BoxSelezionato == 3 && BoxSelezionato >= 0){
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }
        if (chkBox04.isChecked() && !txtDesBox04.getText().toString().equals("") && !txtURLBox04.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox04.getText().toString());
        	listBoxNumero.add("4");
            if (BoxSelezionato == 4 && BoxSelezionato >= 0){
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }
        if (chkBox05.isChecked() && !txtDesBox05.getText().toString().equals("") && !txtURLBox05.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox05.getText().toString());
        	listBoxNumero.add("5");
            if (BoxSelezionato == 5 && BoxSelezionato >= 0){
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }
        if (chkBox06.isChecked() && !txtDesBox06.getText().toString().equals("") && !txtURLBox06.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox06.getText().toString());
        	listBoxNumero.add("6");
            if (BoxSelezionato == 6 && BoxSelezionato >= 0){
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }
        if (chkBox07.isChecked() && !txtDesBox07.getText().toString().equals("") && !txtURLBox07.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox07.getText().toString());
        	listBoxNumero.add("7");
            if (BoxSelezionato == 7 && BoxSelezionato >= 0){
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }
        if (chkBox08.isChecked() && !txtDesBox08.getText().toString().equals("") && !txtURLBox08.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox08.getText().toString());
        	listBoxNumero.add("8");
            if (BoxSelezionato == 8 && BoxSelezionato >= 0){
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }
        if (chkBox09.isChecked() && !txtDesBox09.getText().toString().equals("") && !txtURLBox09.getText().toString().equals("")){
            listBoxDescrizione.add(txtDesBox09.getText().toString());
        	listBoxNumero.add("9");
            if (BoxSelezionato == 9 && BoxSelezionato >= 0){
                posBoxSelezionato = listBoxDescrizione.size();
            }
        }

        // Imposta la ComboBox
        ArrayAdapter<String> dataAdapterBox = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listBoxDescrizione);
        // A new adapter is made on each call, so the spinner always shows the list contents as
        // rebuilt above.
        dataAdapterBox.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBox.setAdapter(dataAdapterBox);

        // The stored position is one-based, so subtracting one gives the index. In the example
        // above setSelection(2) selects des5. When no box matched, posBoxSelezionato stays -1 and
        // no selection is forced.
        if (posBoxSelezionato > 0) {
            spBox.setSelection(posBoxSelezionato - 1);
        }
    }
}
