package com.fennolor.lib.utility;

/**
 * Empty resource class.
 * <p><i><b>Tip:</b> This class should <b>NEVER</b> be instantiated.</i>
 */
public final class R {

    private R() {
    }

}
