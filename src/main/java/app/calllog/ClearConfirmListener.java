/*
 * Positive-button handler for the clear confirmation; it calls clearLog on the call log dialog it
 * was built with.
 */
package app.calllog;

import android.content.DialogInterface;

final class ClearConfirmListener implements DialogInterface.OnClickListener {

  ClearConfirmListener(final CallLogDialog parent) { super(); dialog = parent; }

  /** The parent dialog. */
  final CallLogDialog dialog;

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    this.dialog.clearLog();
  }

}
