/*
 * Builds a single-choice alert dialog that offers two back-button actions, preselects the one
 * currently stored in AppSettings, and on a tap passes the chosen action type to the listener and
 * dismisses itself. The constructor only creates the dialog, so callers show it through the dialog
 * field.
 */
package com.lanlazo.kohlrabi.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.StringResources;

public final class BackButtonDialog {
    /**
     * Created by the constructor but never shown here; callers call show() on it.
     */
    AlertDialog dialog;

    public BackButtonDialog(final Context context, final BackButtonListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(StringResources.getInstance().getString(R.string.setting_back_button_title));

        // Row 0 means close and row 1 means minimize. Any stored action type other than the close
        // type preselects row 1, so an unrecognised stored value also shows as minimize.
        builder.setSingleChoiceItems(new CharSequence[]{
                        "Close",
                        "Minimize"
                }, AppSettings.getInstance().getBackButtonActionType() != AppSettings.getInstance().BUTTON_ACTION_TYPE_CLOSE ? 1 : 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts at the close type, so an index outside 0 and 1 still reports
                        // close.
                        int actionType = AppSettings.getInstance().BUTTON_ACTION_TYPE_CLOSE;
                        switch (which) {
                            case 0:
                                actionType = AppSettings.getInstance().BUTTON_ACTION_TYPE_CLOSE;
                                break;
                            case 1:
                                actionType = AppSettings.getInstance().BUTTON_ACTION_TYPE_MINIMIZE;
                                break;
                            default:
                                break;
                        }

                        listener.onSelected(actionType);
                        dialog.dismiss();
                    }
                }
        );

        this.dialog = builder.create();
    }

    public interface BackButtonListener {
        void onSelected(int actionType);
    }
}
