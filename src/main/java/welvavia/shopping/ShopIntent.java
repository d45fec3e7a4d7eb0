/*
 * A plain holder for a voorcod, celcod and partijnr.
 */
package welvavia.shopping;

public class ShopIntent {
	public String voorcod, celcod;
	public long partijnr;
}
