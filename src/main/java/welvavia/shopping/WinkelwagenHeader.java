/*
 * Holds the cart totals, cost/discount amount, currency, remark and volume shown in the header.
 */
package welvavia.shopping;

public class WinkelwagenHeader {
    public double TotaalBedrag;
    public double KostKortingBedrag;
    public double GrandTotal;
    public String Valuta;
    public String Opmerking;
    public double TotaalVolume;
}
