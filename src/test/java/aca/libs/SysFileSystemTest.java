/*
 * Checks the FileSystem helpers against real files under the app's data directory: copy, move and
 * delete by mask, a move whose copy fails, zip and unzip with the JDK, and Chilkat-backed zipping
 * that works only once unlocked. Each test builds its input with file(), then reads results back
 * through names() and entries(). Both helpers sort their names, so the assertions do not depend on
 * directory or archive order. Sys is started before each test and reset after it, because its
 * state lives in statics shared by every test in the sandbox.
 */
package aca.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chilkatsoft.CkUnlock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class SysFileSystemTest {
    private File root;

    @Before
    public void setUp() throws Exception {
        SysStartUpTest.resetSys();
        // StartUp takes an application context, three folder names and a database path; the
        // database sits in the app's data directory so nothing is written outside the sandbox.
        Sys.StartUp(org.robolectric.RuntimeEnvironment.getApplication(), "/dados", "/envia", "/gerencial",
                new File(SysStartUpTest.dataDir(), "app.db").getAbsolutePath());
        // Every test works below this folder, which setUp does not create; file() makes the
        // parents as it writes.
        root = new File(SysStartUpTest.dataDir(), "fs");
    }

    /** Other classes' tests expect a Sys not yet started. */
    @After
    public void tearDown() throws Exception {
        SysStartUpTest.resetSys();
    }

    /**
     * Writes text to a path relative to root and returns the file; FileUtils creates missing
     * parent folders, so a test can name nested paths like in/A.TXT directly.
     */
    private File file(String path, String text) throws Exception {
        File f = new File(root, path);
        SysStartUpTest.write(f, text);
        return f;
    }

    /**
     * Lists a folder through FileSystem.listFiles with the mask .*, which matches every name, and
     * sorts the names so the array comparisons are stable.
     */
    private static String[] names(File dir) {
        List<String> names = new ArrayList<>();
        for (File f : FileSystem.listFiles(dir.getAbsolutePath(), ".*"))
            names.add(f.getName());
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /**
     * try-with-resources closes the ZipFile before a later step writes the same archive path
     * again.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); )
                names.add(e.nextElement().getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void copyMoveAndDeleteByMask() throws Exception {
        file("in/A.TXT", "a");
        file("in/b.txt", "b");
        file("in/C.DAT", "c");
        file("in/SEMEXT", "s");
        String in = new File(root, "in").getAbsolutePath();
        File out = new File(root, "out");
        out.mkdirs();

        // The mask .*\\.txt picks both A.TXT and b.txt, so matching ignores case; C.DAT and SEMEXT
        // are left behind.
        assertTrue(FileSystem.copyFiles(in, out.getAbsolutePath(), ".*\\.txt"));
        assertArrayEquals(new String[]{"A.TXT", "b.txt"}, names(out));
        // moveAllFiles moves A.TXT, b.txt and C.DAT, leaving SEMEXT in the source; out ends with a
        // single A.TXT even though the copy above already put one there.
        assertTrue(FileSystem.moveAllFiles(in, out.getAbsolutePath() + "/"));
        assertArrayEquals(new String[]{"A.TXT", "C.DAT", "b.txt"}, names(out));
        assertArrayEquals(new String[]{"SEMEXT"}, names(new File(in)));
        // The upper-case mask removes both text files, again regardless of case, and C.DAT keeps
        // its content.
        assertTrue(FileSystem.deleteFiles(out.getAbsolutePath(), ".*\\.TXT"));
        assertArrayEquals(new String[]{"C.DAT"}, names(out));
        assertEquals("c", FileUtils.readFileToString(new File(out, "C.DAT"), "UTF-8"));
    }

    @Test
    public void aMoveWhoseCopyFailsKeepsTheSource() throws Exception {
        File src = file("pedido.txt", "dados do pedido");
        // Writing to /dev/full fails with "No space left on device".
        assertFalse(FileSystem.copyFile(src.getAbsolutePath(), "/dev/full"));
        // A failing copy makes moveFile return false and leave the source in place, so nothing is
        // lost when the target cannot be written.
        assertFalse(FileSystem.moveFile(src.getAbsolutePath(), "/dev/full"));
        assertEquals("dados do pedido", FileUtils.readFileToString(src, "UTF-8"));
    }

    @Test
    public void zipAndUnzipWithTheJdk() throws Exception {
        file("envia/PED1.TXT", "1");
        file("envia/PED2.TXT", "22");
        file("envia/foto.jpg", "jpg");
        File zip = new File(root, "envio.zip");
        // With the mask and true, only the two TXT files are zipped and then removed from envia;
        // foto.jpg does not match and stays.
        assertTrue(FileSystem.zipFiles(new File(root, "envia").getAbsolutePath(), zip.getAbsolutePath(), ".*\\.TXT", true));
        assertEquals(java.util.Arrays.asList("PED1.TXT", "PED2.TXT"), entries(zip));
        assertArrayEquals(new String[]{"foto.jpg"}, names(new File(root, "envia")));
        // A source folder that does not exist yields false rather than an exception.
        assertFalse(FileSystem.zipFiles(new File(root, "nao_existe").getAbsolutePath(), new File(root, "x.zip").getAbsolutePath()));

        File nested = new File(root, "carga.zip");
        // Builds an archive by hand with a folder entry, a nested file and an entry named
        // ../fora.txt that points above the target folder.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(nested))) {
            z.putNextEntry(new ZipEntry("CLIENTE.TXT"));
            z.write("cli".getBytes());
            z.putNextEntry(new ZipEntry("img/"));
            z.putNextEntry(new ZipEntry("img/p/10.jpg"));
            z.write("foto10".getBytes());
            z.putNextEntry(new ZipEntry("../fora.txt"));
            z.write("x".getBytes());
        }
        File keep = new File(root, "keep");
        // Unzipping keeps the folder structure, so img/p/10.jpg is recreated under keep.
        assertTrue(FileSystem.unzipFiles(nested.getAbsolutePath(), keep.getAbsolutePath()));
        assertEquals("cli", FileUtils.readFileToString(new File(keep, "CLIENTE.TXT"), "UTF-8"));
        assertEquals("foto10", FileUtils.readFileToString(new File(keep, "img/p/10.jpg"), "UTF-8"));
        // The ../ entry must not land in root, the parent of keep.
        assertFalse(new File(root, "fora.txt").exists());

        File flat = new File(root, "flat");
        flat.mkdirs();
        // With true the paths are flattened: each file lands directly in flat under its last name,
        // so ../fora.txt becomes plain fora.txt.
        assertTrue(FileSystem.unzipFiles(nested.getAbsolutePath(), flat.getAbsolutePath(), true));
        assertArrayEquals(new String[]{"10.jpg", "CLIENTE.TXT", "fora.txt"}, names(flat));
    }

    @Test
    public void chilkatZipStaysBehindItsLock() throws Exception {
        File one = file("db/app.db", "db");
        file("db/wal/app.db-wal", "wal");
        File out = new File(root, "backup.zip");

        // While the library is locked, zipFile fails and writes no archive at all.
        assertFalse(FileSystem.zipFile(one.getAbsolutePath(), out.getAbsolutePath()));
        assertFalse(out.exists());

        // The finally block switches the lock back so later tests see it locked again.
        CkUnlock.unlockForTests(true);
        try {
            assertTrue(FileSystem.zipFile(one.getAbsolutePath(), out.getAbsolutePath()));
            assertEquals(Collections.singletonList("app.db"), entries(out));
            // Without recursion only the top-level app.db is taken and the wal folder is skipped.
            assertTrue(FileSystem.zipDirectory(new File(root, "db").getAbsolutePath(), out.getAbsolutePath(), false));
            assertEquals(Collections.singletonList("app.db"), entries(out));
            // With recursion the file in wal is added under its bare name app.db-wal, with no
            // folder prefix in the entry.
            assertTrue(FileSystem.zipDirectory(new File(root, "db").getAbsolutePath(), out.getAbsolutePath(), true));
            assertEquals(java.util.Arrays.asList("app.db", "app.db-wal"), entries(out));
        } finally {
            CkUnlock.unlockForTests(false);
        }
    }
}
