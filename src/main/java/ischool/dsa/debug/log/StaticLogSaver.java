/*
 * Holds Logger objects queued for later saving in a shared static list; append adds one, and poll
 * returns every queued logger while emptying the queue.
 */
package ischool.dsa.debug.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 靜態的 Log 暫存佇列
 *
 */
public class StaticLogSaver {

    private static ArrayList<Logger> LogArrays = new ArrayList<Logger>();

    synchronized public static void append(Logger log) {
        // 暫存待儲存的 Logger
        LogArrays.add(log);
    }

    /**
     * Both methods lock the class, so a logger appended during poll goes into the next batch
     * instead of being cleared without being returned.
     */
    synchronized public static List<Logger> poll() {
        List<Logger> list = (List<Logger>) LogArrays.clone();
        LogArrays.clear();
        return list;
    }

}
