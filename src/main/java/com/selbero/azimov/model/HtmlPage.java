package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Controller;

import java.io.File;

/**
 * A row of the html_page table: an HTML page shipped in the event database.
 */
public class HtmlPage extends DataObject {

    public static final String TABLE_NAME = "html_page";

    public HtmlPage(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * @return the page's HTML, or null when the page does not exist
     */
    public String getHtmlContent() {
        return getString("html");
    }

    /**
     * @return the cache file the page is written to for the web view. Its name holds the event
     * database version, so a database update gives a new file.
     */
    public File getFile() {
        Context context = Controller.getContext();
        return new File(context.getCacheDir(), "html_page_" + Model.getPid() + "_" + serial() + "_"
                + Database.getDatabaseVersion(context) + ".html");
    }
}
