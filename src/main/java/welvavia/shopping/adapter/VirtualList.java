/*
 * Minimal indexed list contract that VirtualAdapter reads and writes through.
 */
package welvavia.shopping.adapter;

public	abstract class VirtualList<T> {
		public abstract int	size();
		public abstract T	get(int index);
		public abstract void	set(int index, T item);
		}
