/*
 * Shows an AlertDialog with the update_dialog layout as soon as it is constructed, holding an
 * update text view and OK and Cancel buttons. setMessage fills the text. The buttons call
 * whichever listener was set, so both listeners must be registered before a tap. closeDialog
 * cancels the dialog.
 */
package com.cj.qhyb.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cj.qhyb.R;

public class UpdateDialog {

	selectOkListener ok_listener;
	selectCancelListener cancel_listener;
	TextView update_content;

	AlertDialog dlg;
	Window window;

	public UpdateDialog(Context context) {
		dlg = new AlertDialog.Builder(context).create();
		// The dialog is shown before its window content is set, so the custom layout replaces
		// AlertDialog's own content rather than being overwritten on first show.
		dlg.show();
		window = dlg.getWindow();
		window.setContentView(R.layout.update_dialog);
		
		update_content = (TextView) window.findViewById(R.id.update_content);

		Button ok = (Button) window.findViewById(R.id.update_id_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ok_listener.selectOk();
			}
		});

		Button cancel = (Button) window.findViewById(R.id.update_id_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel_listener.selectCancel();
			}
		});

	}

	public void closeDialog() {
		dlg.cancel();
	}

	public void setMessage(String msg) {
		update_content.setText(msg);
	}

	public void setSelectOkListener(selectOkListener selectOkListener) {
		ok_listener = selectOkListener;
	}

	public void setSelectCancelListener(
			selectCancelListener selectCancelListener) {
		cancel_listener = selectCancelListener;
	}

	public interface selectOkListener {
		void selectOk();
	}

	public interface selectCancelListener {
		void selectCancel();
	}

}
