/*
 * Stand-in for the gateway SDK and its server, which cannot be had here: an address report is
 * answered in process, with no network, as the server would: for each reported domain, its
 * healthy addresses best first.
 */
package com.transsion.gateway;

import com.transsion.http2.Request;
import com.transsion.http2.impl.HttpCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GateWay {
    public static boolean isTest = false;
    /**
     * The report interval the stand-in server hands out.
     */
    public static int intervalHours = 12;

    public static boolean isIsTest() {
        return isTest;
    }

    public static void execute(Request request, HttpCallback callback) {
        try {
            JSONArray report = new JSONArray(request.getStringData());
            JSONArray answer = new JSONArray();
            for (int i = 0; i < report.length(); i++) {
                JSONObject domain = report.getJSONObject(i);
                JSONObject item = domain.getJSONArray("list").getJSONObject(0);
                Set<String> errors = new HashSet<>();
                JSONArray error = item.getJSONArray("error");
                for (int j = 0; j < error.length(); j++) {
                    errors.add(error.getJSONObject(j).getString("ip"));
                }
                List<JSONObject> answers = new ArrayList<>();
                JSONArray recent = item.getJSONArray("recentDnsAnswer");
                for (int j = 0; j < recent.length(); j++) {
                    answers.add(recent.getJSONObject(j));
                }
                answers.sort((a, b) -> b.optInt("score") - a.optInt("score"));
                JSONArray healthList = new JSONArray();
                for (JSONObject ip : answers) {
                    if (!errors.contains(ip.getString("ip"))) {
                        healthList.put(ip.getString("ip"));
                    }
                }
                answer.put(new JSONObject()
                        .put("domain", domain.getString("domain"))
                        .put("intervalHours", intervalHours)
                        .put("list", new JSONArray().put(new JSONObject()
                                .put("gecCode", item.getString("gecCode"))
                                .put("healthList", healthList))));
            }
            callback.onSuccess(200, request.getUrl(), answer.toString());
        } catch (JSONException e) {
            callback.onFailure(400, request.getUrl(), "bad report: " + e.getMessage());
        }
    }
}
