package com.fennolor.lib.usereqpresetsMgr;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

/**
 * To enable SDK User EQ Preset Management features in your app, an instance of this class is needed.<BR>
 * The instance will allow your app to query the database for values specific to your app.
 * For example, EQ presets that were prepared and stored by your app in the database can be queried.<BR><BR>
 *
 */
public class CtUserEqPresetsManager {

    private CtUserEqPresetsDBAdapter m_dBAdapter = null;
    Context m_context = null;

    /**
     * 
     * Constructors for the class will create a database if not yet exists
     * @param context
     */
    public CtUserEqPresetsManager(Context context)
    {
        // The application context is kept instead of the caller's, so holding it does not keep an
        // activity alive.
        m_context=context.getApplicationContext();

        // Create database
        m_dBAdapter = new CtUserEqPresetsDBAdapter(m_context);
    }

    /**
     * Add new EQ preset to database
     * @param item New user EQ preset item to be added
     * @return Returns row number of the newly inserted row, or -1 if an error occurred
     */
    public int addPreset(CtUserEqPresetItem item)
    {
        // Stays 0 if opening or inserting throws, so a caller sees 0 rather than -1 on that path.
        int id=0;
        try{
	        // Each manager call opens and closes its own handle; close() is skipped when an
	        // exception is thrown, leaving the open count raised.
	        m_dBAdapter.open(); //open before operation
	        id = m_dBAdapter.insertPreset(item);
	        m_dBAdapter.close(); //close after operation
        }catch (SQLiteException sqlException) {
            CtUtilityLogger.e(this.getClass().getName(), sqlException.getMessage());
        } catch (SQLException e) {
            CtUtilityLogger.e(this.getClass().getName(), e.getMessage());
        }
        return id;
    }

    /**
     * Get attributes of a user EQ preset from database
     * @param id ID of the preset
     * @return User EQ preset item
     */
    public CtUserEqPresetItem getPreset(int id)
    {
        // Null both when no preset has this ID and when a database error occurs.
        CtUserEqPresetItem item=null;
        try{
	        m_dBAdapter.open(); //open before operation
	        item = m_dBAdapter.getPreset(id);
	        m_dBAdapter.close(); //close after operation
        }catch (SQLiteException sqlException) {
            CtUtilityLogger.e(this.getClass().getName(), sqlException.getMessage());
        } catch (SQLException e) {
            CtUtilityLogger.e(this.getClass().getName(), e.getMessage());
        }
        return item;
    }

    /**
     * Get attributes of all user EQ presets stored in database
     * @return User EQ preset attributes list
     */
    public ArrayList<CtUserEqPresetItem> getAllPresets()
    {
        // Null on a database error but an empty list when there are no presets, so callers can
        // tell the two apart.
        ArrayList<CtUserEqPresetItem> itemList =null;
        try{
	        m_dBAdapter.open(); //open before operation
	        itemList = m_dBAdapter.getAllPresets();
	        m_dBAdapter.close(); //close after operation
        }catch (SQLiteException sqlException) {
            CtUtilityLogger.e(this.getClass().getName(), sqlException.getMessage());
        } catch (SQLException e) {
            CtUtilityLogger.e(this.getClass().getName(), e.getMessage());
        }
        return itemList;
    }

    /**
     * Get attributes of all user EQ presets stored in database for a particular device
     * @param deviceID ID of the device associated to the presets
     * @return User EQ preset attributes list
     */
    public ArrayList<CtUserEqPresetItem> getDevicePresets(String deviceID)
    {
        // Null on a database error, an empty list when the device has no presets.
        ArrayList<CtUserEqPresetItem> itemList =null;
        try{
            m_dBAdapter.open(); //open before operation
            itemList = m_dBAdapter.getDevicePresets(deviceID);
            m_dBAdapter.close(); //close after operation
        }catch (SQLiteException sqlException) {
            CtUtilityLogger.e(this.getClass().getName(), sqlException.getMessage());
        } catch (SQLException e) {
            CtUtilityLogger.e(this.getClass().getName(), e.getMessage());
        }
        return itemList;
    }

    /**
     * Get attributes of all user EQ presets stored in database for a particular device and
     * ignoring non matching EQ settings
     * @param deviceID ID of the device
     * @param parameters preset attribute settings
     * @return User EQ preset attributes list
     */
    public ArrayList<CtUserEqPresetItem> getDevicePresetsByEqBands(String deviceID,int preamp, int band0, int band1, int band2, int band3, int band4, int band5, int band6, int band7, int band8, int band9)
    {
        // Null on a database error, an empty list when no preset matches every level exactly.
        ArrayList<CtUserEqPresetItem> itemList =null;
        try{
            m_dBAdapter.open(); //open before operation
            itemList = m_dBAdapter.getDevicePresetsByEqBands(deviceID,preamp, band0, band1, band2, band3, band4, band5, band6, band7, band8, band9);
            m_dBAdapter.close(); //close after operation
        }catch (SQLiteException sqlException) {
            CtUtilityLogger.e(this.getClass().getName(), sqlException.getMessage());
        } catch (SQLException e) {
            CtUtilityLogger.e(this.getClass().getName(), e.getMessage());
        }
        return itemList;
    }

    /**
     * 
     * Remove a user EQ preset from the database
     * @param id ID of the preset
     * @return Returns true if the row was successfully deleted, false otherwise
     */
    public boolean removePreset(int id)
    {
        boolean result=false;
        try{
	        // There is no close() after this operation, so every call leaves the open count one
	        // higher and the handle is never closed through this path.
	        m_dBAdapter.open(); //open before operation
	        result = m_dBAdapter.removePreset(id);
        }catch (SQLiteException sqlException) {
            CtUtilityLogger.e(this.getClass().getName(), sqlException.getMessage());
        } catch (SQLException e) {
            CtUtilityLogger.e(this.getClass().getName(), e.getMessage());
        }
        return result;
    }

    /**
     * To update preset item attributes
     * @param id ID of the preset to be updated
     * @param newItem New EQ preset item that will be applied to the specified preset entry
     * @return Returns true if the row was successfully updated, false otherwise
     */
    public boolean updatePreset(int id, CtUserEqPresetItem newItem)
    {
        // Stays false on a database error as well as when no row has this ID.
        boolean result=false;
        try{
	        // As in removePreset, this open() has no matching close().
	        m_dBAdapter.open(); //open before operation
	        result = m_dBAdapter.updatePreset(id,newItem);
        }catch (SQLiteException sqlException) {
            CtUtilityLogger.e(this.getClass().getName(), sqlException.getMessage());
        } catch (SQLException e) {
            CtUtilityLogger.e(this.getClass().getName(), e.getMessage());
        }
        return result;
    }

    /**
     * Get number of user EQ presets stored in the database
     * @return number of presets
     */
    public int getNumPresets()
    {
        // Stays 0 on a database error, the same value as an empty table.
        int num=0;
        try{
	        m_dBAdapter.open(); //open before operation
	        num = m_dBAdapter.getNumPresets();
	        m_dBAdapter.close(); //close after operation
        }catch (SQLiteException sqlException) {
            CtUtilityLogger.e(this.getClass().getName(), sqlException.getMessage());
        } catch (SQLException e) {
            CtUtilityLogger.e(this.getClass().getName(), e.getMessage());
        }

        return num;
    }
    
}
