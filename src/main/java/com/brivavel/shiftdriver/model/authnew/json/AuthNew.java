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
     * @param state The state
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * @return The token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token The token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return The expires
     */
    public String getExpires() {
        return expires;
    }

    /**
     * @param expires The expires
     */
    public void setExpires(String expires) {
        this.expires = expires;
    }

    /**
     * @return The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The entityId
     */
    public Long getEntityId() {
        return entityId;
    }

    /**
     * @param entityId The entity_id
     */
    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /**
     * @return The entity
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * @param entity The entity
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

}
