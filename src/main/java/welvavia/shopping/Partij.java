/*
 * A lot of goods with prices, several images and a set of sale units. The image getters look up
 * the cached bitmap under each Image's key. getTextColor maps the Kenmerk marking to a colour
 * resource. Sale-unit choice searches Eenheden from the end: getEenheid uses a Koop's Handling or
 * its quantity, and getDefaultVerkoopeenheidIndex prefers a Default unit and then Stuks. Each
 * search falls back to index 0, even when Eenheden is empty.
 */
package welvavia.shopping;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import welvavia.shopping.adapter.Image;
import welvavia.shopping.adapter.ImageCache;
import welvavia.shopping.adapter.VirtualItem;

public class Partij extends VirtualItem {

    public long Partijnr;
    public String Omschrijving;
    public String Fustcode;

    public int Colli;
    public int Inhoud;
    public int InhoudKar; // kar = karretje
    public int InhoudPlaat;
    public double Prijs;
    public Image Image;
    public Image Image2;
    public Image ImageDetail;
    public Image ImageDetail2;
    public Image ImageZoom;
    public Image ImageZoom2;

    public String Voorcod;
    public String Valcod;
    public Koop Koop;
    public String Kweker;

    public Kenmerk[] Kenmerken;

    public Uri FotoUri;
    public Boolean ReadOnly;
    public Boolean Zoom;
    public boolean IsAanvoerPartij;

    public PartijKenmerken Kenmerk;

    // dit zijn de verschillende verkoopwijzen waarin deze partij verkocht kan worden
    public Verkoopeenheid[] Eenheden;
    // aanduiding voor partijoverzicht
    public Verkoopeenheid[] Prijzen;

    public Bitmap getFoto() {
        // Each getter reads its own Image field, so a null field there throws
        // NullPointerException.
        return ImageCache.getCache().get(this.Image.key);
    }

    public Bitmap getFotoDetail() {
        return ImageCache.getCache().get(this.ImageDetail.key);
    }

    public Bitmap getFotoZoom() {
        return ImageCache.getCache().get(this.ImageZoom.key);
    }

    public Bitmap getFoto2() {
        return ImageCache.getCache().get(this.Image2.key);
    }

    public Bitmap getFotoDetail2() {
        return ImageCache.getCache().get(this.ImageDetail2.key);
    }

    public Bitmap getFotoZoom2() {
        return ImageCache.getCache().get(this.ImageZoom2.key);
    }

    public int getTextColor(Resources res) {
        // Switching on a null Kenmerk throws NullPointerException; NORMAAL and RESTANT get the
        // primary text colour.
        switch (this.Kenmerk) {
            case AANBIEDING:
                return res.getColor(R.color.aanbieding);
            case EXCLUSIEF:
                return res.getColor(R.color.exclusief);
            case INTERESSANT:
                return res.getColor(R.color.interessant);
            case SUPERDEAL:
                return res.getColor(R.color.superDeal);
            default:
                return res.getColor(R.color.textPrimary);
        }
    }

    /**
     * A non-empty Handling decides by name; otherwise the Koop's Eenheid count picks the unit.
     * Handling must not be null.
     */
    public int getEenheid(Koop koop) {
        return (koop.Handling.length() > 0
                ? this.getEenheidIndexByHandling(koop.Handling)
                : this.getEenheidIndex(koop.Eenheid));
    }

    private int getEenheidIndexByHandling(String handling) {
        // Because the search runs from the end, the last unit with a matching handling wins,
        // compared without case; with no match it returns 0.
        for (int i = this.Eenheden.length - 1; i >= 0; i--) {
            if (this.Eenheden[i].Handling.equalsIgnoreCase(handling))
                return i;
        }
        return 0;
    }

    private int getEenheidIndex(int eenheid) {
        // For example, with VanafStuks [1, 10, 50] and eenheid 25, index 2 fails (50 > 25) and
        // index 1 passes, so the result is 1; eenheid 0 matches nothing and gives 0.
        for (int i = this.Eenheden.length - 1; i >= 0; i--) {
            if (this.Eenheden[i].VanafStuks <= eenheid)
                return i;
        }
        return 0;
    }

    public int getDefaultVerkoopeenheidIndex() {
        return getGrootsteGeldigeVerkoopeenheidIndex();
    }

    /**
     * A unit flagged Default beats any Stuks threshold, and the last flagged one is taken. With no
     * flag, Stuks 60 and VanafStuks [1, 10, 50], the result is 2.
     */
    private int getGrootsteGeldigeVerkoopeenheidIndex() {
        for (int i = this.Eenheden.length - 1; i >= 0; i--) {
            if (this.Eenheden[i].Default)
                return i;
        }
        for (int i = this.Eenheden.length - 1; i >= 0; i--) {
            if (this.Eenheden[i].VanafStuks <= this.Stuks)
                return i;
        }
        return 0;
    }

    public static enum PartijKenmerken {
        NORMAAL,
        AANBIEDING,
        EXCLUSIEF,
        INTERESSANT,
        SUPERDEAL,
        RESTANT;
        /**
         * The code is a character sent as its int value. Any code not listed maps to NORMAAL.
         */
        public static PartijKenmerken convert(int i) {
            PartijKenmerken result;
            switch (i) {
                case 'J':
                    result = AANBIEDING;
                    break;
                case 'N':
                default:
                    result = NORMAAL;
                    break;
                case 'S':
                    result = SUPERDEAL;
                    break;
                case 'L':
                    result = EXCLUSIEF;
                    break;
                case 'R':
                    result = RESTANT;
                    break;
                case 'K':
                    result = INTERESSANT;
                    break;
            }
            return result;
        }
    }

    public class Kenmerk {
        public String Value;
        public String Label;
    }

    /**
     * VanafStuks is the lowest quantity at which the unit is picked in the searches above.
     */
    public class Verkoopeenheid {
        public String Handling;
        public int VanafStuks;
        public double Prijs;
        public String Omschrijving;
        public boolean Default;

        @Override
        public String toString() {
            // An empty Omschrijving falls back to the threshold, so ("", 10) shows as "10".
            return (this.Omschrijving.length() > 0
                    ? this.Omschrijving
                    : Integer.toString(this.VanafStuks));
        }
    }

    /**
     * Read by the default sale-unit search as the lot's total quantity.
     */
    public int Stuks; // totaal aantal
    public String Ordnr;
}
