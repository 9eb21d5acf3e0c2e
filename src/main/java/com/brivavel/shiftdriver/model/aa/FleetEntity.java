/*
 * ActiveAndroid table that caches fleets. A few fields are copied into their own columns for
 * lookup and sorting, and the whole fleet is kept as JSON.
 */
package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "FleetEntity")
public class FleetEntity extends Model implements Serializable {

    @Column(name = "FleetId")
    public Long fleetId;

    @Column(name = "FleetName")
    public String fleetName;

    @Column(name = "FleetLogoUrl")
    public String fleetLogoUrl;

    @Column(name = "FleetLogoUrlSmall")
    public String fleetLogoUrlSmall;

    /**
     * Full Gson form of the fleet, so fields without a column of their own are still kept.
     */
    @Column(name = "Json")
    public String json;
}
