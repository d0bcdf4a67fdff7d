/*
 * Models partner offers and keeps the client's offer map in step with the server. build overwrites
 * the fields from one offer's JSON. insertOrUpdateAll walks a keyed JSON of offers: it rebuilds
 * cached offers in place so existing references see the new values, adds new ones and drops the
 * rest. redeem posts the offer id to prime_offer.redeem and rebuilds the offer from the response,
 * which is how the coupon code and the redeemed flag arrive.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;

import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A partner offer shown to prime members. A coupon offer is redeemed through the server, which
 * returns the user's coupon code; any other offer opens its url.
 */
public class KRPrimeOffer extends KRObject {
    private String title = null;
    private String description = null;
    private String highlight = null;
    private String fineprint = null;
    private String imageUrl = null;
    private String videoUrl = null;
    private String url = null;
    private String partnerName = null;
    private String partnerLogo = null;
    /**
     * Defaults to the time the object is created, and keeps that value if no JSON ever carries
     * end_date.
     */
    private Date endDate = new Date();
    private int minAge = 0;
    private int maxAge = 0;
    /**
     * Null until a build reads user_coupon, as the rebuild in redeem can.
     */
    private String userCoupon = null;
    private boolean isCoupon = false;
    private boolean isOnlyPrime = false;
    private boolean isRedeemed = false;
    private boolean isViewed = false;

    public KRPrimeOffer(JSONObject json) {
        build(json);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getHighlight() {
        return highlight;
    }

    public String getFineprint() {
        return fineprint;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerLogo() {
        return partnerLogo;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getMinAge() {
        return minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public String getUserCoupon() {
        return userCoupon;
    }

    public boolean isCoupon() {
        return isCoupon;
    }

    public boolean isOnlyPrime() {
        return isOnlyPrime;
    }

    public boolean isRedeemed() {
        return isRedeemed;
    }

    public boolean isViewed() {
        return isViewed;
    }

    /**
     * Absent text keys become null, so the details screen hides their sections. An absent end
     * date keeps the current one.
     */
    public void build(JSONObject json) {
        if (json == null) return;
        if (json.has("id")) setId(json.optString("id"));
        title = json.optString("title", null);
        description = json.optString("description", null);
        highlight = json.optString("highlight", null);
        fineprint = json.optString("fineprint", null);
        imageUrl = json.optString("image_url", null);
        videoUrl = json.optString("video_url", null);
        url = json.optString("url", null);
        partnerName = json.optString("partner_name", null);
        partnerLogo = json.optString("partner_logo", null);
        if (json.has("end_date")) endDate = new Date(json.optLong("end_date"));
        // Absent ages read as 0 and absent flags as false, since optInt and optBoolean fall back
        // to those values.
        minAge = json.optInt("min_age");
        maxAge = json.optInt("max_age");
        userCoupon = json.optString("user_coupon", null);
        isCoupon = json.optBoolean("is_coupon");
        // The prime-only flag comes from the key only_prime, without the is_ prefix of the other
        // flags.
        isOnlyPrime = json.optBoolean("only_prime");
        isRedeemed = json.optBoolean("is_redeemed");
        isViewed = json.optBoolean("is_viewed");
    }

    /**
     * The offers map of the client holds the active offers: cached offers are rebuilt in place,
     * new ones added, and those missing from the JSON removed.
     */
    public static void insertOrUpdateAll(JSONObject offers) {
        // A copy of the cached keys: crossing keys off it leaves the map alone, and offers put
        // below are never in it. For example, cached a and b with JSON b and c gives b rebuilt, c
        // added and a removed.
        Set<String> toRemove = new HashSet<>(KRClient.getInstance().getOffers().keySet());
        Iterator<String> iterator = offers.keys();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                // getJSONObject throws when the value is not an object. The catch skips that key,
                // which then stays in toRemove, so its cached offer is removed as well.
                JSONObject json = offers.getJSONObject(key);
                KRPrimeOffer offer = KRClient.getInstance().getOffers().get(key);
                if (offer != null) {
                    offer.build(json);
                } else {
                    KRClient.getInstance().getOffers().put(key, new KRPrimeOffer(json));
                }
                toRemove.remove(key);
            } catch (JSONException e) {
            }
        }
        for (String key : toRemove) {
            // Removal goes through the client's removeOffer rather than through the map directly.
            KRClient.getInstance().removeOffer(key);
        }
    }

    /**
     * Asks the server for the user's coupon. The offer is rebuilt from the "offer" of the
     * response, which carries the coupon and the redeemed flag.
     */
    public void redeem(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("offerID", getId());
        KRClient.getInstance().postAPI("prime_offer.redeem", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                // build is not a merge, so text fields missing from the returned offer become
                // null. A response without an offer leaves the offer as it was and still reports
                // success.
                if (res.has("offer")) build(res.optJSONObject("offer"));
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }
}
