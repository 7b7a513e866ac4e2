/*
 * Click listener that closes the dialog whose button was pressed, whichever button it was.
 */
package app.license;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(final DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
