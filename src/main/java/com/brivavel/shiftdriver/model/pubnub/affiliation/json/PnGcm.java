package com.brivavel.shiftdriver.model.pubnub.affiliation.json;

/**
 * Gson type of a message's "pn_gcm" object (mobile push envelope). No member is read by the app.
 */
public class PnGcm {

}
