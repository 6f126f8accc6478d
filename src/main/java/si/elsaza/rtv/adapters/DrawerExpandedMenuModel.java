/*
 * Holds one drawer entry: a label, an id, an icon given either as a resource id or as a Drawable,
 * and a selection flag that the drawer adapter reads when styling rows. The defaults are an empty
 * label, -1 for id and icon, no Drawable and unselected; the adapter treats an icon of -1 as no
 * icon.
 */
package si.elsaza.rtv.adapters;

import android.graphics.drawable.Drawable;

public class DrawerExpandedMenuModel {
    String iconName = "";
    int id = -1;
    int iconImg = -1;
    Drawable iconImgDrawable = null;
    boolean isSelected = false;

    public DrawerExpandedMenuModel() {
    }

    public DrawerExpandedMenuModel(String iconName, int id, int iconImg) {
        this.iconName = iconName;
        this.id = id;

        this.iconImg = iconImg;

        this.isSelected = false;
        this.iconImgDrawable = null;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public Drawable getIconImgDrawable() {
        return iconImgDrawable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIconImg() {
        return iconImg;
    }

    public void setIconImg(int iconImg) {
        this.iconImg = iconImg;
    }

    /**
     * This overload sets the flag, while the no-argument isSelected() reads it.
     */
    public void isSelected(boolean isSelected){
        this.isSelected = isSelected;
    }

    public void setIconImgDrawable(Drawable iconImgDrawable) {
        this.iconImgDrawable = iconImgDrawable;
    }
}
