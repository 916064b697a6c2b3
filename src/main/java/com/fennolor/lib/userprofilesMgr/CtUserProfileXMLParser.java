/*
 * Contract for parsing a list of profile items and writing a single item.
 */
package com.fennolor.lib.userprofilesMgr;

import java.util.List;

public interface CtUserProfileXMLParser
{
	public List<CtUserProfileItem> parse();
	public void write(final CtUserProfileItem item);
}
