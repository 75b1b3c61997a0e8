/*
 * Builds a task that runs a license check through the licensing library and maps its three
 * callback outcomes onto the task's exits. The activity is held weakly and read again inside the
 * callbacks. A checker is created only if the activity still exists when the task enters. On a
 * denial the task asks the activity to finish, which StartupActivity honours when its startup list
 * completes.
 */
package info.garrevo.mytalkingpet.startup;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import info.garrevo.mytalkingpet.shared.DeviceId;
import info.garrevo.mytalkingpet.shared.task.Task;

import java.lang.ref.WeakReference;

public class LicenseTaskFactory {

    // Generate 20 random bytes, and put them here.
    private static final byte[] salt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public static Task<Void,Void> createLicenseTask(StartupActivity activity) {
        // use a weak activity reference in case the user navigates away from this activity
        // and the garbage collector must release it
        final WeakReference<StartupActivity> activityRef = new WeakReference<>(activity);
        return new Task<Void, Void>("play license checking") {
            // Assigned before checkAccess, so the callbacks can reach it to release it.
            private LicenseChecker checker;
            private LicenseCheckerCallback callback;

            @Override
            protected void enter(Void arg) {
                checkLicense(arg);
            }

            protected void checkLicense(Void arg) {
                StartupActivity activity = activityRef.get();
                if (null != activity) {
                    String deviceId = DeviceId.getDeviceId(activity);
                    callback = new LicenseCheckerCallback() {
                        @Override
                        public void allow(int responseCode) {
                            // Every branch that exits releases the checker first.
                            checker.onDestroy();
                            exitSuccessfully(null);
                        }

                        @Override
                        public void dontAllow(int responseCode) {
                            // 291: retry response
                            if (responseCode != 291) {
                                // Only other codes reach here; for the retry code the callback
                                // returns without exiting, so the task stays entered.
                                StartupActivity activity = activityRef.get();
                                if (null != activity) {
                                    // Opens the URL carried by the last licensing response, using
                                    // the activity as context.
                                    checker.followLastLicensingUrl(activity);
                                    // The flag makes navigateToTemplates close the activity
                                    // instead of opening templates once the startup list
                                    // completes.
                                    activity.requestFinish();
                                }
                                checker.onDestroy();
                                exitWithError("play licensing request denied");
                            }
                        }

                        @Override
                        public void applicationError(int reason) {
                            checker.onDestroy();
                            exitWithError("mistake made with licensing library");
                        }
                    };

                    checker = new LicenseChecker(activity, new ServerManagedPolicy(activity, new AESObfuscator(salt, activity.getPackageName(), deviceId)), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                    checker.checkAccess(callback);
                }
            }
        };
    }
}
