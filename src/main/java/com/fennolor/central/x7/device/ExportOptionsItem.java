/*
 * Pairs an image resource id with a name; the no-argument constructor leaves them at 0 and null.
 */
package com.fennolor.central.x7.device;

public class ExportOptionsItem {

	public int mImageResId;
    public String mName;

    public ExportOptionsItem(){

    }

    public ExportOptionsItem(int imageResId, String name){
        this.mImageResId = imageResId;
        this.mName = name;

    }
}
