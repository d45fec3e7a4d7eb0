/*
 * List info for Partij rows; getItems returns the Items field, so VirtualAdapter.setListInfo
 * stores that first page.
 */
package welvavia.shopping.adapter;

import welvavia.shopping.Partij;

public class PartijenVirtualListInfo extends VirtualListInfo<Partij> {
	public PartijenResult Items;
	
	public String Celcod;
	public String Voorcod;
	public String Opmerking;
	public Partij partij;
	
	@Override
	public GetResultVirtualList<Partij> getItems() {
		return Items;
		}
	}
