package com.vallelia.android;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class oLeggiWeb {
	
	//VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE 
	//VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE VARIE 
	//LETTURA ELENCO PROCESSI BOX IO. 
	public String LeggiElencoProcessiBoxIO(boolean ElencoNotifiche){
		String ElencoUrl = "";
		
		String urlBoxSelezionato = LeggiUrlBoxSelezionato();
		if (!urlBoxSelezionato.equals("")){					
			
			String UrlCompleto ="";
			if(Funzioni.UrlIsUIDVPN(urlBoxSelezionato)){
				UrlCompleto = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=vpncmd&uidvpn="+ urlBoxSelezionato +"&cmd=/arduino/INIZIO:0/FINE:0/";
			}else{
				UrlCompleto ="http://" + urlBoxSelezionato + "/arduino/INIZIO:0/FINE:0/";
			} 						
			ElencoUrl = LeggiWeb(UrlCompleto);

		}
		
	
		return ElencoUrl;
}

public String ModificaProgrammazioneProcessoBoxIO(int IDProcessoBoxIO, int IDModificaProgrammazione, int intTemperatura, int intSospendiGiorni, String elencoProgrammazione){
	String ElencoUrl = "";
	
	String urlBoxSelezionato = LeggiUrlBoxSelezionato();
	if (!urlBoxSelezionato.equals("")){					
		
		String UrlCompleto ="";
		if(Funzioni.UrlIsUIDVPN(urlBoxSelezionato)){
			UrlCompleto = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=vpncmd&uidvpn="+ urlBoxSelezionato +"&cmd=/arduino";														
		}else{
			UrlCompleto ="http://" + urlBoxSelezionato + "/arduino";
		}
		UrlCompleto += "/INIZIO:0";
	    UrlCompleto += "/CID:" + IDProcessoBoxIO;
	    if (IDModificaProgrammazione==26) {
	        if (intSospendiGiorni>0) {
	        	UrlCompleto += "/CMP:" + IDModificaProgrammazione;
	        	UrlCompleto += "/CSO:" + intSospendiGiorni;
	        }	                    	
	    }else if((IDModificaProgrammazione==33) || (IDModificaProgrammazione==34)){
	        if (intTemperatura>0) {
	            UrlCompleto += "/CMP:" + IDModificaProgrammazione;
	            UrlCompleto += "/CSO:" + intTemperatura;
	        }
	    }else if (IDModificaProgrammazione==29) {
	        if (!"".equals(elencoProgrammazione)) {
	            UrlCompleto += "/CMP:" + IDModificaProgrammazione;
	            UrlCompleto += "/CPI:" + elencoProgrammazione;
	        }
	    }else if ((IDModificaProgrammazione==35) || (IDModificaProgrammazione==36)||(IDModificaProgrammazione==37)) {
	        if (!"".equals(elencoProgrammazione)) {
	            UrlCompleto += "/CMP:" + IDModificaProgrammazione;
	            UrlCompleto += "/CPI:" + elencoProgrammazione;
	        }
	    }else if (IDModificaProgrammazione==39) {
	        if (intSospendiGiorni>0) {
	        	UrlCompleto += "/CMP:" + IDModificaProgrammazione;
	        	UrlCompleto += "/CSO:" + intSospendiGiorni;
	        }	                    	
	    }else{
	    	UrlCompleto += "/CMP:" + IDModificaProgrammazione;
	    }
	    UrlCompleto += "/FINE:" + 0;
		UrlCompleto += "/";
		
		ElencoUrl = LeggiWeb(UrlCompleto);
	}
	
    return ElencoUrl;
}


public String AggiornaProcessoBoxIO(int IDProcessoBoxIO, String NomeProcessoBoxIO, String TipoProcessoBoxIO, String AttivoProcessoBoxIO, String ParametroSuppl1){
	String ElencoUrl = "";					

	String urlBoxSelezionato = LeggiUrlBoxSelezionato();
	if (!urlBoxSelezionato.equals("")){
		String NomeProcessoBoxIOConSpazi=NomeProcessoBoxIO.replace(" ","%20");
						
	   	String UrlCompleto ="";
	   	if(Funzioni.UrlIsUIDVPN(urlBoxSelezionato)){
	   		UrlCompleto = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=vpncmd&uidvpn="+ urlBoxSelezionato +"&cmd=/arduino";														
		}else{
	   		UrlCompleto ="http://" + urlBoxSelezionato + "/arduino";
		}
	 
		UrlCompleto += "/INIZIO:0";
	    UrlCompleto += "/CID:" + IDProcessoBoxIO;
	    UrlCompleto += "/CN:" + NomeProcessoBoxIOConSpazi;
	    UrlCompleto += "/CT:" + TipoProcessoBoxIO;
	    if (!"".equals(ParametroSuppl1)) {
	        UrlCompleto += "/CPS1:" + ParametroSuppl1;
	    }				                   
	    if ("0".equals(AttivoProcessoBoxIO)) {
	        UrlCompleto += "/CMP:11";
	    }else if ("1".equals(AttivoProcessoBoxIO)) { 
	        UrlCompleto += "/CMP:10";
	    }
		UrlCompleto += "/FINE:0/";
		
		ElencoUrl = LeggiWeb(UrlCompleto);
	}
	
	return ElencoUrl;
}

public String AggiornaProgrammazioneProcessoBoxIO(int IDProcessoBoxIO, int IDProgrammaProcessoBoxIO, String ProgrammaProcessoBoxIO){
	String ElencoUrl = "";					

	String urlBoxSelezionato = LeggiUrlBoxSelezionato();
	if (!urlBoxSelezionato.equals("")){
		
		String UrlCompleto ="";
	   	if(Funzioni.UrlIsUIDVPN(urlBoxSelezionato)){
	   		UrlCompleto = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=vpncmd&uidvpn="+ urlBoxSelezionato +"&cmd=/arduino";														
		}else{
	   		UrlCompleto ="http://" + urlBoxSelezionato + "/arduino";
		}
	 
		UrlCompleto += "/INIZIO:0";
	    UrlCompleto += "/CID:" + IDProcessoBoxIO;
	    UrlCompleto += "/CP:" + ProgrammaProcessoBoxIO;
	    if(IDProgrammaProcessoBoxIO <=0) {
	    	UrlCompleto += "/CPN:" + 99;
	    }else {
	    	UrlCompleto += "/CPN:" + IDProgrammaProcessoBoxIO;
	    }
		UrlCompleto += "/FINE:0/";
		
		ElencoUrl = LeggiWeb(UrlCompleto);
	}
	
	return ElencoUrl;
}

//LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB 
//LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB LETTURA WEB 
private static String LeggiWeb(String url){
	String strJson = "";
	try {
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000); 
		final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		final HttpPost httpPost = new HttpPost(url);
		final HttpResponse httpResponse = httpClient.execute(httpPost);
		final HttpEntity httpEntity = httpResponse.getEntity();				
		strJson = EntityUtils.toString(httpEntity);

	} catch (final UnsupportedEncodingException e) {
		e.printStackTrace();
	} catch (final ClientProtocolException e) {
		e.printStackTrace();
	} catch (final IOException e) {
		e.printStackTrace();
	}
	
	return strJson;
	}

	String LeggiUrlBoxSelezionato(){
		String strResult = "";
		int intBox = SimpleListViewActivity.boxSelezionato;
		if (intBox > 0) {
			
			strResult = SimpleListViewActivity.boxSelezionatoUrl;
			
		}
		return strResult;
	}

	//ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE 
	//ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE ELENCO COMPLETO SCHEDE 
	public String LeggiDatiElencoCompleto(String CodiceUtente, String BoxUrl, String BoxPorta, int BoxControlloNumero){
		String ElencoUrl = "";
		
		if (!BoxUrl.equals("")){
			String Url = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=datielencocompleto&codiceutente="+CodiceUtente+"&url=" + BoxUrl +"&portanumero=" + BoxPorta + "&format=json";
			if (BoxControlloNumero != 0){
				Url += "&controllonumero=" + BoxControlloNumero;
			}
			ElencoUrl = LeggiWeb(Url);
		}

    	return ElencoUrl;
	}
	
	//CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO 
	//CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO CONSUMO ELETTRICO 
	public String LeggiConsumoElettricoLetture(String BoxUrl, String BoxPorta){
		String strJson = "";
		
		if (!BoxUrl.equals("")){
			String Url = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=celetturelist&filtro=0&url=" + BoxUrl +"&portanumero=" + BoxPorta + "&controllonumero=1&format=json";
			strJson = LeggiWeb(Url);
		}
		
		return strJson;
	}
	
	//DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE 
	//DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE DATI UTENTE 
	public String LeggiDatiUtentePerAccount(String AccountUtente){
		String strJson = "";
		
		if (!AccountUtente.equals("")){
			String Url = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=datiutente&accountutente=" + AccountUtente + "&format=json";
			strJson = LeggiWeb(Url);
		}
		
		return strJson;
	}

	//AGGIORNA RECAPITO UTENTE
	public String RecapitoUtenteAggiorna(int operazione, int IDUtenteRecapito){
		String url = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=recapitoutenteaggiorna&IDUtenteRecapito=" + IDUtenteRecapito + "&operazione=" + operazione + "&format=json";
		String strJson = LeggiWeb(url);
		return strJson;
	}

	//AGGIORNA RECAPITO CONTROLLO
	public String RecapitoControlloAggiorna(int operazione, int IDSchedaControllo, int IDUtenteRecapito, int IDSchedaControlloNotificheUtenti){
		String url = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=recapiticontrolloaggiorna&operazione=" + operazione + "&IDSchedaControlloNotificheUtenti=" + IDSchedaControlloNotificheUtenti + "&IDSchedaControllo=" + IDSchedaControllo + "&IDUtenteRecapito=" + IDUtenteRecapito + "&format=json";
		String strJson = LeggiWeb(url);
		return strJson;
	}
	
	//ELENCO  TIPO NOTIFICHE  ELENCO TIPO NOTIFICHE  ELENCO TIPO NOTIFICHE  ELENCO TIPO NOTIFICHE  
	public String LeggiElencoTipologieNotifiche(String BoxUrl, String BoxPorta, int BoxControlloNumero) {
		String ElencoUrl = "";

		if (!BoxUrl.equals("")) {
			String Url = "http://www.homeautomation.example/Servizi/PageServices.aspx?op=tiponotifichescheda&url="+ BoxUrl + "&portanumero=" + BoxPorta + "&format=json";
			if (BoxControlloNumero != 0) {
				Url += "&controllonumero=" + BoxControlloNumero;
			}
			ElencoUrl = LeggiWeb(Url);
		}

		return ElencoUrl;
	}
}
