/*
 * Builds an argument string from Zoek: empty when Zoek is null or empty, otherwise for example "a
 * b" gives "Zoek=a+b;".
 */
package welvavia.shopping.adapter;

import java.net.URLEncoder;

public class PartijFilter {
	public String Zoek = "";

	public String	toArgs() {
		String r = "";
		if (Zoek != null && Zoek.length() > 0) {
			r += "Zoek="+ URLEncoder.encode(Zoek) +";";
			}
		return r;
		}
	}
