/*
 * Holds a VK user's id, names, sex, birth date and three photo URLs. An item is built from a JSON
 * object, from a parcel or from an id alone, and it passes between components as a Parcelable
 * whose write and read orders match field for field. Because equality and hashing use only the id,
 * a bare UserItem(id) finds the full profile in a set or map.
 */
package mobi.alleno.components;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A VK user profile. Two items are equal when their ids are, whatever else they hold.
 */
public class UserItem implements Parcelable {

    private int id;
    private String firstName;
    private String lastName;
    private int sex;
    private String bDate;
    private String photo100;
    private String photo200;
    private String photoMaxOrig;

    public UserItem() {
    }

    /**
     * Every field except the id stays null or 0.
     */
    public UserItem(int id) {
        this.id = id;
    }

    /**
     * Reads a VK user object. Missing keys leave their field null or 0.
     */
    public UserItem(JSONObject json) {
        id = json.optInt("id");
        firstName = json.optString("first_name", null);
        lastName = json.optString("last_name", null);
        sex = json.optInt("sex");
        bDate = json.optString("bdate", null);
        photo100 = json.optString("photo_100", null);
        photo200 = json.optString("photo_200", null);
        photoMaxOrig = json.optString("photo_max_orig", null);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added to one must be added at the
     * same place in the other.
     */
    private UserItem(Parcel in) {
        id = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        sex = in.readInt();
        bDate = in.readString();
        photo100 = in.readString();
        photo200 = in.readString();
        photoMaxOrig = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        // String concatenation turns a null part into the text "null", so a profile without a last
        // name yields its first name followed by " null".
        return firstName + " " + lastName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getbDate() {
        return bDate;
    }

    public String getPhoto100() {
        return photo100;
    }

    public void setPhoto100(String photo100) {
        this.photo100 = photo100;
    }

    public String getPhoto200() {
        return photo200;
    }

    public String getPhotoMaxOrig() {
        return photoMaxOrig;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserItem && ((UserItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, which keeps it consistent with equals.
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(sex);
        dest.writeString(bDate);
        dest.writeString(photo100);
        dest.writeString(photo200);
        dest.writeString(photoMaxOrig);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild items from a parcel, including
     * arrays through newArray.
     */
    public static final Parcelable.Creator<UserItem> CREATOR = new Parcelable.Creator<UserItem>() {
        @Override
        public UserItem createFromParcel(Parcel in) {
            return new UserItem(in);
        }

        @Override
        public UserItem[] newArray(int size) {
            return new UserItem[size];
        }
    };
}
