/*
 * Groups ProfileItem objects under an id and four int values, with index-checked access to the
 * items. The copy constructor shares the source's item list instead of copying it, so items added
 * through either object show up in both.
 */
package com.fennolor.central.x7.device;

import java.util.ArrayList;

public class ProfileCategory {
    private int  m_id;
    private int  m_name;
    private int  m_name_mobile;
    private int  m_icon;
    private int  m_popup_icon;
    private ArrayList<ProfileItem> m_items;

    /**
     * Leaves the item list null, so getItem, getNum and addItem need the list given by the
     * six-argument constructor.
     */
    public ProfileCategory() {}

    public ProfileCategory(ProfileCategory copy) {
        m_id = copy.m_id;
        m_name = copy.m_name;
        m_name_mobile = copy.m_name_mobile;
        m_icon = copy.m_icon;
        m_popup_icon = copy.m_popup_icon;
        m_items = copy.m_items;
    }

    public ProfileCategory(int  id,
                           int  name,
                           int  name_mobile,
                           int  icon,
                           int  popup_icon,
                           ArrayList<ProfileItem> items) {
        m_id = id;
        m_name = name;
        m_name_mobile = name_mobile;
        m_icon = icon;
        m_popup_icon = popup_icon;
        m_items = items;
    }

    int getId() { return m_id; }
    public int getName() { return m_name; }
    public int getMobileName() { return m_name_mobile; }
    public int getIcon() { return m_icon; }
    public int getPopupIcon() {return m_popup_icon; }

    public ArrayList<ProfileItem> getItems() {
        return m_items;
    }

    /**
     * Returns null for an index outside 0 to size minus 1 instead of throwing.
     */
    public ProfileItem getItem(int index) {
        if(index >= 0 && index < m_items.size()) {
            return m_items.get(index);
        }else{
            return null;
        }
    }

    public int getNum() { return m_items.size(); }

    public void addItem(ProfileItem profileItem) {
        m_items.add(profileItem);
    }
}
