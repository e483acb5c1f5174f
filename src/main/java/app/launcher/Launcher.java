/*
 * Starts the main application jar in a separate JVM, guarding startup with marker files in the
 * working directory. launch stops if p.txt already exists, needs pp.jar and pc.txt, and then
 * writes p.txt itself. A pending update (wpp.jar together with pf.txt) replaces pp.jar before the
 * start, and zsetup.txt gets a default value when it is absent. Two StreamLogger threads drain the
 * child's output while launch waits for the child to exit.
 */
package app.launcher;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

public final class Launcher {
	/**
	 * Filled at the start of launch; showError passes dialogOptions as both the button list and
	 * the initial value, so its dialog shows a single "EXIT" button.
	 */
	private static String[] dialogOptions = new String[1];
	private static String[] dialogInitial = new String[1];
	
	public static void launch() {
		File file = new File("u.txt");
		Process process = null;
		dialogOptions[0] = "EXIT";
		dialogInitial[0] = "CONTINUE";
		
		// the result of this check is not used
		file.exists();
		
		// check if just running
		if ((file = new File("p.txt")).exists()) {
			String msg = "ERROR Easy Mailouts is already being loaded";
			
			showError(msg);
			
			return;
		}

		// pp.jar and pc.txt must exist before I start
		
		File setupFile = new File("pc.txt");
		
		
		File appFile = new File("pp.jar");
		
		if (!setupFile.exists() || !appFile.exists()) {
			String msg = "ERROR on download Easy Mailouts setup";
			String htm = msg+"<BR>";
			
			htm += "<A href=http://downloads.example/download>Download link</A>";
					
			showError(msg);
			
			// Overwrites error.htm with the message and a download link, then opens it in the
			// desktop browser; a browse failure is ignored.
			writeFile("error.htm", "<HTML><HEAD><TITLE>ERROR</TITLE>"+
				"</HEAD><BODY>"+
				"<font size=+1 color=red>"+htm+"</BODY></HTML>");
			
			try {
				Desktop.getDesktop().browse(new File("error.htm").toURI());
			} catch (IOException ioe) {
			}
			
			deleteFile("p.txt");
			
			return;
		} else {
			writeFile("p.txt", "x");
		}
		
		// update of application mechanism

		//  to make update is necessary file wpp.jar and file pf.txt
		
		File updateJar = new File("wpp.jar");
		
		boolean renameUpdOk = false;
		int testUpd = 0;
		
		// An update is applied only when both wpp.jar and the pf.txt flag exist; a wpp.jar on its
		// own is deleted.
		if (updateJar.exists()) {
			File updateFlag = new File("pf.txt");
			
			if (updateFlag.exists()) {
				testUpd = 1;
	
				// wpp.jar replaces pp.jar in one step, so a failed move leaves the old pp.jar in place
				try {
					Files.move(updateJar.toPath(), appFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
					renameUpdOk = true;
				} catch (IOException ioe) {
				}
			} else {
				deleteFile("wpp.jar");
			}
		}
		
		if (testUpd==1) {
			// After a failed rename, the update files and the busy marker are all removed, so the
			// next start does not retry this update.
			if (!renameUpdOk) {
				String msg = "ERROR failed to update Rasy Mailouts release";
				
				showError(msg);
	
				deleteFile("wpp.jar");
				deleteFile("pf.txt");
				deleteFile("p.txt");
				
				return;
			} else {
				deleteFile("pf.txt");
			}
		}
		
		file = new File("zsetup.txt");
		
		if (!file.exists()) {
			writeFile("zsetup.txt", "354.0");
		}

		LaunchTarget launchTarget;
		
		// locate the directory this package is loaded from
		file = new File((launchTarget=new LaunchTarget()).getClass().getName()+".class");
		
		String path = file.getAbsolutePath();
		
		// Keeps the path up to the class name, so C:\dir\app.launcher.LaunchTarget.class becomes
		// C:/dir/ once backslashes are swapped.
		path = path.substring(0, path.indexOf(launchTarget.getClass().getName()));
		path = replaceChar('\\', "/", path);

		String appKey = "xdef12)Jg!!"+
			"dE7:Fd"+"wNpjvm";
		
		String[] arrCmd = new String[4];
		
		int i = 0;
		
		arrCmd[i++] = "java";
		arrCmd[i++] = "-jar";
		arrCmd[i++] = path+"pp.jar";

		arrCmd[i++] = appKey;
		
		// Each stream is read on its own thread so a full pipe cannot stall the child, and waitFor
		// blocks until the child exits and both streams are logged; an error is shown and p.txt
		// removed.
		try {
			Runtime rt = Runtime.getRuntime();
			
			process = rt.exec(arrCmd);
			
			StreamLogger errorGobbler = new 
	            StreamLogger(process.getErrorStream(), 
	                    "ERR");            
	            
	        StreamLogger outputGobbler = new 
	            StreamLogger(process.getInputStream(), 
	                    "OUT");
	            
	        errorGobbler.start();
	        outputGobbler.start();

			process.waitFor();
			errorGobbler.join();
			outputGobbler.join();
		} catch (Throwable t) {
			showError("ERROR on start of Easy Mailouts");
			
			deleteFile("p.txt");
		}
	}
	
	private static void writeFile(String pnFile, String str) {
		
		try {
			FileWriter fstream = new FileWriter(pnFile);
			 BufferedWriter out = new BufferedWriter(fstream);
			 
			 out.write(str);
			 
			 out.close();
		} catch (IOException ioe) {
			
		} catch (SecurityException se) {
			
		}
	}
	
	private static void showError(String msg) {
		JOptionPane.showOptionDialog(null, msg,
        		"ERROR", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
        		null, dialogOptions, dialogOptions);
	}
	
	private static boolean deleteFile(String pnFile) {
		boolean success = false;
		
		File fdel = new File(pnFile);
		
		success = fdel.delete();
		
		return success;
	}
	
	/**
	 * Builds a new string, swapping each pchSrc for pstrDest, so "a\b" with '\\' and "/" gives
	 * "a/b".
	 */
	private static String replaceChar(char pchSrc, String pstrDest, String pstrValue) {
		String result = "";
		
		for (int i=0; i<pstrValue.length(); i++) {
			char ch;
			
			if ((ch=pstrValue.charAt(i))==pchSrc) {
				result += pstrDest;
			} else {
				result += ch;
			}
		}
		
		return result;
	}
}
