package com.cynorio.ui.fragment.dialog;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.cynorio.App;

/**
 * Base for the app's dialogs: gives them the application object once attached.
 */
public class BaseDialogFragment extends DialogFragment {
    App app;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app = (App) context.getApplicationContext();
    }
}
