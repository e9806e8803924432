/*
 * Wraps an array of BrowserListItem in a Serializable holder so the whole list can travel as one
 * value; the array is stored and returned exactly as given, with no copy.
 */
package com.velnofen.mobileprint.browser;

import java.io.Serializable;

/**
 * BrowserListItemの配列を持つクラス
 */
public class BrowserList implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * BrowserListItemへの配列
     */
    private final BrowserListItem[] mList;

    /**
     * BrowserList クラスのコンストラクタ BrowserListItemへの配列を作成する。
     *
     * @param list BrowserListItemへの配列
     */
    public BrowserList(BrowserListItem[] list) {
        mList = list;
    }

    /**
     * BrowserListItemへの配列を返す
     * @return BrowserListItemへの配列
     */
    public BrowserListItem[] getList() {
        return mList;
    }
}
