/*
 * Stock entry with a code, description, image and product groups. getFoto looks up the bitmap in
 * ImageCache by Image.key; toString returns Omschrijving.
 */
package welvavia.shopping;

import android.graphics.Bitmap;

import welvavia.shopping.adapter.Image;
import welvavia.shopping.adapter.ImageCache;

import java.util.ArrayList;

public class Voorraad {
	public String Code;
	public String Omschrijving;
	public Image Image;
	public String DefaultCelcod;
	public ArrayList<Productgroep> Productgroepen = new ArrayList<Productgroep>();
	
	public Bitmap getFoto() {
		return ImageCache.getCache().get(this.Image.key);		
	}
	
	@Override
	public String toString() {
		return this.Omschrijving;
	}
}
