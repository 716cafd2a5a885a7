// Stand-in for the host platform's consumer interface.
package kd.bos.dataentity;

public interface Consumer<T> {
    void accept(T t);
}
