package com.fennolor.logic.device;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;

/*
 * Base class for all Properties Mapper
 * 
 * Property essentially works like a map, where it is possible to create mappers like DDDProperty.Prologic.Enable 
 *    - DDDProperty.Prologic is a collection of parameters in DDD
 *    - DDDProperty.Prologic.Enable is a mapper that describes which exact feature and which exact parameter in that feature to work with
 *    - This mapper can be used to getting and setting of value from and to Creative SoundCore Manager by the user class
 */
public abstract class Property {
    protected etFeature mFeature;
    
    protected Property(final etFeature feature) {
        mFeature = feature;
    }
    
    public etFeature feature() {
        return mFeature;
    }
    
    /**
     * Subclasses pass mFeature together with their own parameter type to the manager.
     */
    public abstract void get(CtSoundCoreManager mgr, final etContext context);
    public abstract void set(CtSoundCoreManager mgr, final etContext context, float value);
}
