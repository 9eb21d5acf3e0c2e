package com.brivavel.shiftdriver.eventbus;

/**
 * Event signalling a crumb shutdown.
 *
 */
public class CrumbShutdownEvent {
}
