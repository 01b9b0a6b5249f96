/*
 * Dialog button listener; moveTaskToBack(true) sends the whole task to the background without
 * finishing the activity.
 */
package app.webview;

import android.content.DialogInterface;

import online.pellaren.game.MainActivity;

/** Moves the activity's task to the back when the dialog button is clicked. */
public final class ExitDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.moveTaskToBack(true);
    }
}
