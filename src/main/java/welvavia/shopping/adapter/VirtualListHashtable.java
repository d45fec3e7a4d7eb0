/*
 * Sparse VirtualList: its size is fixed by the constructor, while only loaded items are stored, so
 * get returns null for any index not yet set.
 */
package welvavia.shopping.adapter;

import java.util.Hashtable;

public class VirtualListHashtable<T>	extends VirtualList<T> {
		int	count;
		Hashtable<Integer,T>	lookup;
		
		public VirtualListHashtable(int count) {
			this.count = count;
			lookup = new Hashtable<Integer,T>();
			}
		
		@Override public int	size() {
			return count;
			}
		@Override public T	get(int index) {
			return lookup.get(index);
			}
		public void	set(int index, T item) {
			// Null is ignored, so set never clears a slot once it is filled.
			if (item != null)
				lookup.put(index, item);
			}
		}
