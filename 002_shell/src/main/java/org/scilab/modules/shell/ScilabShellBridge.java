package org.scilab.modules.shell;

/**
 * ScilabShellBridge class
 * Static bridge used by ScilabShell
 */
public class ScilabShellBridge {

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
	public static void printf(String line) { }

    /**
	 * Clear the shell view
	 */
	public static void clear() { }

    /**
     * Get the number of lines of the shell screen
     * @return number of lines
     */
	public static int lines() { return 0; }

    /**
     * Read a line in the shell stdin
     * @return captured line
     */
	public static String readLine() { return null; }

	/**
     * Set the shell view on top of all view
     */
	public static void tohome() { }

}
