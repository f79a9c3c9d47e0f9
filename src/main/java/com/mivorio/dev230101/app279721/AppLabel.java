package com.mivorio.dev230101.app279721;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the label that the manifest gives one of the app's activities.
 */
public final class AppLabel {
    private AppLabel() {
    }

    /**
     * Returns the label of the activity named at activityIndex in the activity_000_classes array,
     * whose names are relative to the package. An index outside the array, or an activity the
     * package manager does not know, gives the application's label. An activity without a label
     * of its own also shows the application's label, as the package manager reports it.
     */
    public static String get(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] activityClasses = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < activityClasses.length) {
            // The array holds names relative to the package, so the package name is put in front:
            // an entry "ui.Player" becomes the package name plus ".ui.Player".
            String className = context.getPackageName() + "." + activityClasses[activityIndex];
            try {
                return packageManager.getActivityInfo(new ComponentName(context.getPackageName(), className), 0)
                        .loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException ex) {
                // Falls through to the application's label.
            }
        }
        // Reached both for an index outside the array and for an activity the package manager does
        // not know.
        return String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
    }
}
