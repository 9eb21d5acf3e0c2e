/*
 * Caches Fleet objects from the JSON model as FleetEntity rows and reads them back by fleetId or
 * sorted by name. save copies the id, name and logo URLs into columns and the whole fleet into the
 * Json column. It always inserts a new row, so saving the same fleet twice leaves two rows with
 * that fleetId.
 */
package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.google.gson.Gson;

import java.util.List;

public class FleetEntityDao {
    public static void deleteAll() {
        // Deletes every row whose fleetId is set; rows with a null fleetId stay.
        new Delete().from(FleetEntity.class).where("fleetId is not null").execute();
    }

    public static void save(Fleet[] fleets) {
        for (int i = 0; i < fleets.length; i++) {
            Fleet fleet = fleets[i];
            save(fleet);
        }
    }

    public static void save(Fleet fleet) {
        FleetEntity fleetEntity = new FleetEntity();
        fleetEntity.fleetId = fleet.getId();
        fleetEntity.fleetName = fleet.getName();
        fleetEntity.fleetLogoUrl = fleet.getLogoUrl();
        fleetEntity.fleetLogoUrlSmall = fleet.getLogoUrlSmall();
        fleetEntity.json = new Gson().toJson(fleet);

        save(fleetEntity);
    }

    public static void save(FleetEntity fleetEntity) {
        fleetEntity.save();
    }

    /**
     * If several rows share the fleetId, executeSingle returns only one of them, in no set order.
     */
    public static FleetEntity getByFleetId(Long fleetId) {
        return new Select().from(FleetEntity.class).where("fleetId = ?", fleetId).executeSingle();
    }

    public static List<FleetEntity> fleets() {
        return new Select().from(FleetEntity.class).orderBy("FleetName").execute();
    }

}
