package info.garrevo.mytalkingpet.permissions;

/**
 * The views that follow the permission status.
 */
public interface PermissionsContract {

    /**
     * A view subscribed to status changes. The paid status never changes, so it is told nothing.
     */
    interface ViewCallback {
    }
}
