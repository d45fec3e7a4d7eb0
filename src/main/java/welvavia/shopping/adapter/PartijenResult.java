/*
 * Page of Partij items; it only binds the generic page type to Partij.
 */
package welvavia.shopping.adapter;

import welvavia.shopping.Partij;

public class PartijenResult extends GetResultVirtualList<Partij> {
	}
