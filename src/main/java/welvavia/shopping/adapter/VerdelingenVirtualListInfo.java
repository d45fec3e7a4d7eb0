/*
 * Partij list info that also carries a WinkelwagenHeader.
 */
package welvavia.shopping.adapter;

import welvavia.shopping.WinkelwagenHeader;

public class VerdelingenVirtualListInfo extends PartijenVirtualListInfo {
	public WinkelwagenHeader	Header;
}
