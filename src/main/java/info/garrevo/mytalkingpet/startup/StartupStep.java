/*
 * One startup action run through StartupTracker; execute reports whether it succeeded.
 */
package info.garrevo.mytalkingpet.startup;

public interface StartupStep {
    boolean execute();
}
