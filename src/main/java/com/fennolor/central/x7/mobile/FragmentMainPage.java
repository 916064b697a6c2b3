/*
 * Shows one page of feature buttons: four in two rows, or six in three rows on the big layout. The
 * slots are filled from a 32-bit item mask. setLayoutType sets a static capacity that reset()
 * copies into each instance when it is built. setFragmentItemMask turns the mask into one
 * single-bit value per slot and redraws once the fragment has a width. redrawMainItemLayout sizes
 * the square items and their margins from the fragment size, then fills icons and labels and hides
 * empty slots. It also installs one click listener that reports the fragment number, slot and bit
 * to the Listener. Battery state set through updateBatteryIcon is kept so that each redraw can
 * show it again.
 */
package com.fennolor.central.x7.mobile;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.MainFeatureItem;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentMainPage extends BaseSizeDetectionFragment {
    private static final String TAG = "FragmentMainPage";

    /**
     * Slot count for the big layout: three rows of two buttons.
     */
    public static final int MAX_ITEM_PER_FRAGMENT_BIG = 6;
    /**
     * Slot count for the normal layout: two rows of two buttons.
     */
    public static final int MAX_ITEM_PER_FRAGMENT_NORMAL = 4;
    /**
     * Static, so it is shared by every instance; each instance takes its slot count from it only
     * when reset() runs.
     */
    private static boolean sBigDeviceLayout = false;
    private static int sMaxItemPerFragment = MAX_ITEM_PER_FRAGMENT_NORMAL;

    private View.OnClickListener m_itemOnClickListener = null;
    private Listener m_listener = null;
    /**
     * Last mask applied. It starts at 0, so a first call with mask 0 changes nothing.
     */
    private int mItemMask = 0;
    /**
     * One entry per slot, holding the single mask bit shown there, or 0 when the slot is empty.
     */
    private int mItemBit[] = null;
    private int mMaxItem = 0;
    private ImageButton mItemIcon1;
    /**
     * Battery level and charging flag are kept here, so a redraw can put the battery icon back
     * after resetting the button images.
     */
    private int mBatteryImageLevel = 0;
    private boolean mBatteryIsCharging = false;
    /**
     * -1 means the margins have not yet been read from the layout XML.
     */
    private int mBorderSizeWidth = -1;
    private int mBorderSizeHeight = -1;

    public FragmentMainPage() {
        reset();
    }

    // Allow caller to set big/normal layout use
    static void setLayoutType(boolean type) {
        // Only fragments built or reset after this call get the new slot count. Instances that
        // already exist keep their array size.
        sBigDeviceLayout = type;
        sMaxItemPerFragment = sBigDeviceLayout ? MAX_ITEM_PER_FRAGMENT_BIG : MAX_ITEM_PER_FRAGMENT_NORMAL;
    }

    static FragmentMainPage newInstance(int fragmentIndex) {
        FragmentMainPage fragment = new FragmentMainPage();
        initNewInstance(
                /*fragment*/fragment,
                /*fragmentIndex*/fragmentIndex,
                /*layoutId*/R.layout.fragment_main_items_mobile
        );
        return fragment;
    }

    /**
     * Resizes the slot array to the current static capacity and clears it. mItemMask is left
     * unchanged, so a later setFragmentItemMask with the same mask returns without refilling the
     * slots.
     */
    public void reset() {
        mMaxItem = sMaxItemPerFragment;
        mItemBit = new int[mMaxItem];
        resetItemMask();
    }

    private void resetItemMask() {
        for (int i=0; i<mMaxItem; i++){
            mItemBit[i] = 0;
        }
    }

    /**
     * Fills slots in ascending bit order. For example, mask 0x2C (bits 2, 3 and 5) on the normal
     * layout gives slots {0x4, 0x8, 0x20, 0}. Set bits beyond the slot count are dropped: five set
     * bits on the normal layout keep only the lowest four.
     */
    public void setFragmentItemMask(int itemMask) {
        CtUtilityLogger.v(TAG, "setFragmentItemMask:" + String.format("%08x", itemMask));
        if (mItemMask != itemMask) {
            mItemMask = itemMask;
            resetItemMask();
            int itemPosition = 0;
            // Stops after bit 31 or as soon as every slot is filled.
            for (int i=0; i<32 && itemPosition<mMaxItem; i++){
                if(((mItemMask >> i) & 1) == 1){
                    // For bit 31 this gives a negative int. It is still nonzero, so the slot still
                    // counts as filled.
                    mItemBit[itemPosition++] = 1 << i;
                    CtUtilityLogger.i(TAG, "mItemBit[" + (itemPosition - 1)+"]:" + String.format("%08x", mItemBit[itemPosition - 1]));
                }
            }
            // Before the fragment has a width, no sizing is possible. The slots are kept and the
            // redraw is skipped.
            if (mFragmentWidth != 0) {
                redrawMainItemLayout();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init AppServices with the application context
        AppServices.instance().init(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void createLayout(View view) {
        // not used, individual items has specific behavior
    }

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
        View view = getView();
        if (view != null) {
            RelativeLayout item1Layout = (RelativeLayout) view.findViewById(R.id.item_1);
            RelativeLayout item2Layout = (RelativeLayout) view.findViewById(R.id.item_2);
            RelativeLayout item3Layout = (RelativeLayout) view.findViewById(R.id.item_3);
            RelativeLayout item4Layout = (RelativeLayout) view.findViewById(R.id.item_4);
            RelativeLayout item5Layout = (RelativeLayout) view.findViewById(R.id.item_5);
            RelativeLayout item6Layout = (RelativeLayout) view.findViewById(R.id.item_6);
            ImageButton item1 = (ImageButton) view.findViewById(R.id.item_button_1);
            ImageButton item2 = (ImageButton) view.findViewById(R.id.item_button_2);
            ImageButton item3 = (ImageButton) view.findViewById(R.id.item_button_3);
            ImageButton item4 = (ImageButton) view.findViewById(R.id.item_button_4);
            ImageButton item5 = (ImageButton) view.findViewById(R.id.item_button_5);
            ImageButton item6 = (ImageButton) view.findViewById(R.id.item_button_6);
            TextView item1Text = (TextView) view.findViewById(R.id.item_name_1);
            TextView item2Text = (TextView) view.findViewById(R.id.item_name_2);
            TextView item3Text = (TextView) view.findViewById(R.id.item_name_3);
            TextView item4Text = (TextView) view.findViewById(R.id.item_name_4);
            TextView item5Text = (TextView) view.findViewById(R.id.item_name_5);
            TextView item6Text = (TextView) view.findViewById(R.id.item_name_6);
            TableRow row3 = (TableRow) view.findViewById(R.id.item_row_3);

            // The margins from the layout XML are read here, before they are overwritten below.
            // Because the same params object is changed later, the XML values are kept from the
            // first read and reused on every later redraw.
            if (mBorderSizeWidth < 0) {
                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) item1Layout.getLayoutParams();
                mBorderSizeWidth  = layoutParams.leftMargin + layoutParams.rightMargin;
                mBorderSizeHeight = layoutParams.topMargin + layoutParams.bottomMargin;
            }
            int borderSizeWidth  = mBorderSizeWidth;
            int borderSizeHeight = mBorderSizeHeight;

            // find out the largest possible size of a single element
            int finalItemLen;
            int itemMargin;

            CtUtilityLogger.i(TAG, "borderSizeWidth" + ":" + borderSizeWidth);
            CtUtilityLogger.i(TAG, "borderSizeHeight" + ":" + borderSizeHeight);
            CtUtilityLogger.d(TAG, "mFragmentWidth:" + mFragmentWidth + " mFragmentHeight:" + mFragmentHeight);

            // Big layout: items must fit three rows and two columns, so the length is the smaller
            // of the two limits. Example: 1080x1500 with 20-pixel borders gives 500-20=480 from
            // the height and 540-20=520 from the width, so the length is 480 and the margin is
            // (1080-960)/6=20.
            if (sBigDeviceLayout) {
                // base on height
                int itemLenHeightBased = (mFragmentHeight / 3) - borderSizeHeight;
                // base on width
                int itemLenWidthBased = (mFragmentWidth / 2) - borderSizeWidth;
                CtUtilityLogger.i(TAG, "itemLenHeightBased:" + itemLenHeightBased + " itemLenWidthBased:" + itemLenWidthBased);

                //combine these to get a final length
                finalItemLen = itemLenHeightBased <= itemLenWidthBased ? itemLenHeightBased : itemLenWidthBased ;
                itemMargin = (mFragmentWidth - (finalItemLen * 2)) / 6;
            } else {
                // Normal layout: two rows of two, so half of the shorter side is used, less the
                // horizontal border, even for the height. Example: 1080x1600 with a 20-pixel
                // border gives 540-20=520, and the margin is (1080-1040)/6=6 after integer
                // division.
                int shorterSizeLen;
                // find out the shorter size
                if (mFragmentWidth > mFragmentHeight) {
                    shorterSizeLen = mFragmentHeight;
                } else {
                    shorterSizeLen = mFragmentWidth;
                }
                CtUtilityLogger.i(TAG, "shorterSizeLen" + ":" + shorterSizeLen);

                //combine these to get a final length
                finalItemLen = (shorterSizeLen / 2) - borderSizeWidth;
                itemMargin = (mFragmentWidth - (finalItemLen * 2)) / 6;   // 3 margins * 2 sides
            }

            // Icon takes the full item length
            int itemlen = (int)(finalItemLen * 1.0);

            // The generic item drawable is used only to log how it would scale to the item length.
            // Nothing computed from it is applied to the buttons.
            Drawable drawable =  getResources().getDrawable(R.drawable.item_sbx);
            CtUtilityLogger.i(TAG, "Drawable Width" + ":" + drawable.getIntrinsicWidth());
            CtUtilityLogger.i(TAG, "Drawable Height" + ":" + drawable.getIntrinsicHeight());

            float scaleFactor = (float)itemlen/drawable.getIntrinsicWidth();
            CtUtilityLogger.i(TAG, "itemLen" + ":" + finalItemLen);
            CtUtilityLogger.i(TAG, "iconLen" + ":" + itemlen);
            CtUtilityLogger.i(TAG, "scaleFactor" + ":" + scaleFactor);

            int scaledWidth = (int)(drawable.getIntrinsicWidth()*scaleFactor);
            int scaledHeight = (int)(drawable.getIntrinsicHeight()*scaleFactor);

            CtUtilityLogger.i(TAG, "getWidth" + ":" + item1.getMeasuredWidth());
            CtUtilityLogger.i(TAG, "getHeight" + ":" + item1.getMeasuredHeight());

            CtUtilityLogger.i(TAG, "scaledWidth" + ":" + scaledWidth);
            CtUtilityLogger.i(TAG, "scaledHeight" + ":" + scaledHeight);
            // Apply margins to icons in both columns
            TableRow.LayoutParams layout1 = (TableRow.LayoutParams) item1Layout.getLayoutParams();
            layout1.leftMargin = (itemMargin * 2);
            layout1.rightMargin = itemMargin;
            TableRow.LayoutParams layout2 = (TableRow.LayoutParams) item2Layout.getLayoutParams();
            layout2.leftMargin = itemMargin;
            layout2.rightMargin = (itemMargin * 2);
            TableRow.LayoutParams layout3 = (TableRow.LayoutParams) item3Layout.getLayoutParams();
            layout3.leftMargin = (itemMargin * 2);
            layout3.rightMargin = itemMargin;
            TableRow.LayoutParams layout4 = (TableRow.LayoutParams) item4Layout.getLayoutParams();
            layout4.leftMargin = itemMargin;
            layout4.rightMargin = (itemMargin * 2);

            // Slots 5 and 6 sit in the third row, which only the big layout uses.
            if (sBigDeviceLayout) {
                TableRow.LayoutParams layout5 = (TableRow.LayoutParams) item5Layout.getLayoutParams();
                layout5.leftMargin = (itemMargin * 2);
                layout5.rightMargin = itemMargin;
                TableRow.LayoutParams layout6 = (TableRow.LayoutParams) item6Layout.getLayoutParams();
                layout6.leftMargin = itemMargin;
                layout6.rightMargin = (itemMargin * 2);

            }

            // Each slot's bit picks its icon and label through MainFeatureItem. Empty slots are
            // made INVISIBLE rather than GONE, so they still take up their space and the grid
            // stays aligned.
            item1.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[0]));
            item1Text.setText(MainFeatureItem.getItemLabelId(mItemBit[0]));
            if(mItemBit[0] == 0) {
                item1Layout.setVisibility(View.INVISIBLE);
            } else {
                item1Layout.setVisibility(View.VISIBLE);
            }

            item2.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[1]));
            item2Text.setText(MainFeatureItem.getItemLabelId(mItemBit[1]));
            if(mItemBit[1] == 0) {
                item2Layout.setVisibility(View.INVISIBLE);
            } else {
                item2Layout.setVisibility(View.VISIBLE);
            }

            item3.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[2]));
            item3Text.setText(MainFeatureItem.getItemLabelId(mItemBit[2]));
            if(mItemBit[2] == 0) {
                item3Layout.setVisibility(View.INVISIBLE);
            } else {
                item3Layout.setVisibility(View.VISIBLE);
            }

            item4.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[3]));
            item4Text.setText(MainFeatureItem.getItemLabelId(mItemBit[3]));
            if(mItemBit[3] == 0) {
                item4Layout.setVisibility(View.INVISIBLE);
            } else {
                item4Layout.setVisibility(View.VISIBLE);
            }

            if ( sBigDeviceLayout ) {
                item5.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[4]));
                item5Text.setText(MainFeatureItem.getItemLabelId(mItemBit[4]));
                if(mItemBit[4] == 0) {
                    item5Layout.setVisibility(View.INVISIBLE);
                } else {
                    item5Layout.setVisibility(View.VISIBLE);
                }

                item6.setImageResource(MainFeatureItem.getItemDrawableId(mItemBit[5]));
                item6Text.setText(MainFeatureItem.getItemLabelId(mItemBit[5]));
                if(mItemBit[5] == 0) {
                    item6Layout.setVisibility(View.INVISIBLE);
                } else {
                    item6Layout.setVisibility(View.VISIBLE);
                }
            } else {
                // not needed at all so just remove decoration from entire row
                row3.setVisibility(View.GONE);
            }

            // Rebuilt on each redraw. It maps the clicked button's id to its slot index and reads
            // mItemBit at the time of the click, so it reports the current mask contents.
            m_itemOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemIndex;
                    switch (v.getId()) {
                        case R.id.item_button_1:
                            itemIndex = 0;
                            break;
                        case R.id.item_button_2:
                            itemIndex = 1;
                            break;
                        case R.id.item_button_3:
                            itemIndex = 2;
                            break;
                        case R.id.item_button_4:
                            itemIndex = 3;
                            break;
                        case R.id.item_button_5:
                            itemIndex = 4;
                            break;
                        case R.id.item_button_6:
                            itemIndex = 5;
                            break;
                        default:
                            itemIndex = -1;
                            break;
                    }
                    // Ids that match no slot map to -1 and are ignored. Clicks are also dropped
                    // when no listener is set.
                    if (itemIndex != -1 && m_listener != null) {
                        m_listener.onItemSelected(
                                /*fragmentNumber*/
                                mNum,
                                /*itemIndex*/
                                itemIndex,
                                /*itemBit*/
                                mItemBit[itemIndex]
                        );
                    }
                }
            };

            // if item have battery icon, apply it
            if ((mItemMask & MainFeatureItem.ITEM_MASK_BATTERY) != 0) {
                updateBatteryIcon(mBatteryImageLevel, mBatteryIsCharging);
            }
            // apply click listeners
            item1.setOnClickListener(m_itemOnClickListener);
            item2.setOnClickListener(m_itemOnClickListener);
            item3.setOnClickListener(m_itemOnClickListener);
            item4.setOnClickListener(m_itemOnClickListener);
            if (sBigDeviceLayout) {
                item5.setOnClickListener(m_itemOnClickListener);
                item6.setOnClickListener(m_itemOnClickListener);
            }
            // Saved for item1Click. It stays null until a redraw has run with a view.
            mItemIcon1 = item1;
        }
    }
    // update battery icon
    protected void updateBatteryIcon(int batteryImageLevel, boolean batterIsCharging) {
        View view = getView();
        for (int index = 0; index < mMaxItem; index++) {
            if (mItemBit[index] == MainFeatureItem.ITEM_MASK_BATTERY) {
                mBatteryImageLevel = batteryImageLevel;
                mBatteryIsCharging = batterIsCharging;

                if (view != null) {
                    ImageButton item = null;
                    switch (index) {
                        case 0:
                            item = (ImageButton) view.findViewById(R.id.item_button_1);
                            break;
                        case 1:
                            item = (ImageButton) view.findViewById(R.id.item_button_2);
                            break;
                        case 2:
                            item = (ImageButton) view.findViewById(R.id.item_button_3);
                            break;
                        case 3:
                            item = (ImageButton) view.findViewById(R.id.item_button_4);
                            break;
                        case 4:
                            item = (ImageButton) view.findViewById(R.id.item_button_5);
                            break;
                        case 5:
                            item = (ImageButton) view.findViewById(R.id.item_button_6);
                            break;
                        default:
                            item = null;
                            break;
                    }

                    if (item != null) {
                        CtUtilityLogger.v(TAG, "batteryIsCharging: " + mBatteryIsCharging);
                        // Picks the charging or normal battery image. setImageLevel then sets the
                        // drawable's level, which level-aware drawables use to pick or scale what
                        // they show.
                        item.setImageResource(mBatteryIsCharging ? R.drawable.item_battery_charging
                                : R.drawable.item_battery);
                        CtUtilityLogger.v(TAG, "batteryImageLevel: " + mBatteryImageLevel);
                        item.setImageLevel(batteryImageLevel);
                    }
                }
                // only handle one battery item
                break;
            }
        }
    }

    public void setListener(Listener listener){
        m_listener = listener;
    }
    interface Listener {
        /**
         * itemMask is the single bit stored in the clicked slot, not the page's whole mask.
         */
        public void onItemSelected(int fragmentIndex, int itemIndex, int itemMask);
    }

    public boolean item1Click(){
        // Simulates a tap on the first slot, which reaches the Listener with slot index 0. This
        // needs a prior redraw with a view, which sets mItemIcon1.
        return mItemIcon1.performClick();
    }
}
