/*
 * Stand-in for the phone's home screen under Robolectric: it resolves this package's MAIN/LAUNCHER
 * activity through the PackageManager, starts it, prints the rows that the settings screen shows
 * (title and summary), then ends. Run it with the README's start command.
 */
package phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

  /** The intent of this package's MAIN/LAUNCHER activity, resolved through the PackageManager. */
  public static Intent home(Context context) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ResolveInfo home = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
    return intent.setClassName(context, home.activityInfo.name);
  }

  @Test
  public void start() throws Exception {
    PhoneStandIn.install();
    Intent intent = home(RuntimeEnvironment.getApplication());
    String name = intent.getComponent().getClassName();
    Activity activity = Robolectric.buildActivity(
        Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    System.out.println("Started " + name);
    print(((PreferenceActivity) activity).getPreferenceScreen(), "");
  }

  private static CharSequence text(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText();
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      CharSequence text = text(((ViewGroup) view).getChildAt(i));
      if (text != null) {
        return text;
      }
    }
    return null;
  }

  private static void print(PreferenceGroup group, String indent) {
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference row = group.getPreference(i);
      CharSequence title = row.getTitle();
      if (title == null) {
        // A row such as the logo sets its title only on its own view.
        title = text(row.getView(null, null));
      }
      System.out.println(indent + (row.isEnabled() || row instanceof PreferenceCategory ? "" : "(off) ") + title
          + (row.getSummary() == null ? "" : " | " + row.getSummary()));
      if (row instanceof PreferenceGroup) {
        print((PreferenceGroup) row, indent + "    ");
      }
    }
  }
}
