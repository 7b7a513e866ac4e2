/*
 * Negative-button handler for the clear confirmation; it cancels only the alert it is attached to,
 * leaving the call log open.
 */
package app.calllog;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

  CancelClickListener(final CallLogDialog parent) { super(); dialog = parent; }

  /** The parent dialog. */
  final CallLogDialog dialog;

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    dialog.cancel();
  }

}
