// Stand-in for androidx.viewbinding (generated-binding runtime; its AAR is not served by the registries reached here).
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
