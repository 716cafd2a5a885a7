// Stand-in for the host platform's preset assistants: the gai_assistant records marked preset, with their preset icon.
package kd.bos.gptas.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AssistantPreset {

    private static DynamicObject find(Long id) {
        List<DynamicObject> list = Store.select("gai_assistant", new QFilter[]{new QFilter("id", "=", id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean isPresetAssistant(Long id) {
        DynamicObject a = find(id);
        return a != null && a.getBoolean("preset");
    }

    public static String getIconUrl(Long id) {
        DynamicObject a = find(id);
        return a == null ? null : a.getString("preseticon");
    }
}
