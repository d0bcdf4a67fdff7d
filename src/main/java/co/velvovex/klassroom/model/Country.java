package co.velvovex.klassroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.util.AssetUtil;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A country of the bundled countries.json list: its name, ISO 3166 code and dialling code.
 */
public class Country implements Parcelable {

    /**
     * Read once from countries.json; an empty list means "not loaded yet".
     */
    private static ArrayList<Country> list = new ArrayList<>();

    private String name;
    private String code;
    @SerializedName("dial_code")
    private String dialCode;

    public Country(String name, String code, String dialCode) {
        this.name = name;
        this.code = code;
        this.dialCode = dialCode;
    }

    protected Country(Parcel in) {
        name = in.readString();
        code = in.readString();
        dialCode = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDialCode() {
        return dialCode;
    }

    /**
     * Spinners and string concatenation show the name.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * A new list each call, holding the shared Country objects, so callers may add to it.
     */
    public static ArrayList<Country> countries() {
        if (list.isEmpty()) {
            String json = AssetUtil.loadJSONFromAsset(KRApplication.getInstance().getAppContext(), "countries.json");
            ArrayList<Country> loaded = new Gson().fromJson(json, new TypeToken<ArrayList<Country>>() {}.getType());
            if (loaded != null) list = loaded;
        }
        return new ArrayList<>(list);
    }

    /**
     * Case-insensitive match on the ISO code; null when nothing matches.
     */
    public static Country loadCountryByCode(String code) {
        if (code == null) return null;
        for (Country country : countries()) {
            if (code.equalsIgnoreCase(country.code)) return country;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(dialCode);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
