/*
 * A tappable view that shows the selected floor and opens a popup menu listing every level from 0
 * to the highest polygon level in the database. Choosing an item stores that level, refreshes the
 * label and tells every registered SelectorObserver. Levels are stored raw and shown relative to a
 * configured ground floor, with levels below it labelled as underground.
 */
package com.pritelor.deepmaps;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.DeepMapSettings;

import java.util.HashSet;
import java.util.Set;

public class FloorSelector extends RelativeLayout {
    /**
     * A set, so adding the same observer twice notifies it once; iteration order is not defined.
     */
    private Set<SelectorObserver> observers;
    /**
     * Raw level that is displayed as floor 1; read from settings before initView so the menu
     * labels already use it.
     */
    private int groundFloor;
    /**
     * Highest polygon level; stays 0 if the query returns no row, which gives a single-item menu.
     */
    private int totalFloors;
    private int selectedFloor;
    private TextView mFloorText;
    private PopupMenu mPopupMenu;
    private String mFloorPrefix;

    public FloorSelector(Context context) {
        super(context);
        groundFloor = DeepMapSettings.getInstance().getGroundFloor();
        initView();
    }


    public FloorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        groundFloor = DeepMapSettings.getInstance().getGroundFloor();
        initView();
    }

    public FloorSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        groundFloor = DeepMapSettings.getInstance().getGroundFloor();
        initView();
    }

    public FloorSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        groundFloor = DeepMapSettings.getInstance().getGroundFloor();
        initView();
    }


    public interface SelectorObserver {
        void onFloorSelected(int floor);
    }

    private void notifyObservers(int floor) {
        for (SelectorObserver observer : observers) {
            observer.onFloorSelected(floor);
        }
    }

    public void addObserver(SelectorObserver observer) {
        observers.add(observer);
    }


    public void setSelectedFloor(int floor) {
        selectedFloor = floor;
        updateUI();
    }

    private void updateUI() {
        mFloorText.setText(getDisplayFloor(selectedFloor));
    }

    private String getDisplayFloor(int floor) {
        // Shifts numbering so the ground floor reads 1: with groundFloor 2, level 4 shows as the
        // prefix plus 3, and level 0 gives -1, shown as the underground title plus 1.
        int displayFloor = floor - groundFloor + 1;
        return displayFloor < 1 ? Settings.getString("CONFIG_deep_map_underground_title", R.string.deep_map_underground) + " " + (displayFloor * -1) : mFloorPrefix + " " + String.valueOf(displayFloor);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.map_floor_selector, this, true);
        mFloorText = ((TextView) findViewById(R.id.txt_floor));
        mFloorPrefix = getContext().getString(R.string.floor);

        // Created in initView because every constructor reaches it, so addObserver never sees a
        // null set.
        observers = new HashSet<>();

        // Must precede initMenu, which loops up to totalFloors.
        setTotalFloors();
        initMenu();

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupMenu.show();
            }
        });

    }

    private void initMenu() {
        mPopupMenu = new PopupMenu(getContext(), this);

        Menu menu = mPopupMenu.getMenu();
        for (int i = 0; i <= totalFloors; i++) {
            // Group and item id are the raw level, read back as the floor on click; the order
            // value totalFloors - i lists the highest floor first.
            menu.add(i, i, totalFloors - i, getDisplayFloor(i));
        }

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // setSelectedFloor already refreshes the label; observers receive the raw level,
                // not the displayed number.
                setSelectedFloor(item.getItemId());
                updateUI();
                notifyObservers(item.getItemId());
                return false;
            }
        });
    }

    private void setTotalFloors() {

        Cursor cursor = Database.getDB().query("SELECT  MAX(level) as max FROM polygons");

        if (cursor.moveToNext()) {
            totalFloors = cursor.getInt(0);
        }
        cursor.close();
    }
}
