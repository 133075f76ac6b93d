/*
 * Holds a charge message and a charge URL. Only JSON is parsed: buyMsg is read and its &quot;
 * entities are turned into quotes. WML parsing returns false.
 */
package com.welrivio.sdk.chapter;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChargeChapter extends Chapter
{

    private String chargeInfo;

    private String chargeUrl;

    public String getChargeInfo()
    {
        return chargeInfo;
    }

    public void setChargeInfo(String chargeInfo)
    {
        this.chargeInfo = chargeInfo;
    }

    public String getChargeUrl()
    {
        return chargeUrl;
    }

    public void setChargeUrl(String chargeUrl)
    {
        this.chargeUrl = chargeUrl;
    }

    public boolean parseWap(String wapContent)
    {
        return false;
    }

    public boolean valid()
    {
        return chargeUrl != null;
    }

    /**
     * Succeeds whenever data is valid JSON; a missing buyMsg gives an empty string.
     */
    public boolean parseData(String data)
    {
        boolean result;
        try {
            JSONObject jsonObj = new JSONObject(data);
            chargeInfo = jsonObj.optString("buyMsg", "");
            if (!TextUtils.isEmpty(chargeInfo)) {
                chargeInfo = chargeInfo.replaceAll("&quot;", "\"");
            }
            result = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
