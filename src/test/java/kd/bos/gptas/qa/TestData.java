package kd.bos.gptas.qa;

import java.io.InputStream;

import kd.bos.standin.Store;

/**
 * Empties the stand-in Store and fills it from test data files.
 */
public final class TestData {

    private TestData() {
    }

    public static void load(String... files) {
        Store.clear();
        for (String f : files) {
            try (InputStream in = TestData.class.getResourceAsStream("/data/" + f)) {
                Store.load(in);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
