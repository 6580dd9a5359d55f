package com.obvarex.android.chinawalking;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows whatever Dialog was handed in through setDialog.
 */
public class ErrorDialogFragment extends DialogFragment {
    private Dialog mDialog = null;

    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null if setDialog was never called, as after the system recreates this fragment: then
        // nothing is shown and the fragment goes.
        if (mDialog == null) {
            setShowsDialog(false);
            dismiss();
        }
        return mDialog;
    }
}
