/*
 * Runs the launcher, then exits the JVM once launch returns.
 */
package app.launcher;

public class ps01startrun {
	
	public static void main(String[] args) {
		Launcher.launch();
		
		System.exit(0);
	}
}
