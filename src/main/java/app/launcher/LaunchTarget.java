/*
 * Marks the launcher's package: Launcher.launch creates one only to take its class name.
 */
package app.launcher;

final class LaunchTarget {
}
