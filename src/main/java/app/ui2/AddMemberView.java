/*
 * Bottom sheet that adds a ledger member from a typed name and a randomly generated avatar key.
 * The constructor seeds a random avatar, both image buttons regenerate it, and the confirm button
 * and the keyboard's Done action both go through submit. submit checks the name, disables the
 * confirm button and hands the insert to TaskRunner. The task posts an event on success and
 * returns the id to the main thread, where onMemberAdded either closes the sheet and runs the
 * callback or re-enables the button with an error.
 */
package app.ui2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevan.mutongji.R;

import app.db.BillDatabase;

import ledger.FormState;

import org.greenrobot.eventbus.EventBus;

import hashing.DataHash;

import events.InvokeEvent;

import app.util.ThemeColors;
import app.util.TaskRunner;

import app.ui.ImageUtils;

public final class AddMemberView extends BottomSheetView {
    public final Runnable onAdded;
    public final FormState form = new FormState();
    public EditText nameInput;
    public ImageView randomizeButton;
    public TextView confirmButton;


    /**
     * The superclass constructor inflates the layout and calls bindContent before this class's
     * field initializers run, so form is still null during that call. That is why the first random
     * avatar is generated here, after super returns. The view fields set in bindContent keep their
     * values because they have no initializers.
     */
    public AddMemberView(Context context, int themeColor, Runnable onAdded) {
        super(context, R.layout.view_add_member);
        this.onAdded = onAdded;
        ThemeColors.applyTintedText(confirmButton, themeColor);
        refreshRandomName();
    }

    @Override
    public void bindContent(View content) {


        nameInput = content.findViewById(R.id.name_input);
        randomizeButton = content.findViewById(R.id.avatar_image);
        confirmButton = content.findViewById(R.id.confirm_button);

        randomizeButton.setOnClickListener(this::onRandomizeClicked);
        View nextButton = content.findViewById(R.id.refresh_button);
        nextButton.setOnClickListener(this::onRegenerateClicked);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        nameInput.setOnEditorActionListener(this::onEditorAction);
    }

    private void onRandomizeClicked(View view) {
        refreshRandomName();
    }

    private void onRegenerateClicked(View view) {
        refreshRandomName();
    }

    private void onConfirmClicked(View view) {
        submit();
    }

    /**
     * Only the keyboard's Done action submits; returning false for any other action leaves it to
     * the default handling.
     */
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
        submit();
        return true;
    }

    public final void refreshRandomName() {
        // The key is stored on the form so that the image loader and submit read the same value.
        form.imageUrl = "random://" + DataHash.randomHash();
        ImageUtils.loadItemImage(randomizeButton, form);
    }

    public final void submit() {
        // The button stays disabled while an insert is in flight, so a second tap or Done press
        // during that time does nothing.
        if (!confirmButton.isEnabled()) return;
        String name = nameInput.getText().toString().trim();
        // The avatar key is captured now, so regenerating after submitting does not change what
        // gets saved.
        String avatarKey = form.imageUrl;
        // A name made only of spaces trims to empty and is rejected here, with no database call.
        if (name.isEmpty()) {
            nameInput.setError(getContext().getText(R.string.name_required));
            nameInput.requestFocus();
            return;
        }
        confirmButton.setEnabled(false);
        TaskRunner.submitCached(() -> addMember(name, avatarKey));
    }

    public final void addMember(String name, String avatarKey) {
        BillDatabase db = BillDatabase.getInstance();
        // onMemberAdded reads a positive id as a new member, 0 as an existing name and anything
        // else as a failed insert.
        long memberId = db.insertMemberIfAbsent(name, avatarKey);
        if (memberId > 0) {
            EventBus.getDefault().post(new InvokeEvent("auto_member_added", memberId));
        }
        // The result goes back to the main thread because the views may only be touched there; the
        // event above is posted only for a new member.
        TaskRunner.postToMain(() -> onMemberAdded(memberId));
    }

    public final void onMemberAdded(long memberId) {
        if (memberId > 0) {
            dismiss();
            onAdded.run();
        } else if (isAttachedToWindow()) {
            confirmButton.setEnabled(true);
            // Example: memberId 0 shows member_exists, while -1 shows add_member_failed.
            nameInput.setError(getContext().getText(
                    memberId == 0 ? R.string.member_exists : R.string.add_member_failed));
        }
    }
}
