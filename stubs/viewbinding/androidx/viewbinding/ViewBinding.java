// Stand-in for androidx.viewbinding (not served by any registry here): the one member the
// generated binding classes use.
package androidx.viewbinding;

import android.view.View;

/** A binding that holds the views of one layout. */
public interface ViewBinding {
    /** The root view of the bound layout. */
    View getRoot();
}
