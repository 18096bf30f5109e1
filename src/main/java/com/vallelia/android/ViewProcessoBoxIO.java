/*
 * Detail page of one control, opened from SimpleListViewActivity with the control's id
 * (IDProcessoBoxIO) and the refresh mode (tipoAggiornamento). TaskAsincrono reads the box's list
 * and, for a power control, its readings; ImpostaCampi shows the control found by id. A command
 * (spAzione) or a program record is sent by TaskAsinModifica, and its reply is handed to the list
 * through the DataViewProcessoBoxIO extra, so the list draws it without fetching again.
 */
package com.vallelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProcessoBoxIO extends Activity {

	/**
	 * Today's and yesterday's year, month (1..12) and day, set by impostaVariabiliDataOra.
	 */
	public static int dataOggiAnno,dataOggiMese,dataOggiGiorno,dataIeriAnno,dataIeriMese,dataIeriGiorno;

	/**
	 * Commands of spAzione and the Modif codes sent for them; position 0 is the blank entry.
	 */
	private static final String[] AZIONI = {"", "Accendi", "Spegni", "Sempre acceso", "Sempre spento", "Ritorna al programma",
			"Sospendi (giorni)", "Temperatura fissa", "Temperatura manuale", "Irrigazione (durate)", "Tapparelle", "Avvisami", "Allarme (giorni)"};
	private static final int[] CODICIAZIONI = {0, 23, 24, 21, 22, 25, 26, 33, 34, 29, 35, 38, 39};

	private int IDProcessoBoxIO, tipoAggiornamento;
	private String mydata = "", mydataLetture = "";
	private ProgressDialog dialogProgress;
	private TextView txtDescProcesso, txtValoreCorrente, Valore, txtDataCambioStato, txtProssimaProgrammazione, txtDescrizioneUltimo;
	private EditText txtModificaProgrammazione, txtInizio, txtOraInizio;
	private Spinner spAzione;
	private View trValoreUltimo;
	/**
	 * Arguments of the change that TaskAsinModifica sends: a command when AggProgramma is false,
	 * a program record otherwise.
	 */
	private boolean AggProgramma;
	private int AggCodice, AggTemperatura, AggGiorni, AggNumero;
	private String AggTesto = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewprocessoboxio);

		IDProcessoBoxIO = getIntent().getIntExtra(SimpleListViewActivity.IDProcessoBoxIO, 0);
		tipoAggiornamento = getIntent().getIntExtra(SimpleListViewActivity.tipoAggiornamentoStr, 1);

		txtDescProcesso = (TextView) findViewById(R.id.txtDescProcesso);
		txtValoreCorrente = (TextView) findViewById(R.id.txtValoreCorrente);
		Valore = (TextView) findViewById(R.id.Valore);
		txtDataCambioStato = (TextView) findViewById(R.id.txtDataCambioStato);
		txtProssimaProgrammazione = (TextView) findViewById(R.id.txtProssimaProgrammazione);
		txtDescrizioneUltimo = (TextView) findViewById(R.id.txtDescrizioneUltimo);
		txtModificaProgrammazione = (EditText) findViewById(R.id.txtModificaProgrammazione);
		txtInizio = (EditText) findViewById(R.id.txtInizio);
		txtOraInizio = (EditText) findViewById(R.id.txtOraInizio);
		trValoreUltimo = findViewById(R.id.trValoreUltimo);
		spAzione = (Spinner) findViewById(R.id.spAzione);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, AZIONI);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAzione.setAdapter(dataAdapter);

		ImageButton btnAggiorna = (ImageButton) findViewById(R.id.btnAggiorna);
		btnAggiorna.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImpostaPagina();
			}
		});
		// With swipe refresh (2) the page reloads on every onResume, so the button is not needed.
		if (tipoAggiornamento == 2) btnAggiorna.setVisibility(View.GONE);

		((ImageButton) findViewById(R.id.btnNotifiche)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ViewProcessoBoxIO.this, ViewNotifiche.class);
				intent.putExtra(SimpleListViewActivity.IDProcessoBoxIO, IDProcessoBoxIO);
				startActivity(intent);
			}
		});
		((ImageButton) findViewById(R.id.btnRitorna)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(ViewProcessoBoxIO.this, SimpleListViewActivity.class));
				finish();
			}
		});
		((Button) findViewById(R.id.btnAzioni)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EseguiAzione();
			}
		});
		((Button) findViewById(R.id.btnProgrammazione)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strTesto = txtOraInizio.getText().toString().trim();
				if (strTesto.equals("")) {
					Toast.makeText(getApplicationContext(), R.string.impostaprogrammazione, Toast.LENGTH_LONG).show();
					return;
				}
				String strNumero = txtInizio.getText().toString().trim();
				// An empty or 0 number adds a new record
				EseguiModifica(true, 0, 0, 0, strNumero.equals("") ? 0 : Integer.parseInt(strNumero), strTesto);
			}
		});

		if (tipoAggiornamento != 2) ImpostaPagina();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (tipoAggiornamento == 2) ImpostaPagina();
	}

	/**
	 * Checks the command and its value, then sends it; nothing is sent when a check fails.
	 */
	private void EseguiAzione() {
		int codice = CODICIAZIONI[spAzione.getSelectedItemPosition()];
		String strValore = txtModificaProgrammazione.getText().toString().trim();
		int temperatura = 0, giorni = 0;
		if (codice == 0) {
			Toast.makeText(getApplicationContext(), R.string.inserireazione, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			if (codice == 26 || codice == 39) {
				giorni = Integer.parseInt(strValore);
			} else if (codice == 33 || codice == 34) {
				// Typed in degrees such as 21.5, sent in hundredths (2150)
				temperatura = Math.round(Float.parseFloat(strValore.replace(",", ".")) * 100);
			}
		} catch (NumberFormatException nfe) {
			Toast.makeText(getApplicationContext(), (codice == 26 || codice == 39) ? R.string.inseriregiorni : R.string.inserirelatemperatura, Toast.LENGTH_LONG).show();
			return;
		}
		if (strValore.equals("") && (codice == 29 || codice == 35)) {
			Toast.makeText(getApplicationContext(), codice == 29 ? R.string.inserireledurateirrigazione : R.string.inserirecomadotapparelle, Toast.LENGTH_LONG).show();
			return;
		}
		EseguiModifica(false, codice, temperatura, giorni, 0, strValore);
	}

	private void EseguiModifica(boolean programma, int codice, int temperatura, int giorni, int numero, String testo) {
		AggProgramma = programma;
		AggCodice = codice;
		AggTemperatura = temperatura;
		AggGiorni = giorni;
		AggNumero = numero;
		AggTesto = testo;
		dialogProgress = ProgressDialog.show(this, "", getResources().getText(R.string.attendi), false, false);
		new TaskAsinModifica().execute((Void) null);
	}

	private void ImpostaPagina() {
		dialogProgress = ProgressDialog.show(this, "", getResources().getText(R.string.attendi), false, false);
		new TaskAsincrono().execute((Void) null);
	}

	/**
	 * The same connection-error dialog as the list: Riprova reloads, Imposta opens ViewSettings2.
	 */
	private void ErroreConnessione() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setTitle(getResources().getText(R.string.seguenteerrore));
		alertDialogBuilder.setMessage(getResources().getText(R.string.connessioneinternetnonriuscita));
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ImpostaPagina();
			}
		});
		alertDialogBuilder.setNeutralButton("Imposta", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(ViewProcessoBoxIO.this, ViewSettings2.class));
			}
		});
		alertDialogBuilder.create().show();
	}

	/**
	 * The control with this id in Root.CntElenco.Cnt, which may be one object or an array; null
	 * when the reply does not hold it.
	 */
	private static JSONObject CercaControllo(String data, int id) throws JSONException {
		JSONObject Root = new JSONObject(data).getJSONObject("Root");
		if (Root.isNull("CntElenco")) return null;
		Object Cnt = Root.getJSONObject("CntElenco").get("Cnt");
		JSONArray ControlliArray = new JSONArray();
		if (Cnt instanceof JSONArray) ControlliArray = (JSONArray) Cnt; else ControlliArray.put(Cnt);
		for (int i = 0; i < ControlliArray.length(); i++) {
			JSONObject Controllo = ControlliArray.getJSONObject(i);
			if (Controllo.getString("ID").equals(String.valueOf(id))) return Controllo;
		}
		return null;
	}

	/**
	 * Reads the list and, for a power control (type 13), its readings from the web service.
	 */
	public class TaskAsincrono extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			oLeggiWeb web = new oLeggiWeb();
			mydata = web.LeggiElencoProcessiBoxIO(false);
			mydataLetture = "";
			try {
				JSONObject Controllo = CercaControllo(mydata, IDProcessoBoxIO);
				if (Controllo != null && Controllo.getString("Desc").startsWith("13;")) {
					String[] BoxUrl = SimpleListViewActivity.boxSelezionatoUrl.split(":");
					mydataLetture = web.LeggiConsumoElettricoLetture(BoxUrl[0], BoxUrl[1]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialogProgress.isShowing()) dialogProgress.dismiss();
			ImpostaCampi(mydata, mydataLetture);
		}
	}

	/**
	 * Sends the staged command or program record; the reply is drawn by the list.
	 */
	public class TaskAsinModifica extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			oLeggiWeb web = new oLeggiWeb();
			if (AggProgramma)
				mydata = web.AggiornaProgrammazioneProcessoBoxIO(IDProcessoBoxIO, AggNumero, AggTesto);
			else
				mydata = web.ModificaProgrammazioneProcessoBoxIO(IDProcessoBoxIO, AggCodice, AggTemperatura, AggGiorni, AggTesto);
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialogProgress.isShowing()) dialogProgress.dismiss();
			if (mydata.equals("")) {
				ErroreConnessione();
				return;
			}
			Intent intent = new Intent(ViewProcessoBoxIO.this, SimpleListViewActivity.class);
			intent.putExtra("DataViewProcessoBoxIO", mydata);
			startActivity(intent);
			finish();
		}
	}

	private void ImpostaCampi(String data, String dataLetture) {
		if (data.equals("")) {
			ErroreConnessione();
			return;
		}
		try {
			JSONObject Controllo = CercaControllo(data, IDProcessoBoxIO);
			if (Controllo == null) {
				Toast.makeText(getApplicationContext(), "Controllo nr. " + IDProcessoBoxIO + " non trovato", Toast.LENGTH_LONG).show();
				return;
			}
			String Desc = Controllo.getString("Desc");
			int a = Desc.indexOf(";");
			String Tipo = a > -1 ? Desc.substring(0, a) : "";
			txtDescProcesso.setText(Desc.substring(a + 1));
			String Stato = Controllo.getString("Stato");
			String strValore = "";
			if (Tipo.equals("4") && Controllo.has("Temp")) {
				strValore = String.format("%.2f", Integer.parseInt(Controllo.getString("Temp")) / (float) 100.0) + " \u00b0C";
			} else if (Tipo.equals("7")) {
				strValore = pressioneCalcola(Stato) + " bar";
			} else if (Tipo.equals("13")) {
				strValore = Stato.replace(".", ",") + " W";
			}
			txtValoreCorrente.setText(Tipo.equals("7") || Tipo.equals("13") ? "" : (Stato.equals("1") ? "Acceso" : "Spento"));
			Valore.setText(strValore);
			txtDataCambioStato.setText(Controllo.isNull("UCam") ? "" : dataFromMMAAGGHHMM(Controllo.getString("UCam"), true, true));

			// Program records end with ';', one a line
			StringBuilder Programmi = new StringBuilder();
			int n = 0;
			for (String Programma : Controllo.optString("Prog").split(";")) {
				if (Programma.equals("")) continue;
				if (n > 0) Programmi.append("\n");
				Programmi.append(++n).append(") ").append(Programma);
			}
			txtProssimaProgrammazione.setText(Programmi.toString());

			StringBuilder Letture = new StringBuilder();
			if (!dataLetture.equals("")) {
				Object Lettura = new JSONObject(dataLetture).getJSONObject("CELetture").get("Lettura");
				JSONArray LettureArray = new JSONArray();
				if (Lettura instanceof JSONArray) LettureArray = (JSONArray) Lettura; else LettureArray.put(Lettura);
				for (int i = 0; i < LettureArray.length(); i++) {
					JSONObject Elemento = LettureArray.getJSONObject(i);
					if (i > 0) Letture.append("\n");
					Letture.append(Elemento.getString("DataOra")).append(" ").append(Elemento.getString("Valore")).append(" W");
				}
			}
			txtDescrizioneUltimo.setText(Letture.toString());
			trValoreUltimo.setVisibility(Tipo.equals("13") ? View.VISIBLE : View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), data, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The box reports pressure in hundredths of a bar, like its temperatures: "150" gives "1.50"
	 * (with the default locale's decimal separator, which callers turn into ".").
	 */
	public static String pressioneCalcola(String valore) {
		return String.format("%.2f", Float.parseFloat(valore) / (float) 100.0);
	}

	/**
	 * Sets today's and yesterday's date fields, as AggiornaLista does.
	 */
	public static void impostaVariabiliDataOra() {
		Calendar c = Calendar.getInstance();
		dataOggiAnno = c.get(Calendar.YEAR);
		dataOggiMese = c.get(Calendar.MONTH) + 1;
		dataOggiGiorno = c.get(Calendar.DAY_OF_MONTH);
		c.add(Calendar.DATE, -1);
		dataIeriAnno = c.get(Calendar.YEAR);
		dataIeriMese = c.get(Calendar.MONTH) + 1;
		dataIeriGiorno = c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Turns MMAAGGHHMM (the month's leading zero may be missing) into "HH:MM" (ora), "GG/MM/AAAA"
	 * (data) or both joined by a space; a value shorter than 9 characters gives "".
	 */
	public static String dataFromMMAAGGHHMM(String valore, boolean ora, boolean data) {
		if (valore.length() < 9) return "";
		if (valore.length() == 9) valore = "0" + valore;
		String strOra = valore.substring(6, 8) + ":" + valore.substring(8, 10);
		String strData = valore.substring(4, 6) + "/" + valore.substring(0, 2) + "/20" + valore.substring(2, 4);
		if (ora && data) return strOra + " " + strData;
		return ora ? strOra : (data ? strData : "");
	}
}
