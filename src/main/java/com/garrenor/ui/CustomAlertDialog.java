/*
 * AlertDialog using the TransBgDialog style by default, or a caller-given theme.
 */
package com.garrenor.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.garrenor.yuexinba.R;

public class CustomAlertDialog extends AlertDialog {
	
	public CustomAlertDialog(Context context) {
		super(context, R.style.TransBgDialog);
	}
	
	public CustomAlertDialog(Context context, int theme){
	    super(context, theme);
	}

}
