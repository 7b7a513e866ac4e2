/*
 * Checks that the running app has the expected package name and app name, and for non-debuggable
 * builds the expected signing certificate hash. Each failed check calls ProcessKiller.kill with a
 * tag naming that check. Package and app name bytes are read from the first Context passed in and
 * kept in static fields, which checkValidations and checkName share. isGenuine returns the
 * signature result, while checkSignature acts on it directly.
 */
package app.license;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.call.ProcessKiller;

import com.elnedor.tcc.R;

import java.util.Arrays;

public final class LicenseCheck
{
	/**
	 * Expected package name as raw bytes, compared with the platform-default encoding of
	 * Context.getPackageName().
	 */
	private static final byte expectedPackage[]	= {99, 111, 109, 46, 112, 101, 114, 114, 97, 99, 111, 108, 97, 98, 115, 46,
		116, 99, 99};
	private static final byte expectedAppName[]	= {84, 105, 110, 121, 32, 67, 97, 108, 108, 32, 67, 111, 110, 102, 105,
		114, 109};
	/**
	 * Cached on first use and never refreshed, so every later call compares against the first
	 * Context's value.
	 */
	private static byte[] packageNameBytes;
	private static byte[] appNameBytes;
	private static final byte alternatePackage[]	= {99, 111, 109, 46, 112, 101, 114, 114, 97, 99, 111, 108, 97, 98, 115,
		46, 116, 99, 99, 112};
	private static final byte alternateAppName[]	= {84, 105, 110, 121, 32, 67, 97, 108, 108, 32, 67, 111, 110, 102, 105,
		114, 109, 32, 43};
	
	/**
	 * Decodes a fixed byte array with the platform default charset on each call; nothing is
	 * cached.
	 */
	public static String getMarketUrl()
	{
		return new String(new byte[] {109, 97, 114, 107, 101, 116, 58, 47, 47, 100, 101, 116, 97, 105, 108, 115, 63, 105,
			100, 61, 99, 111, 109, 46, 112, 101, 114, 114, 97, 99, 111, 108, 97, 98, 115, 46, 116, 99, 99, 112});
	}
	
	public static void checkValidations(Context context)
	{
		if (packageNameBytes == null)
		{
			packageNameBytes = context.getPackageName().getBytes();
		}
		
		// No return follows the kill call, so the remaining checks still run whenever kill
		// returns.
		if (Arrays.equals(expectedPackage, packageNameBytes) == false)
		{
			ProcessKiller.kill("SV.checkValidations.1");
		}
		
		if (appNameBytes == null)
		{
			appNameBytes = context.getString(R.string.app_name).getBytes();
		}
		
		if (Arrays.equals(appNameBytes, expectedAppName) == false)
		{
			ProcessKiller.kill("SV.checkValidations.2");
		}
		
		if (isGenuine(context) == false)
		{
			ProcessKiller.kill("SV.checkValidations.3");
		}
	}
	
	public static boolean isGenuine(Context context)
	{
		// Debuggable builds skip signature validation entirely and return true.
		boolean isDebuggable = (context.getApplicationContext().getApplicationInfo().flags
			& ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		// Check if it is a Debug Build. If not validate the signature.
		if (isDebuggable == false)
		{
			try
			{
				Signature signatures[] = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
				
				// Only the first signature is compared, by its hashCode against a fixed value; any
				// further certificates are ignored.
				if (signatures[0].hashCode() != 1936486375)
				{
					return false;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A missing package counts as a failed signature check.
				return false;
			}
		}
		
		// All Good.
		return true;
	}
	
	/**
	 * Checks only the app name, sharing the appNameBytes cache with checkValidations.
	 */
	public static void checkName(Context context)
	{
		if (appNameBytes == null)
		{
			appNameBytes = context.getString(R.string.app_name).getBytes();
		}
		
		if (Arrays.equals(appNameBytes, expectedAppName) == false)
		{
			ProcessKiller.kill("SV.checkName.1");
		}
	}
	
	/**
	 * Validate that the signature matches the release signature.
	 */
	public static void checkSignature(Context context)
	{
		boolean isDebuggable = (context.getApplicationContext().getApplicationInfo().flags
			& ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		/*
		 * Check if it is a Debug Build. If not validate the signature.
		 */
		if (isDebuggable == false)
		{
			try
			{
				Signature signatures[] = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
				// Same test as isGenuine, but a mismatch or a failed lookup calls kill with its
				// own tag instead of returning false.
				if (signatures[0].hashCode() != 1936486375)
				{
					ProcessKiller.kill("SV.checkSignature.1");
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// On error signature mismatches.
				ProcessKiller.kill("SV.checkSignature.2");
			}
		}
	}
	
	/**
	 * The dialog can be cancelled; its positive button hands the Context to BuyClickListener and
	 * its negative button only dismisses.
	 */
	public static void showBuyDialog(final Context context)
	{
		// Prepare Dialog Builder.
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setIcon(R.drawable.buy);
		dialogBuilder.setTitle(context.getString(R.string.app_name));
		dialogBuilder.setMessage(R.string.buy_message);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(context.getString(R.string.buy), new BuyClickListener(context));
		dialogBuilder.setNegativeButton(context.getString(android.R.string.no), new DismissListener());
		
		// Prepare the Dialog then show.
		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
}
