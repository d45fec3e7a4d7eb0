/*
 * One purchase line: barcode, handling, quantity, unit size and price.
 */
package welvavia.shopping;

public class Koop
{
	public long Barcode;
	public String Handling;
	public int Aantal;
	public int Eenheid;
	public double Prijs;
	
	public double getBedrag ()
	{
		// Quantity × unit size × price, for example 3 × 10 × 0.5 = 15.0.
		return Aantal * Eenheid * Prijs;
	}
	
	public boolean equals (int aantal, int eenheid)
	{
		return Aantal == aantal && Eenheid == eenheid;
	}
}
