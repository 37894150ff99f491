/*
 * Polls the XosLite engine's interface status in a loop and stops the SpeedVpnService when
 * interfaces stay down too long. run() calls checkXosStateLoop, which sends an interface query
 * every interval ms and groups the results by if_tag. The first time any tag has no entry with
 * status 1, the loop starts a failure timer. The timer resets once all tags report up again, and
 * after duration ms of unbroken failure the loop ends. If the loop ends while isRunning is still
 * true, by timeout, error or reason 15, run() stops the service; stop() clears the flag so an end
 * it caused does not.
 */
package com.bravovik.xoslite_plugin.core.task;

import android.util.Log;

import com.bravovik.XosLite;
import com.bravovik.xoslite_plugin.core.SpeedVpnService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckXosLiteTask implements Runnable {
    private static final String TAG = "CheckXosLiteTask";

    private final SpeedVpnService speedVpnService;

    private final long duration;
    private final long interval;
    /**
     * Written by stop() from another thread, so volatile; true from construction, so a stop()
     * that comes before run() starts is not lost.
     */
    private volatile boolean isRunning = true; // 控制是否应该继续运行

    public CheckXosLiteTask(SpeedVpnService speedVpnService, long duration, long interval) {
        // Non-positive values fall back to defaults, so a config of 0 gives a 5000 ms failure
        // window and a 1000 ms poll interval.
        if (duration <= 0) duration = 5000;
        if (interval <= 0) interval = 1000;
        this.speedVpnService = speedVpnService;
        this.duration = duration;
        this.interval = interval;

    }


    @Override
    public void run() {
        checkXosStateLoop();

        if (isRunning) {
            // 如果 isRunning 还是 true，这表示不是通过 stop() 方法结束的，那么我们执行停止服务的代码
            speedVpnService.stopService();
        }
    }

    public void checkXosStateLoop() {
        // Zero means no failure is in progress. Otherwise it holds the time in ms at which the
        // current run of failing passes began.
        long firstLogExitTime = 0;

        String queryCmd = "{\"cmd\":\"interface query\"}";
        String queryRet;

        while (isRunning) {
            // This is checked at the top of each pass. With duration 5000 and interval 1000, a
            // failure first seen at t=0 ends the loop on the pass near t=5000, as long as no
            // healthy pass reset the timer.
            if (firstLogExitTime > 0 && (System.currentTimeMillis() - firstLogExitTime) >= this.duration) {
                Log.e(TAG, "checkXosStateLoop: timeoutFirstLogExitTime");
                break;
            }

            try {
                queryRet = XosLite.doCmd(queryCmd);
                // A null or empty reply skips parsing but still sleeps, so it neither starts nor
                // resets the timer.
                if (queryRet != null && !queryRet.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(queryRet);

                    JSONArray resultArray = jsonObject.getJSONArray("result");

                    Log.i(TAG, resultArray.toString());

                    Map<String, Boolean> tagStatusMap = new HashMap<>();

                    boolean overallStatus = true;

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject result = resultArray.getJSONObject(i);
                        int status = result.getInt("status");
                        // reason stays 0 when the entry has none. Entries without an if_tag still
                        // take part in the reason check below.
                        int reason = 0;
                        if (result.has("reason")) { // 检查是否存在"reason"键
                            reason = result.getInt("reason");
                        }

                        if (result.has("if_tag")) { // 检查是否存在"if_tag"键
                            String tag = result.getString("if_tag");
                            // A tag ends up true if any of its entries has status 1, because a
                            // true value is never overwritten and a false one can be replaced. For
                            // tag A, statuses 0 then 1 give true, and 1 then 0 also give true.
                            if (!tagStatusMap.containsKey(tag) || !tagStatusMap.get(tag)) {
                                if (status == 1) {
                                    tagStatusMap.put(tag, true);
                                } else {
                                    tagStatusMap.put(tag, false);
                                }
                            }
                        }

                        // Returning here ends the loop at once with isRunning still true, so run()
                        // then calls stopService.
                        if (reason == 15) {
                            return;
                        }
                    }

                    Log.e(TAG, "checkXosStateLoop: " + tagStatusMap + "====>" + Thread.currentThread().getName());

                    // Any false tag marks the pass as failing. The timer is set only on the first
                    // failing pass, so later failures keep the original start time. An empty map,
                    // where no entry had a tag, counts as healthy.
                    for (boolean value : tagStatusMap.values()) {
                        if (!value) {
                            // 如果值不为true（至少一个为false），设置退出时间
                            if (firstLogExitTime <= 0) {
                                firstLogExitTime = System.currentTimeMillis();
                                Log.e(TAG, "checkXosStateLoop set firstLogExitTime:" + firstLogExitTime);
                            }
                            overallStatus = false;
                        }
                    }

                    // A fully healthy pass clears the timer, so failures must run on without a
                    // break to reach duration.
                    if (overallStatus && firstLogExitTime > 0) {
                        Log.e(TAG, "checkXosStateLoop firstLogExitTime rest");
                        firstLogExitTime = 0;
                    }

                }
                // An interrupt during sleep, a missing "result" or "status" key, or bad JSON all
                // land in the catch below. That ends the loop, and since isRunning is still true,
                // run() stops the service.
                Thread.sleep(interval);
            } catch (Exception e) {
                Log.e(TAG, "checkXosStateLoop err:" + e);
                break;
            }
        }

    }

    /**
     * stop only clears the flag. The loop sees it at its next check, normally after the current
     * sleep, and run() then skips stopService.
     */
    public void stop() {
        try {
            isRunning = false; // 设置标志位为false以停止执行
            Log.d(TAG, "stopTask success");
        } catch (Exception e) {
            Log.d(TAG, "stopTask: error: ", e);
        }
    }
}
