package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

//we can sort using timestamp desc to give us the latest
@Table(name = "LoggingInterceptorDetailEntity")
public class LoggingInterceptorDetailEntity extends Model {

    @Column(name = "Timestamp")
    public Date timestamp;

    /**
     * Groups detail rows under one parent. Several rows may share it, and the newest is the one
     * read back.
     */
    @Column(name = "ParentId")
    public Long parentId;

    /**
     * Free-form log text.
     */
    @Column(name = "Log")
    public String log;
}
