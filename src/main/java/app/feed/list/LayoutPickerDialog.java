/*
 * Builds a single-choice AlertDialog from two parallel string arrays, the shown entries and the
 * layout values, which must match in order and length. The caller sets module, callback and the
 * dismiss listener on the instance before showing it; none of them is kept in the arguments. Every
 * dismissal, whether by a choice or not, is passed on to the dismiss listener.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;
import com.news.console.games.hitech.R;

import java.util.Arrays;

/**
 * Lists the article list layouts with the module's current one checked. Choosing one hands its
 * name to callback.onLayoutSelected and closes the dialog.
 */
public class LayoutPickerDialog extends DialogFragment {
    public interface Callback {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public Callback callback;
    public DialogInterface.OnDismissListener onDismissListener;

    public static LayoutPickerDialog newInstance() {
        return new LayoutPickerDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] values = getResources().getStringArray(R.array.feedui_layout_values);
        // -1 checks no entry. That happens when there is no module or when its layout is not among
        // the values. A layout equal to values[2] checks the third entry.
        int checked = module == null ? -1 : Arrays.asList(values).indexOf(module.getLayout());
        return new AlertDialog.Builder(requireActivity())
                .setSingleChoiceItems(R.array.feedui_layout_entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onLayoutSelected(values[which]);
                        }
                        // The dialog closes even when there is no callback, so a tap always ends
                        // the choice.
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
