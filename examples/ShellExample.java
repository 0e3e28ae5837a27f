/*
 * Uses the Shell on this terminal to read a line and echo it, report the row count, wait for
 * Enter, clear the screen and return home, then load the native library named by the first
 * argument, or "zip".
 */
import org.scilab.modules.localization.NativeLibraryLoader;
import org.scilab.modules.shell.ScilabShell;
import org.scilab.modules.shell.Shell;

/** README example: the shell on this terminal, and a native library loaded by name. */
public class ShellExample {
    public static void main(String[] args) {
        Shell shell = new ScilabShell();
        shell.printf("Type a line and press Enter:");
        String line = shell.readLine();
        shell.printf("You typed: " + line);
        shell.printf("This terminal has " + shell.lines() + " rows. Press Enter to clear the screen.");
        shell.readLine();
        shell.clear();
        shell.tohome();
        String library = args.length > 0 ? args[0] : "zip";
        NativeLibraryLoader.loadLibrary(library);
        shell.printf("Loaded native library '" + library + "'.");
    }
}
