// Stand-in for the host platform's client action builders: the row style action sent to a grid.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class ClientActions {

    public static RowStyleBuilder createRowStyleBuilder() {
        return new RowStyleBuilder();
    }

    public static class RowStyleBuilder {
        private final Map<String, Object> style = new HashMap<>();

        public RowStyleBuilder setRows(int... rows) {
            style.put("rows", rows);
            return this;
        }

        public RowStyleBuilder setForeColor(String color) {
            style.put("fc", color);
            return this;
        }

        public RowStyleBuilder buildStyle() {
            return this;
        }

        public ClientAction build() {
            return new ClientAction("setRowStyle", style);
        }
    }

    public static class ClientAction {
        private final String method;
        private final Object arg;

        ClientAction(String method, Object arg) {
            this.method = method;
            this.arg = arg;
        }

        public void invokeControlMethod(IClientViewProxy proxy, String key) {
            proxy.invokeControlMethod(key, method, arg);
        }
    }
}
