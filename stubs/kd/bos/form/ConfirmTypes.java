// Stand-in for the host platform's confirm types.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save
}
