/*
 * Gives tests two helpers: one reloads Store from files under /data on the classpath, the other
 * turns rows of strings into workbook bytes that tests upload as evaluation sets.
 */
package kd.bos.gptas.qa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.standin.Store;

/**
 * Empties the stand-in Store and fills it from test data files.
 */
public final class TestData {

    private TestData() {
    }

    public static void load(String... files) {
        // Clearing first means each call replaces earlier data, while files passed in one call add
        // onto each other in order.
        Store.clear();
        for (String f : files) {
            try (InputStream in = TestData.class.getResourceAsStream("/data/" + f)) {
                Store.load(in);
            } catch (java.io.IOException e) {
                // Read and close failures are rethrown unchecked, so callers such as @BeforeEach
                // methods need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The bytes of a one-sheet workbook holding these rows of text cells. */
    public static byte[] workbook(Workbook wb, String[]... rows) throws IOException {
        Sheet sheet = wb.createSheet();
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i);
            for (int c = 0; c < rows[i].length; c++) {
                row.createCell(c).setCellValue(rows[i][c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // The workbook passed in is closed here, so each call needs a fresh one.
        wb.close();
        return out.toByteArray();
    }
}
