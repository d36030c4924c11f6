/*
 * Contract for a component bound to one user id whose content can be loaded on demand.
 */
package com.lanvaria.vznakomstve.utils.fragment;

public interface Profile {

    int getUserId();

    void load();
}
