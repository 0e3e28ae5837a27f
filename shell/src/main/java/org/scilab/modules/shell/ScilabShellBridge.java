package org.scilab.modules.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * ScilabShellBridge class
 * Static bridge used by ScilabShell
 */
public class ScilabShellBridge {

	private static InputStream inputSource;
	private static BufferedReader input;

	/**
     * Protected constructor to prevent to create a ScilabShellBridge object
     */
	protected ScilabShellBridge() {
		// Throwing here also fails every subclass constructor, since each must call this one, so
		// the class is used only through its static methods.
		throw new UnsupportedOperationException();
	}
	
    /**
     * Print a message to the shell
     * @param line to print
     */
	public static void printf(String line) {
		System.out.println(line);
		System.out.flush();
	}

    /**
	 * Clear the shell view
	 */
	public static void clear() {
		System.out.print("\033[H\033[2J");
		System.out.flush();
	}

    /**
     * Get the number of lines of the shell screen
     * @return number of lines
     */
	public static int lines() {
		String rows = System.getenv("LINES");
		if (rows == null || rows.isEmpty()) {
			try {
				Process stty = new ProcessBuilder("stty", "size")
					.redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/tty"))).start();
				String size = new String(stty.getInputStream().readAllBytes()).trim();
				rows = stty.waitFor() == 0 ? size.split("\\s+")[0] : null;
			} catch (IOException | InterruptedException | RuntimeException e) {
				rows = null;
			}
		}
		try {
			return rows == null ? 0 : Integer.parseInt(rows.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

    /**
     * Read a line in the shell stdin
     * @return captured line
     */
	public static synchronized String readLine() {
		if (input == null || inputSource != System.in) {
			inputSource = System.in;
			input = new BufferedReader(new InputStreamReader(inputSource, Charset.defaultCharset()));
		}
		try {
			return input.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	/**
     * Set the shell view on top of all view
     */
	public static void tohome() {
		System.out.print("\033[H");
		System.out.flush();
	}

}
