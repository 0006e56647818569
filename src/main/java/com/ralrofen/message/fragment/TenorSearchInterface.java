package com.ralrofen.message.fragment;

/**
 * A GIF page that the sticker panel's search box drives.
 */
public interface TenorSearchInterface {

    void onSearchStart();

    void onSearchClose();

    void onSearchClean();

    void onSearchChange(String wording);

    /** True while the page shows search results instead of its category. */
    boolean getSearchModel();
}
