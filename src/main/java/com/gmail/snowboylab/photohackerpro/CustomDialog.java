/*
 * Builds a dialog with the custom progress-dialog theme and the custom_dialog layout.
 */
package com.gmail.snowboylab.photohackerpro;

import android.app.Dialog;
import android.content.Context;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context , R.style.Theme_CustomProgressDialog);
		setContentView(R.layout.custom_dialog);
    }

}
