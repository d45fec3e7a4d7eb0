/*
 * Holds app-wide shopping session state in one static instance: cached stock data, the chosen
 * order number, lot lists and the splash dialog. getVoorraden loads and caches the stock and picks
 * a default order number; getOrdernummer searches that cache, so it needs getVoorraden to have run
 * first.
 */
package welvavia.shopping;

import android.content.Context;

import welvavia.shopping.adapter.VirtualList;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public static Session Instance = new Session();
	Voorraden voorraden;
	public String ordnr;
	public String voorcod;
	public String celcod;
	public String registrationId;
	public Boolean ordnrBevestigd;
	public long partijnr;
	public VirtualList<Partij> currentPartijen;
	public VirtualList<Partij> currentVerdelingen;
	public SplashActivity splash;
	
	public Boolean isAuthenticated = false;

	public Boolean koopWachtwoord = false; 
	
	public Voorraden getVoorraden(Context c, boolean forceRefresh) {
		if(voorraden==null || forceRefresh) {
			voorraden = ClientComm.getInstance().GetVoorraden(c);
			// A missing order list becomes an empty one so the size check below works.
			if (voorraden.Ordernummers==null)
				voorraden.Ordernummers = new ArrayList<Ordernummer>();
			// default to the first order number, if any
			if(voorraden.Ordernummers.size()>0) {
				// Sets the order number on the shared Instance; no orders gives an empty string.
				Instance.ordnr = voorraden.Ordernummers.get(0).Value;
			}
			else
				Instance.ordnr="";
		}	
		return voorraden;
	}
	
	public Ordernummer getOrdernummer(String ordernr) {
		List<Ordernummer> orders = voorraden.Ordernummers;	
		if(orders==null || !voorraden.HasOrdernummers())
			return null;
		for(int i=0;i<voorraden.Ordernummers.size();i++) {
			// Case-insensitive and first match wins, so "a12" finds "A12".
			if(orders.get(i).Value.equalsIgnoreCase(ordernr))
				return orders.get(i);
		}
		return null;
	}
	
	public void reset() {
		voorraden = null;
		koopWachtwoord = false;
		// Also clears the client's user id, so the next load starts logged out.
		ClientComm.authUserId="";
	}

	public void endSplash() {
		if(splash!=null) {
			splash.dismiss();
			// Clearing the reference makes a second call do nothing.
			splash=null;
		}
	}
	
}
