// Stand-in for the host platform's push ranges.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
