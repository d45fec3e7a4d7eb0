/*
 * Base for list items: Index is the slot in VirtualList, listId the list.
 */
package welvavia.shopping.adapter;

public abstract class VirtualItem {
	public long listId;
	/**
	 * 0 .. Count-1
	 */
	public int Index;
	}
