/*
 * A product group: Code identifies it, toString shows Omschrijving, and getFoto looks up the
 * cached bitmap for its Image.
 */
package welvavia.shopping;

import android.graphics.Bitmap;

import welvavia.shopping.adapter.Image;
import welvavia.shopping.adapter.ImageCache;

public class Productgroep {

    public String Code;
    public String Omschrijving;
    public Image Image;

    public Bitmap getFoto() {
        return ImageCache.getCache().get(Image.key);
    }

    @Override
    public String toString() {
        return Omschrijving;
    }

}
