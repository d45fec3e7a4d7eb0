/*
 * Keeps decoded bitmaps in memory under string keys, shared through one lazily created instance.
 * add decodes a stream; if decoding runs out of memory, it evicts half of the entries and decodes
 * again from the start of the stream. get stamps an entry with a rising counter, and cleanup
 * evicts the entries with the lowest stamps first.
 */
package welvavia.shopping.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class ImageCache {
	static ImageCache	instance;
	
	HashMap<String,CacheImage>	lookup = new HashMap<String,CacheImage>();
	LinkedList<CacheImage>	list = new LinkedList<CacheImage>();
	
	/**
	 * Incremented by each hit in get, so a higher timeid means the entry was read more recently.
	 */
	long timeidCounter = 0;
	
	public static ImageCache	getCache() {
		if (instance == null) {
			instance = new ImageCache();
			}
		return instance;
		}

	ImageCache() {
		}
	
	public Bitmap	get(String key) {
		CacheImage ci = lookup.get(key);
		if (ci != null)
			ci.timeid = ++timeidCounter;
		return ci != null ? ci.bitmap : null;
		}
	
	public Bitmap	add(String key, InputStream input) throws Exception {
		Bitmap bitmap;
		// Marked at the start, so the retry after cleanup reads the image from its first byte.
		input = new BufferedInputStream(input);
		input.mark(Integer.MAX_VALUE);
		try {
			bitmap = BitmapFactory.decodeStream(input);
			Log.d("ImageCache", "bitmap ingelezen ("+ key + ")");
			}
		catch (OutOfMemoryError oome) {
			cleanup();
			input.reset();
			bitmap = BitmapFactory.decodeStream(input);
			Log.d("ImageCache", "bitmap ingelezen ("+ key + ")");
			}
		// decodeStream returns null when it cannot decode the data, and that case is reported as
		// an exception.
		if (bitmap == null)
			throw new Exception("No space for image?");
		CacheImage ci = new CacheImage();
		ci.bitmap = bitmap;
		ci.key = key;
		lookup.put(key, ci);
		// A new entry starts at 0, below any entry that has been read, so it is among the first
		// evicted until it is read.
		ci.timeid = 0;
		list.add(ci);
		
		return bitmap;
		}
	
	public void cleanup() {
		Collections.sort(list,  new Comparator<CacheImage>() {
			@Override public int compare(CacheImage lhs, CacheImage rhs) {
				if (lhs.timeid < rhs.timeid)
					return -1;
				if (lhs.timeid > rhs.timeid)
					return 1;
				return 0;
				}
			});
		
		// Half, rounded down: 5 entries remove 2, and a single entry removes none.
		int nrToClean = list.size() / 2;
		while (nrToClean-- > 0) {
			CacheImage img = list.poll();
			lookup.remove(img.key);
			// recycle frees the pixel memory, so a Bitmap returned earlier for this key can no
			// longer be drawn.
			img.bitmap.recycle();
			img.bitmap = null;
			}
		}
	
	class CacheImage {
		long	timeid;
		Bitmap	bitmap;
		String	key;
		}
	}
