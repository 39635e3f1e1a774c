/*
 * A dialog with the progress theme and layout that ignores the back key.
 */
package com.gmail.snowboylab.photohackerpro;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context) {
        super(context , R.style.Theme_CustomProgressDialog);
		setContentView(R.layout.custom_progress_dialog);
    }
    
    @Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // Not passing back presses on to Dialog stops the back key from dismissing it.
            return false;
        } else {
            return super.onKeyDown( keyCode, event );
        }
    }

}
