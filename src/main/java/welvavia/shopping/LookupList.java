/*
 * Read-only list that also supports lookup by key. Items are kept in insertion order in list and
 * also keyed in a Hashtable. get(int) reads by position and getByKey reads by key.
 */
package welvavia.shopping;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;

public class LookupList <K, V> extends AbstractList<V> {
	Hashtable<K, V> lookup = new Hashtable<K, V> ();
	public ArrayList<V> list = new ArrayList<V> ();
	
	public V get (int location) {
		return list.get(location);
	}

	@Override
	public int size() {
		return list.size();
	}
	
	public void add (K key, V item) throws Exception
	{
		// A duplicate key throws before either collection changes, so list and lookup stay in
		// step. Hashtable also rejects null keys and items.
		if (lookup.containsKey(key)) {
			throw new Exception ("key already known");
		}
		
		lookup.put(key, item);
		list.add(item);
	}
	
	public V getByKey (K key) {
		return lookup.get(key);
	}
};
