/*
 * An empty Serializable type with no fields, so parsing JSON into it keeps no data.
 */
package com.brivavel.shiftdriver.model.fleet.json;

import java.io.Serializable;

public class Stripe implements Serializable {

}
