// Stand-in for androidx.viewbinding (not served by any registry here): the lookup the generated
// binding classes use.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Finds a bound view below a root. */
public final class ViewBindings {
    private ViewBindings() {
    }

    /** The first view with the id among the root's descendants, searched depth first, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int index = 0; index < group.getChildCount(); index++) {
            View view = group.getChildAt(index).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }
}
