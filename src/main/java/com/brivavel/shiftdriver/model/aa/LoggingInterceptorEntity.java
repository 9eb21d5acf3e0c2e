package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

//we can sort using timestamp desc to give us the latest
@Table(name = "LoggingInterceptorEntity")
public class LoggingInterceptorEntity extends Model {

    @Column(name = "Timestamp")
    public Date timestamp;

    @Column(name = "Method")
    public String method;

    /**
     * Checked for "/crumbs/new" to split crumb requests from the rest.
     */
    @Column(name = "Uri")
    public String uri;

    /**
     * Integer rather than int, so a missing status can stay null.
     */
    @Column(name = "StatusCode")
    public Integer statusCode;
}
