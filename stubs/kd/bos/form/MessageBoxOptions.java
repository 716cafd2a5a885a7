// Stand-in for the host platform's message box options.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
