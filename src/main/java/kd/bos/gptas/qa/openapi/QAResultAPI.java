/*
 * Exposes a feedback endpoint. It records the user action for tracking, packs the question,
 * answer, assistant code and optional bill number into a string map, and passes that map with the
 * remaining fields to QAResultService, which stores the feedback record.
 */
package kd.bos.gptas.qa.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.qa.QAResultService;
import kd.bos.gptas.utils.QaUserTrackUtil;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.CollectionUtils;

@ApiController(value = "gptqa-result", desc = "知识问答反馈")
public class QAResultAPI {

    @ApiPostMapping(value = "qaFeedback_new")
    public CustomApiResult<String> qaFeedback(@ApiParam(value = "反馈编号") String billNo,
                                              @ApiParam(value = "问题") String question,
                                              @ApiParam(value = "答案") String answer,
                                              @ApiParam(value = "点踩类型 点：B, 踩：C", example = " 点：B, 踩：C") String type,
                                              @ApiParam(value = "助手编码") String grouptype,
                                              @ApiParam(value = "关联文件ID") List<Long> knlIds,
                                              @ApiParam(value = "客户端类型", example = "Web端：1,Idea：2, vsCode:3, 侧边栏: 4, 其他：99 ") Integer clientType,
                                              @ApiParam(value = "用户类型", example = "金蝶客户: 1, 金蝶集团: 2, 交付伙伴: 3, 金蝶伙伴: 4, ISV伙伴: 5, 其他伙伴: 6, 院校人员: 7, 企业人员: 8, 其他人员: 9") String userType,
                                              @ApiParam(value = "问题类型") List<String> fdbkType,
                                              @ApiParam(value = "反馈描述") String fdbkDesc,
                                              @ApiParam(value = "开发助手") Long assistantId,
                                              @ApiParam(value = "用户id") String uid,
                                              @ApiParam(value = "会话id", example = "") String chatSessionId) {
        QaUserTrackUtil.recordUserAction("qaFeedback", clientType, uid, userType);
        Map<String, String> params = new HashMap<>(16);
        params.put("question", question);
        params.put("answer", answer);
        // The "api" key makes the saving service label the source page "API" instead of resolving
        // an open form view.
        params.put("api", "true");
        // The service strips the QA_DISP_ prefix to look up the assistant group by code, so a
        // grouptype of "abc" becomes "QA_DISP_abc" here and "abc" there.
        params.put("action", "QA_DISP_" + grouptype);
        // With a bill number, the service deletes the existing feedback under that number and
        // saves the new one in its place, so a repeated submission replaces the earlier record.
        if(StringUtils.isNotBlank(billNo)){
            params.put("billno", billNo);
        }
        // A null or empty id list becomes an empty list, because the service iterates it to add
        // one file row per id.
        List<Object> list = CollectionUtils.isEmpty(knlIds) ? new ArrayList<>(10):new ArrayList<>(knlIds);
        QAResultService qaResultService = QAResultService.create();
        qaResultService.saveQAResult(params,assistantId, type, clientType , list, fdbkType, fdbkDesc,chatSessionId);
        return CustomApiResult.success("OK");
    }
}
