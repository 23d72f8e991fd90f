package pt.bratevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>ZipEncoder utility</p>
 */
public class ZipEncoder {

	/**
	 * <p>Adds a file to the zip file</p>
	 * 
	 * @param out
	 * @param file
	 */
	private static void addFileToZip(ZipOutputStream out, File file, Pattern excludePattern, String zipDirectory) {
		
		if (file.isDirectory()) {
			
			addDirectoryToZip(out, file, excludePattern, zipDirectory);
		
		} else if (file.isFile()) {
			
			// matches() tests the whole name, so "CVS" does not exclude a name like
			// "MyCVSFile.java".
			if (excludePattern == null || !excludePattern.matcher(file.getName()).matches()) {
				byte[] buf 			= new byte[1024];
	
				// The input stream is closed on every path, also when the entry cannot be written.
				try (FileInputStream in = new FileInputStream(file)) {
					// The prefix and name are joined with '/' on every platform, e.g. "pkg/sub"
					// and "X.java" give "pkg/sub/X.java"; an empty prefix gives the name alone.
					out.putNextEntry(new ZipEntry("".equals(zipDirectory) ? file.getName() : zipDirectory + "/" + file.getName()));
					
					int len;
					// Copies in 1 KB chunks until read reports end of stream.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
				} catch (IOException e) {
					// A file that cannot be added fails the build rather than leave it out of the zip.
					throw new UncheckedIOException("Could not add " + file + " to the zip", e);
				}
			}
		}
	}

	/**
	 * <p>Adds a file to the zip file</p>
	 * 
	 * @param out
	 * @param file
	 */
	private static void addFileToZip(ZipOutputStream out, File file, String excludePattern) {
		
		Pattern pattern = null;
		
		// A null or empty pattern means nothing is excluded.
		if (excludePattern != null && !"".equals(excludePattern)) {
			pattern = Pattern.compile(excludePattern);
		} 

		// Top-level items start with an empty folder prefix.
		addFileToZip(out, file, pattern, "");		
	}	
	
	/**
	 * <p>Adds a directory tree to the zip file</p>
	 * 
	 * @param out
	 * @param directory
	 */
	private static void addDirectoryToZip(ZipOutputStream out, File directory, Pattern excludePattern, String zipDirectory) {
		
		if (directory.isDirectory()) {
						
			// An excluded directory skips its whole subtree.
			if (excludePattern == null || !excludePattern.matcher(directory.getName()).matches()) {
				
				// A directory named "." adds no level, so its contents keep the current prefix.
				if (!".".equals(directory.getName())) {
					if ((zipDirectory != null) && !"".equals(zipDirectory)) {
						// The prefix grows one level per directory, e.g. "" to "pkg" to "pkg/sub".
						zipDirectory += "/" + directory.getName();
					} else {
						zipDirectory = directory.getName();
					}				
				}
							
				// listFiles gives no fixed order, so the order of entries can vary between runs.
				for (File file: directory.listFiles()) {
					addFileToZip(out, file, excludePattern, zipDirectory);
				}
			}
			
		} else {
			addFileToZip(out, directory, excludePattern, zipDirectory);
		}
	}
	
	/**
	 * <p>Generates the a ZIP file containing all files indicated</p>
	 * 
	 * @param zipFileName
	 * @param files
	 * @param excludePattern The files that match the excludePattern will not be added to the ZIP file
	 */
	public static void createZipFile(String zipFileName, List<File> files, String excludePattern) {

		// An existing zip of the same name is overwritten. Closing writes the zip's central
		// directory; without it the archive cannot be read.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName))) {
		
			for (File file: files) {
				addFileToZip(out, file, excludePattern);
			}
			
		} catch (IOException e) {
			// A zip that cannot be created or closed fails the build.
			throw new UncheckedIOException("Could not write " + zipFileName, e);
		}
	}
	
	/**
	 * <p>Generates the a ZIP file containing all files indicated</p>
	 * 
	 * @param zipFileName
	 * @param files
	 */
	public static void createZipFile(String zipFileName, List<File> files) {
		createZipFile(zipFileName, files, null);
	}
	
}
