package org.scilab.modules.shell;

/**
 * Scilab Shell Object
 */
public class ScilabShell implements Shell {

	/**
	 * Print a message to the shell
	 * @param line to print
	 */
    public void printf(String line) {
        // Every method only forwards to the static bridge and keeps no state, so all instances
        // behave alike.
        ScilabShellBridge.printf(line);
    }

    /**
     * Clear the shell screen
     */
    public void clear() {
        ScilabShellBridge.clear();
    }

    /**
     * Get the number of lines of the shell screen
     * @return number of lines
     */
    public int lines() {
        return ScilabShellBridge.lines();
    }

    /**
     * Read a line in the shell stdin
     * @return captured line
     */
    public String readLine() {
        // A null from the bridge reaches the caller unchanged.
        return ScilabShellBridge.readLine();
    }

    /**
     * Set the shell view on top of all view
     */
    public void tohome() {
        ScilabShellBridge.tohome();
    }

}
