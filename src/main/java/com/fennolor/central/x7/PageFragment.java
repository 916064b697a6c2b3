/*
 * Builds the pages of the speaker and microphone settings screens. newInstance first picks a group
 * by fragmentType and then a page within that group by fragmentIndex. Index constants mean
 * something only within their own group, which is why FRAGMENT_SPK_XFI and
 * FRAGMENT_MIC_CRYSTALVOICE share the value 0.
 */
package com.fennolor.central.x7;

import android.support.v4.app.Fragment;

import com.fennolor.central.x7.mobile.CrystalVoiceSettingsFragment;
import com.fennolor.central.x7.mobile.GraphicEQSettingsFragment;
import com.fennolor.central.x7.mobile.XfiSettingsFragment;

public class PageFragment extends Fragment
{
    public static final int FRAGMENT_SPK_XFI        = 0;
    public static final int FRAGMENT_SPK_EQ         = 1;
    public static final int FRAGMENT_MIC_CRYSTALVOICE = 0;
    public static final int NUM_FRAGMENTS_SPK_SETTING = 2;
    public static final int NUM_FRAGMENTS_MIC_SETTING = 1;
    /**
     * FRAGMENTS_SPK_SETUP has no branch in newInstance, so asking for it yields null.
     */
    public static final int FRAGMENTS_SPK_SETUP = 3;
    public static final int FRAGMENTS_MIC_SETTING = 2;
    public static final int FRAGMENTS_SPK_SETTING = 1;

    /**
     * Returns null for any type or index without a matching case, for example type 1 with index 2,
     * so callers must handle null.
     */
    public static PageFragment newInstance( int fragmentType, int fragmentIndex )
    {
        PageFragment fragment = null;

        switch ( fragmentType )
        {
            case FRAGMENTS_SPK_SETTING:
            {
                switch ( fragmentIndex )
                {
                    case FRAGMENT_SPK_XFI:
                    {
                        fragment = new XfiSettingsFragment();
                        break;
                    }

                    case FRAGMENT_SPK_EQ:
                    {
                        fragment = new GraphicEQSettingsFragment();
                        break;
                    }
                }
                break;
            }
            case FRAGMENTS_MIC_SETTING:
            {
                switch ( fragmentIndex )
                {
                    case FRAGMENT_MIC_CRYSTALVOICE:
                    {
                        fragment = new CrystalVoiceSettingsFragment();
                        break;
                    }
                }
                break;
            }
        }
        return fragment;
    }

    public void setListener(FragmentListener listener)
    {

    }

    public interface FragmentListener
    {
        void closeActivity();
    }
}
