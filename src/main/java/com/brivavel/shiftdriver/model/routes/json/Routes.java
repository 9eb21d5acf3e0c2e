package com.brivavel.shiftdriver.model.routes.json;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped Google Directions answer (maps/api/directions/json).
 */
public class Routes {

    @Expose
    private List<Route> routes = new ArrayList<Route>();

    /**
     * @return The routes
     */
    public List<Route> getRoutes() {
        return routes;
    }

}
