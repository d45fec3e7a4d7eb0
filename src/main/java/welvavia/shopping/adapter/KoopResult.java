/*
 * Plain holder for two Partij objects, a WinkelwagenHeader update, a Result and a Respons.
 */
package welvavia.shopping.adapter;

import welvavia.shopping.Partij;
import welvavia.shopping.WinkelwagenHeader;

public class KoopResult {

	public Partij PartijVoorraad;
	public Partij Partij;
	public WinkelwagenHeader WinkelwagenHeaderUpdate;

	public int Result;
	public String Respons;
	}
