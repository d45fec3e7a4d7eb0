/*
 * Named section entry; toString returns Id, so text built from the object shows the Id.
 */
package welvavia.shopping.adapter;

public class ListSection {
	/**
	 * 0 .. Count-1
	 */
	public int Index;
	public String Id;
	
	@Override
	public String toString() {
		return Id;
		}
	}
