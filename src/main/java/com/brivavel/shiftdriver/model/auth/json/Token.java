/*
 * Gson data holder for an auth token: value holds the token string and expireAt maps to the JSON
 * key expire_at. The @Expose marks only take effect when Gson is built with
 * excludeFieldsWithoutExposeAnnotation. The with-methods set the same fields as the setters but
 * return this so calls can chain.
 */
package com.brivavel.shiftdriver.model.auth.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Token {

    @SerializedName("expire_at")
    @Expose
    private String expireAt;
    @Expose
    private String value;

    /**
     * @return The expireAt
     */
    public String getExpireAt() {
        return expireAt;
    }

    /**
     * @param expireAt The expire_at
     */
    public void setExpireAt(String expireAt) {
        this.expireAt = expireAt;
    }

    public Token withExpireAt(String expireAt) {
        this.expireAt = expireAt;
        return this;
    }

    /**
     * @return The value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value The value
     */
    public void setValue(String value) {
        this.value = value;
    }

    public Token withValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return "Token{" +
                "expireAt='" + expireAt + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

}
