/*
 * Wraps the platform logger under QAService's category, so QAService can swap it through
 * setDebugLog.
 */
package kd.bos.gptas.qa.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识问答 日志提示
 */
public class QAServiceLog {

    private static final Log logger = LogFactory.getLog(QAService.class);
    public void info(String msg){
        logger.info(msg);
    }

}
