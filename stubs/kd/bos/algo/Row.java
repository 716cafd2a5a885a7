// Stand-in for the host platform's query result row.
package kd.bos.algo;

public interface Row {
    String getString(String field);
}
