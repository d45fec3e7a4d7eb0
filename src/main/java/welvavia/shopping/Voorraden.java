/*
 * Holds stock entries and order numbers, with lookups by code and by order number value.
 */
package welvavia.shopping;

import java.util.List;

public class Voorraden {
	public List<Voorraad> Items;
	public List<Ordernummer> Ordernummers;
	public String DefaultVoorcod;
	
	public Voorraad get(String voorcod) {
		for (Voorraad v : this.Items) {
			if (v.Code.equalsIgnoreCase(voorcod)) return v;
		}
		return null;
	}
	
	public int getOrdernummerPosition(String value) {
		for (int i = 0; i < this.Ordernummers.size(); i++) {
			if (this.Ordernummers.get(i).Value.equals(value)) return i;
		}
		// An unknown value yields position 0, the same as the first entry.
		return 0;
	}

	public Boolean HasOrdernummers() {
		// A list holding only one entry whose Value is empty also counts as having no order
		// numbers.
		Boolean empty = (this.Ordernummers.size() == 0 || 
						(this.Ordernummers.size() == 1 && this.Ordernummers.get(0).Value.length() == 0));
		return !empty;
	}
}
