/*
 * Feeds a list of user profiles to a spinner-style widget. The closed view uses the
 * user_profile_item layout with avatar and name and highlights the selected position, while
 * drop-down rows are plain text tinted by profile type. setSelection stores the highlighted
 * position and rebinds the views. Avatars are loaded through CtUtilityGraphics, either from the
 * item's avatar value or, for user profiles, from a file under the app's files directory.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.x7.device.UserProfileItem;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.io.File;
import java.util.ArrayList;

public class UserProfilesArrayAdapter extends ArrayAdapter<UserProfileItem> {
    private static final String TAG = "UserProfilesArrayAdapter";

    private final Context mContext;
    private final ArrayList<UserProfileItem> mUserProfileItems;

    /**
     * Layout given to ArrayAdapter by the first constructor, and the only layout getDropDownView
     * inflates.
     */
    private static final int sLayoutResourceId = android.R.layout.simple_spinner_dropdown_item;
    /**
     * 0 means not yet captured; it is filled from the first drop-down row's default text colour
     * and reused so factory rows regain that colour after a recycled row was tinted orange or red.
     */
    private int mDefaultTextColor = 0;

    /**
     * -1 matches no position, so nothing is highlighted until setSelection is called.
     */
    private int mSelection = -1;

    public UserProfilesArrayAdapter(Context context, ArrayList<UserProfileItem> userProfileItems) {
        super(context, sLayoutResourceId, userProfileItems);
        mContext = context;
        mUserProfileItems = userProfileItems;
    }

    /**
     * resourceId reaches only ArrayAdapter; getView and getDropDownView here inflate their own
     * fixed layouts.
     */
    public UserProfilesArrayAdapter(Context context, ArrayList<UserProfileItem> userProfileItems,int resourceId) {
        super(context, resourceId, userProfileItems);
        mContext = context;
        mUserProfileItems = userProfileItems;
    }

    public void setSelection(int selection) {
        mSelection = selection;
        // Forces every visible view to rebind so the highlight moves to the new position.
        notifyDataSetChanged();
    }

    public int getSelection() {
        return mSelection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false attaches nothing now, but the parent's LayoutParams are still applied
            // to the inflated root.
            view = inflater.inflate(R.layout.user_profile_item, parent, false);

        } else {
            view = convertView;
        }
        updateView(view, position);
        return view;
    }

    private void updateView(View view, int position) {
        ImageView imageView = (ImageView) view.findViewById(R.id.profile_image);
        TextView nameView = (TextView) view.findViewById(R.id.profile_name);
        UserProfileItem userProfileItem = getItem(position);

        // Example: with mSelection 2, position 2 gets a gold_accent image background and every
        // other position gets transparent.
        boolean isSelect = (position == mSelection);
        Resources resources = mContext.getResources();
        int backgroundColor = resources.getColor(isSelect ?
                R.color.gold_accent : android.R.color.transparent);
        // Row background and text colour are set on every bind, so a recycled view carries no
        // state from the item it showed before.
        view.setBackgroundColor(resources.getColor(android.R.color.transparent));
        imageView.setBackgroundColor(backgroundColor);
        if (nameView != null) {
            nameView.setText(userProfileItem.mName);
            nameView.setTextColor(resources.getColor(R.color.text_color_normal));
        } else {
            CtUtilityLogger.e(TAG, "updateView() - no profile name field");
        }
        setProfileImage(userProfileItem, imageView);
    }

    private void setProfileImage(UserProfileItem userProfileItem, ImageView image) {
        if (image != null) {
            switch (userProfileItem.mType) {
                case FACTORY:
                    CtUtilityGraphics.setImageViewImageImmediate(userProfileItem.mAvatar, mContext,
                            image, ImageView.ScaleType.FIT_XY);
                    break;
                case USER: {
                    // User avatars are file names resolved inside the app's private files
                    // directory, e.g. "me.png" becomes filesDir/me.png; a type outside these three
                    // cases leaves the image unchanged.
                    CtUtilityGraphics.setImageViewImageImmediate(new File(mContext.getFilesDir(),
                            userProfileItem.mAvatar), mContext, image, ImageView.ScaleType.FIT_XY);
                    break;
                }
                case CUSTOM:
                    CtUtilityGraphics.setImageViewImageImmediate(userProfileItem.mAvatar, mContext,
                            image, ImageView.ScaleType.FIT_XY);
                    break;
            }
        } else {
            CtUtilityLogger.e(TAG, "setProfileImage() - no profile image field");
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(sLayoutResourceId, parent, false);
        } else {
            view = convertView;
        }

        // Reads the backing list directly; a null entry leaves the row as it was inflated or
        // recycled.
        UserProfileItem userProfileItem = mUserProfileItems.get(position);

        if (userProfileItem != null) {
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(userProfileItem.mName);

            if (mDefaultTextColor == 0) {
                ColorStateList colorStateList = textView.getTextColors();
                mDefaultTextColor = colorStateList.getDefaultColor();
            }

            switch (userProfileItem.mType) {
                case FACTORY:
                    textView.setTextColor(mDefaultTextColor);
                    break;
                case USER:
                    textView.setTextColor(mContext.getResources().getColor(R.color.orange));
                    break;
                case CUSTOM:
                    textView.setTextColor(mContext.getResources().getColor(R.color.red));
                    break;
            }
        }

        return view;
    }
}
