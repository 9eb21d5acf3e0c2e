/*
 * Holds the parsed app configuration map and answers lookups for vehicle pickers: the
 * manufacturer-to-models table and the id-to-label tables for type, size, van size, energy and
 * color found under server_entity_codes.vehicle. The constructor pulls these tables out once. The
 * list methods return labels in map order, and the idx methods return positions in the same order
 * so a picker can preselect the matching entry. Lookups go both ways, label by id and id by label.
 */
package com.brivavel.shiftdriver.model.appdata.json;

import com.brivavel.shiftdriver.model.appdata.AppDataFactory;
import com.brivavel.util.loc.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppData {

    Map<String, Object> appDataMap;
    private Map<String, ArrayList<String>> vehicleManufacturersFullMap;
    private Map<String, Object> vehicleServerEntityCodesMap;
    private final Map<String, String> vehicleTypeMap;
    private final Map<String, String> vehicleSizeTypeMap;
    private final Map<String, String> vanSizeTypeMap;
    private final Map<String, String> vehicleEnergyTypeMap;
    private final Map<String, String> vehicleColorMap;

    public AppData(Map<String, Object> appDataMap) throws Exception {
        this.appDataMap = appDataMap;
        // Both levels must exist and be maps, or this throws NullPointerException or
        // ClassCastException, which AppDataFactory.create rethrows as IllegalStateException.
        this.vehicleServerEntityCodesMap = (Map) ((Map) appDataMap.get("server_entity_codes")).get("vehicle");
        // JSON object keys are always strings, so ids are stored as strings such as "3" and the
        // Long arguments below are converted with toString.
        this.vehicleTypeMap = (Map<String, String>) vehicleServerEntityCodesMap.get("type");
        this.vehicleSizeTypeMap = (Map<String, String>) vehicleServerEntityCodesMap.get("size_type");
        this.vanSizeTypeMap = (Map<String, String>) vehicleServerEntityCodesMap.get("van_size_type");
        this.vehicleEnergyTypeMap = (Map<String, String>) vehicleServerEntityCodesMap.get("energy_type");
        this.vehicleColorMap = (Map<String, String>) vehicleServerEntityCodesMap.get("color");
        // Must run after appDataMap is assigned, because it reads the manufacturers from that
        // field.
        vehicles();
    }

    private void vehicles() throws Exception {
        vehicleManufacturersFullMap = AppDataFactory.vehicleManufacturersFull(appDataMap);
    }

    public List<String> vehicleModels(String manufacturer) {
        // Returns null for a manufacturer that is not a key.
        return vehicleManufacturersFullMap.get(manufacturer);
    }

    public int idxVehicleModels(String manufacturer, String model) {
        List<String> vehicleModels = vehicleModels(manufacturer);
        // An unknown manufacturer gives a null list and a NullPointerException here; a known
        // manufacturer without the model gives -1.
        return vehicleModels.indexOf(model);
    }

    public List<String> vehicleManufacturersList() {
        // Builds a new alphabetically sorted copy on each call; idxVehicleManufacturersList sorts
        // the same way, so its index matches a position in this list.
        ArrayList<String> manufacturers = new ArrayList<String>(vehicleManufacturersFullMap.keySet());
        Collections.sort(manufacturers);
        return manufacturers;
    }

    public int idxVehicleManufacturersList(String manufacturer) {
        ArrayList<String> manufacturers = new ArrayList<String>(vehicleManufacturersFullMap.keySet());
        Collections.sort(manufacturers);
        return manufacturers.indexOf(manufacturer);
    }

    public List<String> vehicleTypeList() {
        return new ArrayList<String>(vehicleTypeMap.values());
    }

    public String vehicleType(Long vehicleTypeId) {
        return vehicleTypeMap.get(vehicleTypeId.toString());
    }

    public Long vehicleTypeId(String type) {
        // String.valueOf turns the key into a string whatever its type, and Long.valueOf throws
        // NumberFormatException if that string is not a whole number.
        return Long.valueOf(String.valueOf(MapUtils.getKeyFromValue(vehicleTypeMap, type)));
    }

    public int idxVehicleType(Long vehicleTypeId) {
        ArrayList<String> list = new ArrayList<String>(vehicleTypeMap.keySet());
        // Uses key order, which lines up with the value order of vehicleTypeList because both come
        // from the same map; an id that is not a key gives -1.
        return list.indexOf(String.valueOf(vehicleTypeId));
    }

    public Long vehicleSizeTypeId(String type) {
        return Long.valueOf(String.valueOf(MapUtils.getKeyFromValue(vehicleSizeTypeMap, type)));
    }

    public String vehicleSizeType(Long sizeTypeId) {
        return vehicleSizeTypeMap.get(sizeTypeId.toString());
    }

    public int idxVehicleSizeType(Long sizeTypeId) {
        ArrayList<String> list = new ArrayList<String>(vehicleSizeTypeMap.keySet());
        return list.indexOf(String.valueOf(sizeTypeId));
    }

    public List<String> vehicleSizeTypeList() {
        return new ArrayList<String>(vehicleSizeTypeMap.values());
    }

    public Long vehicleEnergyTypeId(String type) {
        return Long.valueOf(String.valueOf(MapUtils.getKeyFromValue(vehicleEnergyTypeMap, type)));
    }

    public String vehicleEnergyType(Long energyTypeId) {
        return vehicleEnergyTypeMap.get(energyTypeId.toString());
    }

    public int idxVehicleEnergyType(Long energyTypeId) {
        ArrayList<String> list = new ArrayList<String>(vehicleEnergyTypeMap.keySet());
        return list.indexOf(String.valueOf(energyTypeId));
    }

    public List<String> vehicleEnergyList() {
        return new ArrayList<String>(vehicleEnergyTypeMap.values());
    }

    public List<String> vehicleColorList() {
        return new ArrayList<String>(vehicleColorMap.values());
    }

    public int idxVehicleColorList(String color) {
        // Returns the first matching position, or -1 if the color is not a label.
        return vehicleColorList().indexOf(color);
    }

}
