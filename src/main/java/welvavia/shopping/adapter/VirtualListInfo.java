/*
 * List header: its id, total row Count, sections and first page.
 */
package welvavia.shopping.adapter;

public abstract class VirtualListInfo<T> {
	public long	ListId;
	public int	Count;
	public ListSection[]	Sections;
	public abstract GetResultVirtualList<T>	getItems();
	}
