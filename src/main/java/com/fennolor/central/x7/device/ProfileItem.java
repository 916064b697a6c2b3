/*
 * Plain holder of eleven public int values for one profile entry: id, index, name, description and
 * several icon variants. An item is built empty, from another item, or from all eleven values
 * given in field order.
 */
package com.fennolor.central.x7.device;

public class ProfileItem {

    public int m_id;
    public int m_index;
    public int m_name;
    public int m_icon_tablet;
    public int m_icon_tablet_sbxoff;
    public int m_icon_mobile;
    public int m_icon_mobile_sbxoff;
    public int m_icon_thumb;
    public int m_icon_popup;
    public int m_description;
    public int m_icon_default;

    public ProfileItem() {}

    /**
     * Copies all eleven fields; since they are ints, later changes to either object do not affect
     * the other.
     */
    public ProfileItem(ProfileItem copy){
        this.m_id = copy.m_id;
        this.m_index = copy.m_index;
        this.m_name = copy.m_name;
        this.m_icon_tablet = copy.m_icon_tablet;
        this.m_icon_tablet_sbxoff = copy.m_icon_tablet_sbxoff;
        this.m_icon_mobile = copy.m_icon_mobile;
        this.m_icon_mobile_sbxoff = copy.m_icon_mobile_sbxoff;
        this.m_icon_thumb = copy.m_icon_thumb;
        this.m_icon_popup = copy.m_icon_popup;
        this.m_description = copy.m_description;
        this.m_icon_default = copy.m_icon_default;
    }

    /**
     * Arguments follow the field declaration order, and all of them are int, so swapping two
     * arguments still compiles but fills the wrong fields.
     */
    public ProfileItem(int id,
                       int index,
                       int name,
                       int icon_tablet,
                       int icon_tablet_sbxoff,
                       int icon_mobile,
                       int icon_mobile_sbxoff,
                       int icon_thumb,
                       int icon_popup,
                       int description,
                       int icon_default
    ) {

        this.m_id = id;
        this.m_index = index;
        this.m_name = name;
        this.m_icon_tablet = icon_tablet;
        this.m_icon_tablet_sbxoff = icon_tablet_sbxoff;
        this.m_icon_mobile = icon_mobile;
        this.m_icon_mobile_sbxoff = icon_mobile_sbxoff;
        this.m_icon_thumb = icon_thumb;
        this.m_icon_popup = icon_popup;
        this.m_description = description;
        this.m_icon_default = icon_default;
    }
}
