/*
 * Binds a coordinator-rooted sheet layout that contains a row layout, a MemberSplitEditor and an
 * action row. bind resolves three ids in order and throws on the first one missing; the inflate
 * overloads inflate the layout before calling bind. The root is cast to CoordinatorLayout and
 * stored as both coordinatorLayout and sheetRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.sheets.MemberSplitEditor;

// View binding for layout R.layout.I.
public final class MemberSplitSheetBinding implements ViewBinding {
    @NonNull
    public final CoordinatorLayout coordinatorLayout;

   @NonNull
    public final LinearLayout actionRow;

   @NonNull
    public final MemberSplitEditor editor;

   @NonNull
    public final LinearLayout rowRoot;

   @NonNull
    public final CoordinatorLayout sheetRoot;

   /**
    * Each id is stored in i before its lookup, so a null result leaves the failing id for the
    * message. If R.id.c5 and R.id.c6 resolve but R.id.d6 does not, the message names R.id.d6. The
    * root is cast only after all three children exist.
    */
   @NonNull
    public static MemberSplitSheetBinding bind(@NonNull View rootView) {
        int i = R.id.c5;
        LinearLayout rowRoot = ViewBindings.findChildViewById(rootView, i);
        if (rowRoot != null) {
            i = R.id.c6;
            MemberSplitEditor editor = ViewBindings.findChildViewById(rootView, i);
            if (editor != null) {
                i = R.id.d6;
                LinearLayout actionRow = ViewBindings.findChildViewById(rootView, i);
                if (actionRow != null) {
                    CoordinatorLayout sheetRoot = (CoordinatorLayout) rootView;
                    return new MemberSplitSheetBinding(sheetRoot, rowRoot, editor, actionRow, sheetRoot);
                }
            }
        }
        // Converts the failing id into its resource name for the exception text.
        String rootViewMissingId = rootView.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(rootViewMissingId));
    }

   @NonNull
    public static MemberSplitSheetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

   /**
    * parent only supplies layout params during inflation; the view joins parent only when
    * attachToParent is true, which needs a non-null parent.
    */
   @NonNull
    public static MemberSplitSheetBinding inflate(
            @NonNull LayoutInflater inflater,
           @Nullable ViewGroup parent,
            boolean attachToParent) {
        View rootView = inflater.inflate(R.layout.I, parent, false);
        if (attachToParent) {
            parent.addView(rootView);
        }
        return bind(rootView);
    }

    public MemberSplitSheetBinding(
            @NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout rowRoot,
            @NonNull MemberSplitEditor editor, @NonNull LinearLayout actionRow,
            @NonNull CoordinatorLayout sheetRoot) {
        this.coordinatorLayout = coordinatorLayout;
        this.rowRoot = rowRoot;
        this.editor = editor;
        this.actionRow = actionRow;
        this.sheetRoot = sheetRoot;
    }

   @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return coordinatorLayout;
    }
}
