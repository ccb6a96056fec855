package cz.zenrario.mobiles5;

import android.widget.AdapterView;

/**
 * Serves as long-click listener and supplies header list values and colors.
 */
public class ActDocument extends ActProdSel implements AdapterView.OnItemLongClickListener, OnHeaderListGetValueListener, OnHeaderListGetColorListener {
    // Rethrows any Throwable without requiring a checked-exception declaration.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T)t; }
}
