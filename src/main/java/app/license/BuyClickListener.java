/*
 * Dialog button handler that views the URL LicenseCheck.getMarketUrl returns, started from the
 * stored context; it does not check which button was pressed.
 */
package app.license;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Positive button of the buy dialog; opens the market page of the full version.
 */
final class BuyClickListener implements DialogInterface.OnClickListener
{
	final Context context;

	BuyClickListener(final Context context)
	{
		this.context = context;
	}

	@Override
	public final void onClick(final DialogInterface dialog, int which)
	{
		// Any failure, such as no activity for the URL, is logged rather than thrown to the
		// dialog.
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(LicenseCheck.getMarketUrl()));
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Log.e("LicenseCheck", "Error opening market.", e);
		}
	}
}
