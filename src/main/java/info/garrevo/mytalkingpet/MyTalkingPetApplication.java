/*
 * Keeps one PermissionStatus per process on the Application object. PermissionStates.initStatus
 * writes it and buildStatus reads it back.
 */
package info.garrevo.mytalkingpet;

import android.app.Application;

import info.garrevo.mytalkingpet.permissions.PermissionStatus;

/**
 * The application object. It keeps the permission status that the startup and refresh tasks
 * build, for the screens to read while the process lives.
 */
public class MyTalkingPetApplication extends Application {

    /**
     * Null until initStatus has run; buildStatus then hands out a fresh status instead.
     */
    private PermissionStatus permissionStatus;

    public PermissionStatus getPermissionStatus() {
        return permissionStatus;
    }

    public void setPermissionStatus(PermissionStatus permissionStatus) {
        this.permissionStatus = permissionStatus;
    }
}
