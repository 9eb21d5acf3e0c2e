package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

//we can sort using timestamp desc to give us the latest
@Table(name = "AppDataEntity")
public class AppDataEntity extends Model {

    /**
     * Set to the save time by the DAO; get() treats the row with the greatest value as the current
     * one.
     */
    @Column(name = "Timestamp")
    public Date timestamp;

    /**
     * Raw JSON text, kept unparsed.
     */
    @Column(name = "Json")
    public String json;
}
