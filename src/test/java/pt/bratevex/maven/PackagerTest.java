/*
 * Tests the Packager goal by writing small files into a temporary project, setting the goal's
 * private fields by reflection as Maven would inject them, running execute, and comparing the
 * sorted entry names of the zips left in the build folder. setUp gives each test a fresh jar
 * project with artifactId app, build and output folders both set to target, and an empty file
 * list. Each test then switches on only the packages it checks.
 */
package pt.bratevex.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * <p>Runs the goal pack as Maven configures it, on a project in a temporary folder.</p>
 */
public class PackagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File baseDir;

    private File buildDir;

    private MavenProject project;

    private Packager packager;

    @Before
    public void setUp() throws Exception {
        baseDir = folder.getRoot();
        // The zips are read from buildDir, and the jars and wars the tests write under target/
        // must sit where the goal looks for them, so both folders point to target.
        buildDir = new File(baseDir, "target");
        project = new MavenProject();
        project.setFile(new File(baseDir, "pom.xml"));
        // The packaging chooses which artifact a distribution package holds; the war test
        // overrides it.
        project.getModel().setPackaging("jar");
        packager = new Packager();
        set("project", project);
        set("artifactId", "app");
        set("buildDir", buildDir);
        set("outputDirectory", buildDir);
        set("files", new ArrayList<String>());
    }

    @Test
    public void sourcePackageLeavesOutCvsFolders() throws Exception {
        // Entries are named relative to src/main/java. MyCVSFile.java only has CVS in its name and
        // is kept, while the file inside the CVS folder is dropped.
        write("src/main/java/demo/Main.java");
        write("src/main/java/demo/MyCVSFile.java");
        write("src/main/java/demo/CVS/Entries");
        set("sourcePackage", true);
        packager.execute();
        assertEquals(names("demo/Main.java", "demo/MyCVSFile.java"), entries("app-source.zip"));
    }

    @Test
    public void runnablePackageHoldsScriptsAndJar() throws Exception {
        write("target/app.jar");
        set("runnablePackage", true);
        set("runnablePackageArgs", "-Xmx64m");
        packager.execute();
        assertEquals(names("app.jar", "run.bat", "run.sh"), entries("app-runnable.zip"));
        // The first line of run.sh is the java command with the configured args before -jar and
        // the shell's $* after the jar name, ending in a space.
        ZipFile zip = new ZipFile(new File(buildDir, "app-runnable.zip"));
        BufferedReader script = new BufferedReader(new InputStreamReader(zip.getInputStream(zip.getEntry("run.sh")), "UTF-8"));
        assertEquals("java -Xmx64m -jar app.jar $* ", script.readLine());
        zip.close();
        // The scripts exist only inside the zip; none are left in target.
        assertFalse(new File(buildDir, "run.sh").exists());
        assertFalse(new File(buildDir, "run.bat").exists());

        // With app.one-jar.jar beside app.jar, the next run's zip holds the one-jar file in place
        // of app.jar.
        write("target/app.one-jar.jar");
        packager.execute();
        assertEquals(names("app.one-jar.jar", "run.bat", "run.sh"), entries("app-runnable.zip"));
    }

    @Test
    public void distributionPackageHoldsArtifactOfPackaging() throws Exception {
        write("target/app.war");
        project.getModel().setPackaging("war");
        set("distributionPackage", true);
        packager.execute();
        assertEquals(names("app.war"), entries("app.zip"));

        write("src/main/java/demo/Main.java");
        set("sourcePackage", true);
        set("packageFileName", "all.zip");
        // Even with packageFileName set, the distribution and source zips keep their own names and
        // no all.zip is written.
        packager.execute();
        assertEquals(names("app.war"), entries("app.zip"));
        assertEquals(names("demo/Main.java"), entries("app-source.zip"));
        assertFalse(new File(buildDir, "all.zip").exists());
    }

    @Test
    public void customPackageHoldsListedFilesAndFolders() throws Exception {
        write("conf/a.xml");
        write("readme.txt");
        set("packageFileName", "custom.zip");
        set("files", Arrays.asList("conf", "readme.txt"));
        packager.execute();
        assertEquals(names("conf/a.xml", "readme.txt"), entries("custom.zip"));
    }

    @Test
    public void missingSettingsOrJarWriteNoZipAndUnwritableZipFails() throws Exception {
        write("readme.txt");
        set("files", Arrays.asList("readme.txt"));
        // Three runs each lack one thing: a packageFileName, a file list, or a jar or war in
        // target for the runnable and distribution packages. None may leave a file in the build
        // folder.
        packager.execute();
        set("packageFileName", "custom.zip");
        set("files", new ArrayList<String>());
        packager.execute();
        set("packageFileName", null);
        set("runnablePackage", true);
        set("distributionPackage", true);
        packager.execute();
        assertEquals(Collections.emptyList(), Arrays.asList(buildDir.list()));

        // A folder already named classes stands where the zip would go, so writing must raise
        // UncheckedIOException.
        new File(buildDir, "classes").mkdirs();
        set("packageFileName", "classes");
        set("runnablePackage", false);
        set("distributionPackage", false);
        set("files", Arrays.asList("readme.txt"));
        try {
            packager.execute();
            fail("a zip that cannot be written must fail the build");
        } catch (UncheckedIOException expected) {
        }
    }

    private void write(String path) throws IOException {
        File file = new File(baseDir, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Each file's content is its own path, so no file is empty.
        out.write(path.getBytes("UTF-8"));
        out.close();
    }

    private void set(String name, Object value) throws Exception {
        // Only fields declared on Packager itself are found; a misspelt name throws
        // NoSuchFieldException and fails the test.
        Field field = Packager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(packager, value);
    }

    private static TreeSet<String> names(String... names) {
        // A TreeSet sorts and drops duplicates, so comparisons ignore entry order.
        return new TreeSet<String>(Arrays.asList(names));
    }

    private TreeSet<String> entries(String zipName) throws IOException {
        TreeSet<String> names = new TreeSet<String>();
        // A missing zip throws here and fails the test.
        ZipFile zip = new ZipFile(new File(buildDir, zipName));
        for (ZipEntry entry : Collections.list(zip.entries())) {
            names.add(entry.getName());
        }
        zip.close();
        return names;
    }
}
