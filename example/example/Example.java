/*
 * Drives the chat flow from main. Records go into Store before anything reads them. One
 * getChatAnswer custom event, carrying the question, a session id and a request id, is then sent
 * to the home view's first child. The answer comes back only through pushes recorded under the
 * home page's id. main polls those every 20 ms for up to 30 seconds, printing each piece as it
 * arrives and stopping at the first message flagged end.
 */
package example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

/**
 * Plays the host's part: loads the data, records the user's privacy agreement, opens the app home
 * page, asks one question in its chat sidebar and prints what was pushed to the page.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Raising the root logger to WARNING drops INFO and lower records from every
        // java.util.logging logger, so the console holds little besides the answer text.
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        // args[0] overrides the data path, and args[1], read below, overrides the question.
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "example/data.json")) {
            Store.load(in);
        }
        // The agreement is stored for the request's current user id before the home page opens.
        DynamicObject privacy = new DynamicObject(new DynamicObjectType("gai_userprivacy"));
        privacy.set("user_id", RequestContext.get().getCurrUserId());
        privacy.set("agree", true);
        Store.save(privacy);

        FormView home = FormView.open("gptas_apphome");
        FormView sidebar = home.children.get(0);
        String question = args.length > 1 ? args[1] : "差旅报销多久内要提交？";
        JSONObject ask = new JSONObject();
        ask.put("msg", question);
        ask.put("chatSessionId", "example-session");
        ask.put("requestId", "example-request");
        ask.put("assistant", "");
        sidebar.customEvent("customcontrolap", "getChatAnswer", ask.toJSONString());

        long deadline = System.currentTimeMillis() + 30000;
        int printed = 0;
        boolean end = false;
        while (!end && System.currentTimeMillis() < deadline) {
            List<String> pushed = PushServiceHelper.pushed(home.getPageId());
            // printed survives across polls, so each pushed entry is parsed once even though the
            // whole list is fetched again every 20 ms.
            for (; printed < pushed.size(); printed++) {
                for (Object action : JSON.parseArray(pushed.get(printed))) {
                    JSONObject data = ((JSONObject) action).getJSONArray("args").getJSONObject(0);
                    JSONArray messages = data.getJSONArray("messages");
                    // Actions whose first argument has no messages array are skipped; for the rest
                    // only the first message is read.
                    if (messages == null) {
                        continue;
                    }
                    JSONObject message = messages.getJSONObject(0);
                    if (data.getBooleanValue("end")) {
                        end = true;
                        System.out.println("\n[end] " + message.getString("type") + " " + message.getString("title")
                                + " " + message.getJSONArray("refFiles"));
                    } else {
                        // Pieces that are not the end are printed without newlines, so they join
                        // into the answer text.
                        System.out.print(message.getString("content"));
                    }
                }
            }
            Thread.sleep(20);
        }
        if (!end) {
            System.out.println("\n[no end message]");
        }
    }
}
