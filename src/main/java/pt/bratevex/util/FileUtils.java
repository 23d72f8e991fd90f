package pt.bratevex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>File utilities.</p>
 */
public class FileUtils {


	/**
	 * <p>Creates a text file in the file system with the lines specified</p>
	 * 
	 * @param fileName
	 * @param lines
	 * @return the created file, or null if it could not be written
	 */
	public static File newTextFile(String fileName, String[] lines) {
		
		// A file that cannot be opened raises FileNotFoundException, which is an IOException, so
		// the method returns null.
		try {
			PrintWriter textfile = new PrintWriter(fileName);
			
			for (String line: lines) {
				// Lines end with '\n' on every platform, so run.sh also runs on Unix when the package
				// is built on Windows.
				textfile.print(line + "\n");
			}
			textfile.close();
			
			return new File(fileName);
			
		} catch (IOException e) {
			// in case of problems return null
			return null;
		}
	}
	
	/**
	 * <p>Creates a text file in the file system with the line specified</p>
	 * 
	 * @param fileName
	 * @param line
	 * @return File
	 */
	public static File newTextFile(String fileName, String line) {
		// Wraps the single line so that both overloads write the same way.
		String[] lines = {line};
		return newTextFile(fileName, lines);
	}
}
