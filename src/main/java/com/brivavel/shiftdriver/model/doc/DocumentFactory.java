/*
 * Parses Document JSON with Gson: create expects a JSON array and returns Document[], and
 * createSingle expects one object. Both print failures and rethrow a RuntimeException naming
 * Document and quoting the raw JSON.
 */
package com.brivavel.shiftdriver.model.doc;

import com.brivavel.shiftdriver.model.doc.json.Document;
import com.google.gson.Gson;

public class DocumentFactory {

    public static Document[] create(String jsonstr) {
        try {
            // A single JSON object rather than an array fails to parse here, and the message looks
            // the same as one from createSingle.
            Document[] documents = new Gson().fromJson(jsonstr, Document[].class);
            return documents;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s",
                    Document.class.getSimpleName(), jsonstr));
        }
    }

    public static Document createSingle(String jsonstr) {
        try {
            Document document = new Gson().fromJson(jsonstr, Document.class);
            return document;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s",
                    Document.class.getSimpleName(), jsonstr));
        }
    }

}
