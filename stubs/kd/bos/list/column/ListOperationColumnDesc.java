// Stand-in for the host platform's list operation column.
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
