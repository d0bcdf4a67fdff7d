/*
 * A book purchase built from JSON, starting in the REQUESTED state. build fills the ids, state,
 * cover and paper type and an optional nested order, and takes the order's id when no orderID was
 * given. getProductID turns the paper and cover type into a product key.
 */
package co.velvovex.klassroom.sdk.klassbook.model;

import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookCoverType;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookPaperType;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookPurchaseState;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;
import co.velvovex.klassroom.sdk.klassroom.model.KROrder;

import org.json.JSONObject;

public class KRBookPurchase extends KRObject {

  private String bookID;
  private String orderID;
  private KRBookPaperType paperType;
  private KRBookCoverType coverType;
  private KROrder order;
  private KRBookPurchaseState state;
  private KRBook book;

  public KRBookPurchase() {
    state = KRBookPurchaseState.REQUESTED;
  }

  /**
   * Sets REQUESTED before build, so it stays when the JSON has no state key.
   */
  public KRBookPurchase(JSONObject jsonObject) {
    state = KRBookPurchaseState.REQUESTED;
    build(jsonObject);
  }

  public KRBookPurchaseState getState() {
    return state;
  }

  public void setState(KRBookPurchaseState state) {
    this.state = state;
  }

  public KRBookPaperType getPaperType() {
    return paperType;
  }

  public void setPaperType(KRBookPaperType paperType) {
    this.paperType = paperType;
  }

  public KRBookCoverType getCoverType() {
    return coverType;
  }

  public void setCoverType(KRBookCoverType coverType) {
    this.coverType = coverType;
  }

  public String getBookID() {
    return bookID;
  }

  public void setBookID(String bookID) {
    this.bookID = bookID;
  }

  /**
   * valueOf throws when coverType or paperType is missing or not a constant name. The catch only
   * prints the error and leaves the fields set before that point, so paperType stays null if
   * coverType fails.
   */
  @Override
  public void build(JSONObject jsonObject) {
    try {
      setId(jsonObject.optString("id"));
      // The null fallback makes a missing key give null, and the orderID check below depends on
      // that.
      setBookID(jsonObject.optString("bookID", null));
      setOrderID(jsonObject.optString("orderID", null));
      if(jsonObject.has("state")){
        setState(KRBookPurchaseState.valueOf(jsonObject.optString("state")));
      }
      setCoverType(KRBookCoverType.valueOf(jsonObject.optString("coverType")));
      setPaperType(KRBookPaperType.valueOf(jsonObject.optString("paperType")));
      if(jsonObject.has("order")){
        setOrder(new KROrder(jsonObject.getJSONObject("order")));
        // An explicit orderID wins; otherwise the nested order's id is used.
        if(getOrderID() == null && getOrder() != null){
          setOrderID(getOrder().getId());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getOrderID() {
    return orderID;
  }

  public KRBookPurchase setOrderID(String orderID) {
    this.orderID = orderID;
    return this;
  }

  public KROrder getOrder() {
    return order;
  }

  public KRBookPurchase setOrder(KROrder order) {
    this.order = order;
    return this;
  }

  /**
   * Needs paperType and coverType set. For example, A4 with HARD gives "kb.a4.hard", and A4 with
   * DIGITAL gives "kb.a4".
   */
  public String getProductID() {
    return "kb." + getPaperType().toString().toLowerCase() + (getCoverType() != KRBookCoverType.DIGITAL?"." + getCoverType().toString().toLowerCase():"");
  }
}
