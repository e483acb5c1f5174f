/*
 * Stand-in for the main application pp.jar, which is not part of this project: prints one line on
 * each output stream, removes p.txt as the loaded application would, and exits 0.
 */
import java.io.File;

public class PpStandIn {
	public static void main(String[] args) {
		System.out.println("pp.jar stand-in started with " + args.length + " argument(s)");
		System.err.println("pp.jar stand-in has nothing to load");
		new File("p.txt").delete();
	}
}
