/*
 * Returns an identifier for the device, chosen once per process and cached in static fields.
 * ANDROID_ID is used when usable, else Build.SERIAL, else a random UUID kept in a file in the
 * app's files directory. The file is written only when absent, so its value survives restarts
 * until the app's files are removed.
 */
package info.garrevo.mytalkingpet.shared;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceId {

    private static String installationId;
    private static String deviceId;

    public static String getDeviceId(Context context) {
        if (DeviceId.deviceId == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // ANDROID_ID is skipped when null, empty or equal to one fixed value; then a non-empty
            // Build.SERIAL is used on Gingerbread and later, otherwise the installation id.
            if (androidId == null || androidId.equals("") || androidId.equalsIgnoreCase("9774d56d682e549c")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    if (Build.SERIAL != null && !Build.SERIAL.equals("")) {
                        DeviceId.deviceId = Build.SERIAL;
                    } else {
                        DeviceId.deviceId = DeviceId.getInstallationId(context);
                    }
                } else {
                    DeviceId.deviceId = DeviceId.getInstallationId(context);
                }
            } else {
                DeviceId.deviceId = androidId;
            }
        }
        return DeviceId.deviceId;
    }

    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // Reads the whole file and decodes it with the platform default charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationId(File installFile) throws IOException {
        FileOutputStream out = new FileOutputStream(installFile);
        // A 36-character random UUID string.
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());

        out.close();
    }

    /**
     * Synchronized so concurrent callers don't both create the file; read or write failures
     * surface as RuntimeException.
     */
    public synchronized static String getInstallationId(Context context) {
        if (DeviceId.installationId == null) {
            File installFile = new File(context.getFilesDir(), "INSTALLATION_ID");
            try {
                if (!installFile.exists()) {
                    writeInstallationId(installFile);
                }
                DeviceId.installationId = readFile(installFile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return DeviceId.installationId;
    }
}
