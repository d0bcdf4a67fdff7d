/*
 * A delivery address kept locally through KRBookManager in a map keyed by its id. addAddress and
 * deleteAddress read the whole map, change it and write it back. Each then fires a KRClient event
 * carrying this address and calls the handler. The id is a random UUID set at creation, and it
 * travels with the object through its Parcelable form.
 */
package co.velvovex.klassroom.sdk.klassbook.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class KRDeliveryAddress extends KRObject implements Parcelable {

  private String countyCode;
  private String streetAddress;
  private String addressLine2;
  private String postalCode;
  private String city;
  private String state;
  private String userId;
  /**
   * True for the default address; addAddress forces it on for the first address saved.
   */
  private boolean isDefault;
  private String firstName;
  private String lastName;

  public KRDeliveryAddress() {
    // A random UUID gives each new address its own map key before it is saved.
    id = UUID.randomUUID().toString();
  }

  /**
   * Fills every field and gives the address a fresh id; note that userId comes before state in the
   * parameter order.
   */
  public KRDeliveryAddress(String countyCode, String firstName, String lastName, String streetAddress, String addressLine2, String postalCode, String city, String userId, String state, boolean isDefault) {
    id = UUID.randomUUID().toString();
    this.countyCode = countyCode;
    this.firstName = firstName;
    this.lastName = lastName;
    this.streetAddress = streetAddress;
    this.addressLine2 = addressLine2;
    this.postalCode = postalCode;
    this.city = city;
    this.userId = userId;
    this.isDefault = isDefault;
    this.state = state;
  }

  public String getCountyCode() {
    return countyCode;
  }

  /**
   * Setters up to setDefault return this so calls can chain; the ones further down return void.
   */
  public KRDeliveryAddress setCountyCode(String countyCode) {
    this.countyCode = countyCode;
    return this;
  }


  public String getStreetAddress() {
    return streetAddress;
  }

  public KRDeliveryAddress setStreetAddress(String streetAddress) {
    this.streetAddress = streetAddress;
    return this;
  }

  public String getAddressLine2() {
    return addressLine2;
  }

  public KRDeliveryAddress setAddressLine2(String addressLine2) {
    this.addressLine2 = addressLine2;
    return this;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public KRDeliveryAddress setPostalCode(String postalCode) {
    this.postalCode = postalCode;
    return this;
  }

  public String getCity() {
    return city;
  }

  public KRDeliveryAddress setCity(String city) {
    this.city = city;
    return this;
  }

  public String getUserId() {
    return userId;
  }

  public KRDeliveryAddress setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public KRDeliveryAddress setDefault(boolean aDefault) {
    isDefault = aDefault;
    return this;
  }

  /**
   * Removes the entry by id and writes the map back. An id that is not present still saves the
   * map, fires the deleted event and calls onSuccess. handler may be null.
   */
  public void deleteAddress(Context context, KRApiHandler handler) {
    HashMap<String, KRDeliveryAddress> addresses = KRBookManager.getInstance().getDeliveryAddresses(context);
    addresses.remove(getId());
    KRBookManager.getInstance().setDeliveryAddresses(addresses, context);
    HashMap<String, Object> parameters = new HashMap<>();
    parameters.put("address", this);
    // The event carries the address under the key "address", so listeners can tell which one
    // changed.
    KRClient.getInstance().triggerEvent(KREvent.klassbook_delivery_address_deleted, parameters);
    if(handler != null){
      handler.onSuccess();
    }
  }

  /**
   * Saves the address under its id; put overwrites any address already stored with the same id.
   */
  public void addAddress(Context context, KRApiHandler handler) {
    HashMap<String, KRDeliveryAddress> addresses = KRBookManager.getInstance().getDeliveryAddresses(context);
    // On an empty map the flag is set true even if false was passed, so the first address becomes
    // the default. Addresses already stored are not touched here.
    setDefault(isDefault || addresses.isEmpty());
    addresses.put(getId(), this);
    KRBookManager.getInstance().setDeliveryAddresses(addresses, context);
    HashMap<String, Object> parameters = new HashMap<>();
    parameters.put("address", this);
    KRClient.getInstance().triggerEvent(KREvent.klassbook_delivery_address_added, parameters);
    if(handler != null){
      handler.onSuccess();
    }
  }

  /**
   * Compares ids ignoring case. It returns false when this id is null or when o is not a
   * KRDeliveryAddress, which includes null because instanceof fails on null.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof KRDeliveryAddress && getId() != null && o != null){
      return getId().equalsIgnoreCase(((KRDeliveryAddress)o).getId());
    }
    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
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

  @Override
  public void build(JSONObject jsonObject) {

  }

  /**
   * Field order must match the Parcel constructor exactly: the flag byte, then countyCode,
   * firstName, lastName, streetAddress, addressLine2, postalCode, state, city, userId and id. A
   * new field must go at the same spot in both.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The boolean is written as one byte, 1 for true and 0 for false.
    dest.writeByte((byte) (this.isDefault ? 1 : 0));
    dest.writeString(this.countyCode);
    dest.writeString(this.firstName);
    dest.writeString(this.lastName);
    dest.writeString(this.streetAddress);
    dest.writeString(this.addressLine2);
    dest.writeString(this.postalCode);
    dest.writeString(this.state);
    dest.writeString(this.city);
    dest.writeString(this.userId);
    dest.writeString(this.id);
  }

  /**
   * Reads fields in the order writeToParcel wrote them. The id comes last and is restored, not
   * regenerated as in the public constructors, so the map key survives the round trip.
   */
  protected KRDeliveryAddress(Parcel in) {
    // Any non-zero byte reads back as true.
    this.isDefault = in.readByte() != 0;
    this.countyCode = in.readString();
    this.firstName = in.readString();
    this.lastName = in.readString();
    this.streetAddress = in.readString();
    this.addressLine2 = in.readString();
    this.postalCode = in.readString();
    this.state = in.readString();
    this.city = in.readString();
    this.userId = in.readString();
    this.id = in.readString();
  }

  /**
   * Lets Android rebuild addresses from a Parcel, for example out of an Intent or Bundle.
   */
  public static final Parcelable.Creator<KRDeliveryAddress> CREATOR = new Parcelable.Creator<KRDeliveryAddress>() {
    @Override
    public KRDeliveryAddress createFromParcel(Parcel source) {
      return new KRDeliveryAddress(source);
    }

    @Override
    public KRDeliveryAddress[] newArray(int size) {
      return new KRDeliveryAddress[size];
    }
  };
}
