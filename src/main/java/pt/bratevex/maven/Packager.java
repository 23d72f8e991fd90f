package pt.bratevex.maven;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

import pt.bratevex.util.FileUtils;
import pt.bratevex.util.ZipEncoder;

/**
 * <p>Packager Maven plugin</p>
 * @goal pack
 * @aggregator false
 * @requiresDependencyResolution
 */
public class Packager extends AbstractMojo {

    /**
     * The artifact Id
     * @parameter expression="${project.artifactId}"
     */
    private String artifactId;

    /**
     * The current build directory
     * @parameter expression="${project.build.directory}"
     */
    private File buildDir;

    /**
     * Enable the distribution package, which contains,
     * in the zip file, the jar file (build artifact)
     * @parameter expression="${distribution-package}"
     */
    private boolean distributionPackage;

    /**
     * Used for a custom package, with a list of files
     * (relative to the project base directory) to be
     * inserted in the package.
     * This parameter accepts undefined number of values.
     * @parameter expression="${files}"
     */
    private List<String> files;

    /**
     * The output directory for the package file
     * @parameter expression="${project.build.directory}"
     */
    private File outputDirectory;

    /**
     * Defines the package file name (null parameter generates the package file name
     * based on the artifact Id)
     * @parameter expression="${packageFileName}"
     */
    private String packageFileName;

    /**
     * The current Maven Project
     * @parameter expression="${project}"
     */
    private MavenProject project;

    /**
     * Enable the runnabled package, which contains,
     * in the zip file, the jar file (build artifact),
     * plus the start script (shell script for unix
     * and batch script for windows)
     * @parameter expression="${runnable-package}"
     */
    private boolean runnablePackage;

    /**
     * The command line arguments to be used for runnable
     * package runtime initialization
     * @parameter expression="${runnable-package-args}"
     */
    private String runnablePackageArgs;

    /**
     * Enable the source code package, which contains
     * all source code found in the application project, without
     * any compilation
     * @parameter expression="${source-package}"
     */
    private boolean sourcePackage;

    public void execute() throws MojoExecutionException {

        File outputDir          = outputDirectory;
        String outputPath       = outputDir.getAbsolutePath();
        String baseDirPath      = project.getBasedir().getAbsolutePath();

        // Maven hands an unset "files" as an empty list, which counts as not given.
        if ((files != null) && files.isEmpty()) {
            files = null;
        }

        // One packageFileName cannot name several packages, so with more than one kind enabled
        // each package keeps the name made from the artifactId.
        if ((sourcePackage ? 1 : 0) + (runnablePackage ? 1 : 0) + (distributionPackage ? 1 : 0) > 1) {
            packageFileName = null;
        }

        // Ensures a trailing '/' so package file names can be appended directly, e.g. "/p/target"
        // becomes "/p/target/".
        if (outputPath.charAt(outputPath.length()-1) != '/') {
            outputPath = outputPath + "/";
        }

        // The zip is written with a plain file stream, which does not create missing parent
        // directories.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        if (sourcePackage) {

            String zipFileName;

            zipFileName = outputPath;
            // A null or empty packageFileName falls back to the artifact name, e.g. artifactId
            // "app" gives "app-source.zip".
            if ((packageFileName == null) || "".equals(packageFileName)) {
                zipFileName = zipFileName + artifactId + "-source.zip";
            } else {
                zipFileName = zipFileName + packageFileName;
            }

            getLog().info("Generating source code package: " + zipFileName);

            if (files != null) {
                getLog().warn("The parameter files is not usable for source packages");
            }

            List<File> sourceFiles  = new ArrayList<File>();

            // The trailing "/." gives this directory the name ".", which adds no folder prefix, so
            // the zip holds the package folders without a src/main/java path.
            sourceFiles.add(new File(baseDirPath + "/src/main/java/."));

            getLog().debug(sourceFiles.toString());

            // Any file or directory named "CVS" is left out, and for a directory so is everything
            // under it.
            ZipEncoder.createZipFile(zipFileName, sourceFiles, "CVS");
        }

