/*
 * Lists the parameter contexts; only one real context comes before the end marker.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Parameter context; the manager accepts any context up to eContext_Last.
 */
public enum etContext {
    eContext_Standard,
    eContext_Last
}
