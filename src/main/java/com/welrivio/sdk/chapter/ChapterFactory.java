/*
 * Classifies a fetched chapter response by marker substrings and builds the matching Chapter
 * subclass, which then parses the content; null comes back when parsing fails. Checks run in a
 * fixed order: login, order not allowed, order, charge, and otherwise content. Three of the WML
 * checks return false, so parseWap only ever builds a login chapter or a content chapter.
 */
package com.welrivio.sdk.chapter;

public class ChapterFactory
{
    public static boolean isLoginWap(String wapContent)
    {
        // A login page needs both a WML doctype and a fixed marker phrase.
        return wapContent.contains("<!DOCTYPE wml") && wapContent.contains("忘记密码");
    }

    public static boolean isOrderNotAllowedWap(String wapContent)
    {
        return false;
    }

    public static boolean isOrderWap(String wapContent)
    {
        return false;
    }

    public static boolean isChargeWap(String wapContent)
    {
        return false;
    }

    public static boolean isLoginData(String dataContent)
    {
        return dataContent.contains("loginSubmitUrl");
    }

    public static boolean isOrderNotAllowedData(String dataContent)
    {
        return dataContent.contains("订购不允许");
    }

    public static boolean isOrderData(String dataContent)
    {
        return dataContent.contains("orderUrl");
    }

    public static boolean isChargeData(String dataContent)
    {
        return dataContent.contains("buyMsg");
    }

    /**
     * The first matching check wins. wapContent must not be null, because contains is called on
     * it.
     */
    public static Chapter parseWap(String wapContent)
    {
        Chapter chapter = null;
        if (isLoginWap(wapContent)) {
            chapter = new LoginChapter();
        }
        else if (isOrderNotAllowedWap(wapContent)) {
            chapter = new OrderNotAllowedChapter();
        }
        else if (isOrderWap(wapContent)) {
            chapter = new OrderChapter();
        }
        else if (isChargeWap(wapContent)) {
            chapter = new ChargeChapter();
        }
        else {
            chapter = new ContentChapter();
        }
        if (chapter.parseWap(wapContent) == false) {
            chapter = null;
        }
        return chapter;
    }

    /**
     * Null content gives null. The bid and cid are set before parsing, so a returned chapter knows
     * which book and chapter it belongs to.
     */
    public static Chapter parseData(String bid, String cid, String dataContent)
    {
        Chapter chapter = null;
        if (dataContent != null) {
            // A WML login page may arrive in place of data, so both login checks apply.
            if (isLoginData(dataContent) || isLoginWap(dataContent)) {
                chapter = new LoginChapter();
            }
            else if (isOrderNotAllowedData(dataContent)) {
                chapter = new OrderNotAllowedChapter();
            }
            else if (isOrderData(dataContent)) {
                chapter = new OrderChapter();
            }
            else if (isChargeData(dataContent)) {
                chapter = new ChargeChapter();
            }
            else {
                chapter = new ContentChapter();
            }
            chapter.setBid(bid);
            chapter.setCid(cid);
            boolean res;
            // For example, a WML login page goes to LoginChapter.parseWap, and JSON holding
            // "orderUrl" goes to OrderChapter.parseData.
            if (isLoginWap(dataContent)) {
                res = chapter.parseWap(dataContent);
            }
            else {
                res = chapter.parseData(dataContent);
            }
            if (res == false) {
                chapter = null;
            }
        }
        return chapter;
    }

}
