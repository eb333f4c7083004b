/*
 * Reads resultStatus, result and memo from the SDK's raw result map, and extracts result_code from
 * the '&'-separated result string.
 */
package com.nordetor.dmyygjyb.alipay;

import java.util.Map;

/**
 * 支付宝 SDK authV2 返回的结果。result 为 "k1=\"v1\"&k2=\"v2\"..." 形式（值也可能不带引号），
 * 其中 result_code 为 "200" 且 resultStatus 为 "9000" 表示授权成功。
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;

    /**
     * @param removeBrackets 为 true 时去掉 result 中各值两边的引号
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // A null map leaves every field null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (result == null) {
            return;
        }
        // If result_code appears more than once, the last one wins; a result without it leaves
        // resultCode null.
        for (String value : result.split("&")) {
            if (value.startsWith("result_code=")) {
                resultCode = getValue("result_code=", value, removeBrackets);
            }
        }
    }

    private String getValue(String header, String data, boolean removeBrackets) {
        String value = data.substring(header.length());
        // result_code="200" gives 200 with removeBrackets and keeps its quotes otherwise. The
        // length check keeps a lone quote character from reaching substring(1, 0), which would
        // throw.
        if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }
}
