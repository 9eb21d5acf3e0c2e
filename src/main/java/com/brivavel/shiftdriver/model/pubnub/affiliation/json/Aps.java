package com.brivavel.shiftdriver.model.pubnub.affiliation.json;

/**
 * Gson type of a message's "aps" object (mobile push envelope). No member is read by the app.
 */
public class Aps {

}
