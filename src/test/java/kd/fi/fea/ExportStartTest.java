/*
 * Runs ExportStart.main on emptied tables, then checks the status lines it prints and the zip
 * files it writes to a temporary folder.
 */
package kd.fi.fea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import kd.bos.start.ExportStart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportStartTest {

    private static String start(String... args) throws Exception {
        ExportTestSupport.emptyTables();
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main does
        // not leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            ExportStart.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void demoDataGivesBothOrgsFiles(@TempDir Path dir) throws Exception {
        String printed = start(dir.toString());
        // No line may carry the failure status D, and exactly ten lines must end with status C.
        assertFalse(printed.contains(": D"), printed);
        assertEquals(10, printed.split(": C").length - 1, printed);
        // One zip is written per task, with a folder per org inside it; the CSV zip must hold
        // exactly five files.
        try (ZipFile xml = new ZipFile(dir.resolve("EXP-0001.zip").toFile());
             ZipFile csv = new ZipFile(dir.resolve("EXP-0002.zip").toFile())) {
            assertTrue(xml.getEntry("总部/总账数据.xml") != null && xml.getEntry("分公司/总账数据.xml") != null
                    && xml.getEntry("总部/记账凭证.zip") != null);
            assertTrue(csv.getEntry("总部/凭证.csv") != null && csv.getEntry("分公司/科目.csv") != null);
            assertEquals(5, csv.size());
        }
    }

    @Test
    void orgWithoutBookPrintsItsError(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("data.sql");
        String demo = new String(getClass().getClassLoader().getResourceAsStream("kd/bos/demo-data.sql").readAllBytes(),
                StandardCharsets.UTF_8);
        // The second argument is a data script: the demo data plus a statement that deletes org
        // 200's books.
        Files.writeString(data, demo + "\ndelete from t_gl_accountbook where forg = 200;\n");
        String printed = start(dir.toString(), data.toString());
        // The printed line carries the org name, the file name, status D and the exception with
        // its message.
        assertTrue(printed.contains("分公司 总账数据: D kd.bos.exception.KDBizException: 分公司不存在账簿类型为1的会计账簿。"), printed);
    }
}
