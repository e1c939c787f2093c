/*
 * Wraps a ProgressDialog that appears only after a 500 ms delay and, when cancelled by the user,
 * cancels the AsyncTask registered with setTaskToCancel. hideDialog drops a pending show, so a
 * task that ends within the delay never shows the dialog. The Handler is tied to the thread that
 * builds the spinner, so construct it on the main thread.
 */
package com.vellemex.miklead2go;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

public class ProgressSpinner {
    private ProgressDialog dialog;
    private boolean isHidden;
    private AsyncTask taskToCancel;
    Handler handler;
    public ProgressSpinner(Activity activity, String title, String description) {

        dialog= new ProgressDialog(activity);
        dialog.setMessage(description);
        dialog.setTitle(title);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.w("SPINNERDIALOG", "CANCELED DIALOG");
				// cancel(true) may interrupt the task's thread; it does nothing if no task was
				// registered.
				if (taskToCancel != null) taskToCancel.cancel(true);
			}
		});
        handler = new Handler();
    }

    public void showDialog() {
    	isHidden = false;
    	Log.w("SPINNERDIALOG", "SHOW DIALOG");
		  // A task that finishes within 500 ms calls hideDialog, which removes this runnable
		  // before it runs.
		  handler.postDelayed(new Runnable() {    // show the dialog only after a short delay
              @Override
              public void run() {
            	  try {
            		  dialog.show();
            	  } catch (WindowManager.BadTokenException e) {
            		  e.printStackTrace();
				}
              }
          }, 500);
    }
    
    public void hideDialog() {
    	Log.w("SPINNERDIALOG", "HIDE DIALOG");
    	try {
    		// Removes the pending delayed show, if any, before dismissing the dialog.
    		handler.removeCallbacksAndMessages(null);
    		dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public AsyncTask getTaskToCancel() {
		return taskToCancel;
	}

	public void setTaskToCancel(AsyncTask taskToCancel) {
		this.taskToCancel = taskToCancel;
	}
}
