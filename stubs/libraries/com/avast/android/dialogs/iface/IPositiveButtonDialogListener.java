// Stand-in for avast android-styled-dialogs, written for this app; holds only what the app calls.
package com.avast.android.dialogs.iface;

/**
 * Told when the positive button of a SimpleDialogFragment is clicked, with the dialog's request code.
 */
public interface IPositiveButtonDialogListener {

    void onPositiveButtonClicked(int requestCode);
}
