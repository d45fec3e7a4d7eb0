/*
 * One page of loaded items, tagged with the id of its list.
 */
package welvavia.shopping.adapter;

import java.util.List;

public abstract class GetResultVirtualList<T> {
	public long ListId;
	public List<T> Items;
	};
