// Stand-in for the host platform's form host: runs a form's plug-ins and lifecycle, keeps model, cache and controls, and logs what the client receives.
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    /** Everything the client received from this page, one line each: "action key data". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> pending = new ArrayList<>();
    private final FormShowParameter param;
    private final FormView parent;
    private final Metadata meta;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Object> controls = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> listened = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    /** The child forms this page opened, oldest first. */
    public final List<FormView> children = new ArrayList<>();
    private final Deque<String> clientCallBacks = new ArrayDeque<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    private FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.meta = Metadata.of(param.getFormId());
        this.model = new FormModel(this, meta, meta.entity != null ? meta.entity : param.getFormId());
    }

    /** A person opens a form. */
    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p, null);
    }

    /** Opens the form of the parameter, as a child of {@code parent} when it is not null. */
    public static FormView open(FormShowParameter param, FormView parent) {
        FormView view = new FormView(param, parent);
        param.setRootPageId(parent == null ? param.getPageId() : parent.param.getRootPageId());
        VIEWS.put(param.getPageId(), view);
        for (String className : view.meta.plugins) {
            AbstractFormPlugin plugin;
            try {
                plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        EventObject e = new EventObject(view);
        view.plugins().forEach(AbstractFormPlugin::initialize);
        view.plugins().forEach(p -> p.registerListener(e));
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk != null) {
            view.plugins().forEach(p -> p.loadData(new LoadDataEventArgs(view)));
            view.model.load(pk);
            view.plugins().forEach(p -> p.afterLoadData(e));
        } else {
            view.model.createNew();
            view.plugins().forEach(p -> p.afterCreateNewData(e));
        }
        view.plugins().forEach(p -> p.beforeBindData(e));
        view.plugins().forEach(p -> p.afterBindData(e));
        view.meta.controls.forEach((key, c) -> {
            if ("BillList".equals(c[1])) {
                ((BillList) view.getControl(key)).refresh();
            }
        });
        return view;
    }

    public static FormView find(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    public void listen(String kind, String... keys) {
        listened.computeIfAbsent(kind, k -> new HashSet<>()).addAll(Arrays.asList(keys));
    }

    /** Records an action sent to the client, for the log and for the next push of this page. */
    public void clientAction(String key, String action, Object... args) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("key", key);
        a.put("action", action);
        a.put("args", args);
        synchronized (pending) {
            pending.add(a);
        }
        log.add(action + " " + key + " " + (args.length == 1 ? JSON.toJSONString(args[0]) : JSON.toJSONString(args)));
    }

    /** The lines of the log that start with this action name. */
    public List<String> logOf(String action) {
        List<String> lines = new ArrayList<>();
        synchronized (log) {
            for (String l : log) {
                if (l.startsWith(action + " ")) {
                    lines.add(l.substring(action.length() + 1));
                }
            }
        }
        return lines;
    }

    private Object createControl(String key) {
        String[] declared = meta.controls.get(key);
        String type = declared != null ? declared[1] : null;
        if (type == null) {
            String fieldType = meta.typeOf(null, key);
            if (meta.entries.containsKey(key)) {
                type = "EntryGrid";
            } else if ("basedata".equals(fieldType) || "mulbasedata".equals(fieldType)) {
                type = "BasedataEdit";
            } else if ("combo".equals(fieldType) || meta.combos.containsKey(key)) {
                type = "ComboEdit";
            } else {
                type = "Button";
            }
        }
        switch (type) {
            case "CustomControl":
                return new CustomControl(key, this);
            case "Markdown":
                return new Markdown(key, this);
            case "EntryGrid":
                return new EntryGrid(key, this);
            case "CardEntry":
                return new CardEntry(key, this);
            case "AttachmentPanel":
                return new AttachmentPanel(key, this);
            case "BillList":
                return new BillList(key, this, declared[2], meta.operationColumns.getOrDefault(key, new ArrayList<>()));
            case "ComboEdit":
                return new ComboEdit(key, this);
            case "BasedataEdit":
                return new BasedataEdit(key, this);
            default:
                return new Button(key, this);
        }
    }

    // ---- what a person does ----

    public void click(String key) {
        requireListened("click", key);
        EventObject e = new EventObject(getControl(key));
        plugins().forEach(p -> p.click(e));
    }

    public void itemClick(String toolbarKey, String itemKey) {
        requireListened("itemClick", toolbarKey);
        ItemClickEvent e = new ItemClickEvent(getControl(toolbarKey), itemKey);
        plugins().forEach(p -> p.itemClick(e));
    }

    private void requireListened(String kind, String key) {
        if (!listened.getOrDefault(kind, Collections.emptySet()).contains(key)) {
            // An event on a control with no registered listener throws here, unlike the host
            // platform, which just does not pass that event to the plug-ins.
            throw new IllegalStateException("no " + kind + " listener registered for " + key);
        }
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), eventName, eventArgs);
        plugins().forEach(p -> p.customEvent(e));
    }

    /** Runs an operation: beforeDoOperation, the host's own save or submit, afterDoOperation. */
    public void doOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugins().forEach(p -> p.beforeDoOperation(before));
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
            model.setDataChanged(false);
        }
        log.add("operation " + operateKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey);
        plugins().forEach(p -> p.afterDoOperation(after));
    }

    public void hyperLinkClick(String gridKey, String fieldName, int row) {
        Object control = getControl(gridKey);
        List<HyperLinkClickListener> listeners;
        if (control instanceof BillList) {
            ((BillList) control).select(row);
            listeners = ((BillList) control).hyperLinkListeners;
        } else {
            model.setEntryCurrentRowIndex(gridKey, row);
            listeners = ((EntryGrid) control).hyperLinkListeners;
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(control, fieldName, row);
        new ArrayList<>(listeners).forEach(l -> l.hyperLinkClick(e));
    }

    public void rowClick(String gridKey, int row) {
        model.setEntryCurrentRowIndex(gridKey, row);
        EntryGrid grid = getControl(gridKey);
        RowClickEvent e = new RowClickEvent(grid, row);
        new ArrayList<>(grid.rowClickListeners).forEach(l -> l.entryRowClick(e));
    }

    public void selectRows(String gridKey, int... rows) {
        Object control = getControl(gridKey);
        if (control instanceof BillList) {
            ((BillList) control).select(rows.length == 0 ? -1 : rows[0]);
        } else {
            ((EntryGrid) control).selectRows(rows);
            if (rows.length > 0) {
                model.setEntryCurrentRowIndex(gridKey, rows[0]);
            }
        }
    }

    /** Opens the F7 of a basedata field (its listeners run), then enters the chosen record when one is given. */
    public BeforeF7SelectEvent f7(String field, Object chosen) {
        BasedataEdit edit = getControl(field);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p);
        new ArrayList<>(edit.f7Listeners).forEach(l -> l.beforeF7Select(e));
        if (chosen != null) {
            model.setValue(field, chosen);
        }
        return e;
    }

    /** Uploads a file into the attachment panel: it goes to the TempFileCache, then the upload event. */
    public void upload(String panelKey, String fileName, byte[] data) {
        AttachmentPanel panel = getControl(panelKey);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, data, 3600);
        new ArrayList<>(panel.beforeUploadListeners).forEach(l -> l.beforeAttachmentUpload(new BeforeAttachmentUploadEvent(panel)));
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("name", fileName);
        file.put("size", data.length);
        UploadEvent e = new UploadEvent(panel, new Object[]{file});
        new ArrayList<>(panel.uploadListeners).forEach(l -> l.upload(e));
    }

    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result));
    }

    /** Runs the client callbacks the plug-ins asked for, until none is left. */
    public void runClientCallbacks() {
        while (runClientCallback()) {
            continue;
        }
    }

    /** Runs the next client callback the plug-ins asked for; false when there is none. */
    public boolean runClientCallback() {
        if (clientCallBacks.poll() == null) {
            return false;
        }
        ClientCallBackEvent e = new ClientCallBackEvent(this);
        plugins().forEach(p -> p.clientCallBack(e));
        return true;
    }

    public boolean isClosed() {
        return closed;
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Tells the plug-in of a close callback that its child closed with this data. */
    public static void closedCallBack(CloseCallBack callBack, Object source, Object returnData) {
        ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(source, callBack.getActionId(), returnData));
    }

    // ---- IFormView ----

    @Override
    public void showForm(FormShowParameter parameter) {
        log.add("showForm " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType());
        FormView open = VIEWS.get(parameter.getPageId());
        if (open != null) {
            log.add("activate " + parameter.getPageId());
            return;
        }
        // The child opens at once and in this process, its whole lifecycle running before showForm
        // returns, whereas the host platform only sends the open request to the client.
        children.add(open(parameter, this));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public Object getService(Class<?> type) {
        if (type == IClientViewProxy.class) {
            return (IClientViewProxy) this::clientAction;
        }
        return null;
    }

    @Override
    public Object getActionResult() {
        synchronized (pending) {
            List<Map<String, Object>> result = new ArrayList<>(pending);
            pending.clear();
            return result;
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        if (view == this) {
            return;
        }
        FormView other = (FormView) view;
        List<Map<String, Object>> actions;
        synchronized (other.pending) {
            actions = new ArrayList<>(other.pending);
            other.pending.clear();
        }
        for (Map<String, Object> a : actions) {
            a.put("pageId", other.getPageId());
        }
        synchronized (pending) {
            pending.addAll(actions);
        }
    }

    @Override
    public void hideLoading() {
        log.add("hideLoading");
    }

    @Override
    public void showProgressLoading(LocaleString text, int seconds) {
        log.add("showProgressLoading " + text);
    }

    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        doOperation(operateKey);
    }

    @Override
    public void openUrl(String url) {
        log.add("openUrl " + url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins().forEach(p -> p.beforeClosed(e));
        closed = true;
        VIEWS.remove(getPageId());
        plugins().forEach(p -> p.pageRelease(new EventObject(this)));
        if (parent != null) {
            parent.log.add("closed " + param.getFormId());
            if (param.getCloseCallBack() != null) {
                closedCallBack(param.getCloseCallBack(), this, returnData);
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
        log.add("setEnable " + enable + " " + Arrays.toString(keys));
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
        log.add("setVisible " + show + " " + Arrays.toString(keys));
    }

    @Override
    public void setFormTitle(LocaleString title) {
        log.add("setFormTitle " + title);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        log.add("showConfirm " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        log.add("showError " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log.add("showSuccess " + message);
    }

    @Override
    public void showTipNotification(String message) {
        log.add("showTip " + message);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        log.add("updateControlMetadata " + key + " " + JSON.toJSONString(metadata));
    }

    @Override
    public void updateView(String key) {
        log.add("updateView " + key);
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay is ignored: the name is only queued, and clientCallBack runs only when a
        // caller drives runClientCallback, unlike the host platform, which has the client call
        // back after the given milliseconds.
        clientCallBacks.add(name);
    }
}
