package com.brivavel.shiftdriver.model.authnew.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped response of /auth/signin, /auth/signup and /auth/confirm*. Only state "confirmed"
 * counts as signed in; expires is the raw server date string.
 */
public class AuthNew {

    @Expose
    private String state;
    @Expose
    private String token;
    @Expose
    private String expires;
    @Expose
    private String email;
    @Expose
    private String name;
    @SerializedName("entity_id")
    @Expose
    private Long entityId;
    @Expose
    private Entity entity;

    /**
     * @return The state
     */
    public String getState() {
        return state;
    }

    /**
     * @return The token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return The expires
     */
    public String getExpires() {
        return expires;
    }

    /**
     * @return The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @return The entityId
     */
    public Long getEntityId() {
        return entityId;
    }

    /**
     * @return The entity
     */
    public Entity getEntity() {
        return entity;
    }

}