        if (runnablePackage) {

            String zipFileName;

            zipFileName = outputPath;
            if ((packageFileName == null) || "".equals(packageFileName)) {
                zipFileName = zipFileName + artifactId + "-runnable.zip";
            } else {
                zipFileName = zipFileName + packageFileName;
            }

            getLog().info("Generating runnable package: " + zipFileName);

            if (files != null) {
                getLog().warn("The parameter files is not usable for runnable packages");
            }

            // A one-jar build is preferred over the plain jar when both exist.
            File jarFile            = new File(buildDir + "/" + artifactId + ".jar");
            File oneJarFile         = new File(buildDir + "/" + artifactId + ".one-jar.jar");

            if (oneJarFile.exists()) {
                jarFile = oneJarFile;
            }

            if (jarFile.exists()) {
                File runShellScript;
                File runBatchFile;

                List<File> sourceFiles  = new ArrayList<File>();

                // The scripts name the jar without a path, so they must run from the folder
                // holding it, and they pass their own arguments on through $* and %*. A null
                // runnablePackageArgs adds nothing.
                runShellScript = FileUtils.newTextFile(buildDir + "/" + "run.sh", "java " + (runnablePackageArgs == null ? "" : runnablePackageArgs) + " -jar " + jarFile.getName() + " $* ");
                runBatchFile   = FileUtils.newTextFile(buildDir + "/" + "run.bat", "java " + (runnablePackageArgs == null ? "" : runnablePackageArgs) + " -jar " + jarFile.getName() + " %* ");

                sourceFiles.add(runShellScript);
                sourceFiles.add(runBatchFile);
                // All three files are added at the zip root with no folder prefix.
                sourceFiles.add(jarFile);

                getLog().debug(sourceFiles.toString());

                ZipEncoder.createZipFile(zipFileName, sourceFiles);

                // The scripts are only temporary inputs for the zip and are removed once it is
                // written.
                runBatchFile.delete();
                runShellScript.delete();

            } else {
                getLog().info("No jar file found to package in " + buildDir.getAbsolutePath());
            }
        }

        if (distributionPackage) {

            String zipFileName;

            zipFileName = outputPath;
            if ((packageFileName == null) || "".equals(packageFileName)) {
                zipFileName = zipFileName + artifactId + ".zip";
            } else {
                zipFileName = zipFileName + packageFileName;
            }

            getLog().info("Generating distribution package: " + zipFileName);

            if (files != null) {
                getLog().warn("The parameter files is not usable for distribution packages");
            }

            // The packaging type is used as the extension, e.g. "app.war" for war packaging.
            File jarFile                = new File(buildDir + "/" + artifactId + "." + project.getPackaging());

            if (jarFile.exists()) {

                List<File> sourceFiles  = new ArrayList<File>();

                sourceFiles.add(jarFile);

                getLog().debug(sourceFiles.toString());

                ZipEncoder.createZipFile(zipFileName, sourceFiles);

            } else {
                getLog().info("No jar file found to package in " + buildDir.getAbsolutePath());
            }
        }

        // A custom package is built only when none of the three kinds above is enabled.
        if (!sourcePackage && !runnablePackage && !distributionPackage) {

            String zipFileName;

            // The base path gets a trailing '/' because each entry in files is appended to it
            // directly, e.g. "/p/" + "conf/a.xml".
            baseDirPath         = project.getBasedir().getAbsolutePath();

            if (baseDirPath.charAt(baseDirPath.length()-1) != '/') {
                baseDirPath = baseDirPath + "/";
            }

            // Missing settings only log errors and return, so the build itself does not fail.
            if ((packageFileName == null) || "".equals(packageFileName)) {
                getLog().error("The \"packageFileName\" parameter is required for custom packages.");
                getLog().error("Package interrupted!");
                return;
            }

            if (files == null) {
                getLog().error("The \"files\" parameter is required for custom packages.");
                getLog().error("Package interrupted!");
                return;
            }

            zipFileName = outputPath + packageFileName;

            List<File> sourceFiles  = new ArrayList<File>();

            getLog().info("Generating custom package: " + zipFileName);

            // Each path may be a file or a directory. A directory is added recursively under its
            // own name.
            for (String path : files) {
                getLog().debug("Adding \"" + baseDirPath + path + "\"...");
                sourceFiles.add(new File(baseDirPath + path));
            }

            ZipEncoder.createZipFile(zipFileName, sourceFiles);
        }
    }
}
