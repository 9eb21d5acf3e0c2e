/*
 * Converts the newer AuthNew login response into the older Auth shape. It copies the token string
 * and expiry into a Token and copies the entity's profile fields into a Driver.
 */
package com.brivavel.shiftdriver.model.auth;

import com.brivavel.shiftdriver.model.auth.json.Auth;
import com.brivavel.shiftdriver.model.auth.json.Driver;
import com.brivavel.shiftdriver.model.auth.json.Token;
import com.brivavel.shiftdriver.model.authnew.json.AuthNew;
import com.brivavel.shiftdriver.model.authnew.json.Entity;

public class AuthHelper {

    /**
     * authNew and its entity must be non-null or this throws NullPointerException; values are
     * copied as they are, so null fields stay null.
     */
    public static Auth authNewToOldAuth(AuthNew authNew) {
        Auth auth = new Auth();

        Token tokenOld = new Token();
        tokenOld.setValue(authNew.getToken());
        tokenOld.setExpireAt(authNew.getExpires());
        auth.setToken(tokenOld);

        Driver driver = new Driver();
        Entity entity = authNew.getEntity();
        driver.setId(entity.getId());
        driver.setAddress(entity.getAddress());
        driver.setCity(entity.getCity());
        driver.setCountry(entity.getCountry());
        driver.setMobilePhoneNumber(entity.getMobilePhoneNumber());
        driver.setSize(entity.getSize());
        driver.setEmail(entity.getEmail());
        driver.setLogoUrl(entity.getLogoUrl());
        // The entity has only one logo URL, so it fills both fields; DriverHelper.getLogoUrlSmall
        // then returns it unchanged when it is not empty.
        driver.setLogoUrlSmall(entity.getLogoUrl());
        driver.setActLikeADriver(entity.getActLikeADriver());
        driver.setName(entity.getName());
        driver.setState(entity.getState());

        auth.setDriver(driver);

        return auth;
    }

}
