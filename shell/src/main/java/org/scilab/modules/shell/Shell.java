package org.scilab.modules.shell;

/**
 * Shell interface
 */
public interface Shell {

	/**
     * Print a message to the shell
     * @param line to print
     */
	public void printf(String line);

    /**
     * Read a line in the shell stdin
     * @return captured line
     */
	public String readLine();
	
    /**
	 * Clear the shell view
	 */
	public void clear();
	
    /**
	 * Set the shell view on top of all views
	 */
	public void tohome();
	
	/**
	 * Get the number of lines of the shell screen
	 * @return number of lines
	 */
	public int lines();

}
