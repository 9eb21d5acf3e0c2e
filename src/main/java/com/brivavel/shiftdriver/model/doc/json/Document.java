package com.brivavel.shiftdriver.model.doc.json;

/**
 * Gson type of a driver document (/docs). No member is read or set by the app.
 */
public class Document {

}
