/*
 * Image reference with a key and url, valid only with a non-empty key.
 */
package welvavia.shopping.adapter;

public class Image {
	public String key;
	public String url;
	
	public Boolean	isValid() {
		return key != null && key.length() > 0;
		}
	}
