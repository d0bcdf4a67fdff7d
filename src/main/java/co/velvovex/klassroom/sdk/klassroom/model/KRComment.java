package co.velvovex.klassroom.sdk.klassroom.model;

import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRObjectType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.util.TextUtil;

import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.json.JSONObject;

/**
 * A comment on a post or a klasswork. objectID and object_type name what it belongs to; a comment
 * that is not valid waits for a teacher to approve it.
 */
public class KRComment extends KRObject {
    private String text = null;
    private Date date = new Date();
    private String userID = null;
    private String klassID = null;
    private String objectID = null;
    private KRObjectType objectType = KRObjectType.post;
    private boolean valid = true;
    private boolean isTranslated = false;

    public KRComment(JSONObject json) {
        build(json);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public String getUserID() {
        return userID;
    }

    public KRUser getUser() {
        return KRClient.getInstance().getUsers().get(userID);
    }

    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public KRKlass getKlass() {
        return KRClient.getInstance().getKlasses().get(klassID);
    }

    public String getObjectID() {
        return objectID;
    }

    public KRObjectType getObjectType() {
        return objectType;
    }

    /**
     * The post the comment belongs to, or null for a klasswork comment.
     */
    public String getPostID() {
        return objectType == KRObjectType.post ? objectID : null;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Keys absent from the JSON keep their current values. The translated flag is cleared, so the
     * original text comes back with each build.
     */
    public void build(JSONObject json) {
        if (json == null) return;
        try {
            if (json.has("id")) setId(json.optString("id"));
            if (json.has("text")) setText(json.optString("text"));
            if (json.has("date")) date = new Date(json.optLong("date"));
            if (json.has("userID")) userID = json.optString("userID");
            // A user sent with the comment is cached unless it is already known.
            if (json.has("user") && !KRClient.getInstance().getUsers().containsKey(userID)) {
                KRClient.getInstance().getUsers().put(userID, new KRUser(json.optJSONObject("user")));
            }
            if (json.has("klassID")) setKlassID(json.optString("klassID"));
            if (json.has("objectID")) objectID = json.optString("objectID");
            if (json.has("object_type")) objectType = KRObjectType.valueOf(json.optString("object_type"));
            if (json.has("is_valid")) setValid(json.optBoolean("is_valid", true));
            isTranslated = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the cached comment of a post, or adds it.
     */
    public static KRComment insertOrUpdate(KRPost post, String commentID, JSONObject json) {
        KRComment comment = post.getComments().get(commentID);
        if (comment == null) {
            comment = new KRComment(json);
            post.getComments().put(commentID, comment);
        } else {
            comment.build(json);
        }
        return comment;
    }

    /**
     * Updates the cached comment of a klasswork, or adds it.
     */
    public static KRComment insertOrUpdate(KRKlasswork klasswork, String commentID, JSONObject json) {
        KRComment comment = klasswork.getComments().get(commentID);
        if (comment == null) {
            comment = new KRComment(json);
            klasswork.getComments().put(commentID, comment);
        } else {
            comment.build(json);
        }
        return comment;
    }

    private boolean isAuthor() {
        return userID != null && userID.equalsIgnoreCase(KRClient.getInstance().getUser().getUsername());
    }

    /**
     * Only the author may edit, and never in a closed klass.
     */
    public boolean canEdit() {
        if (getKlass() == null || getKlass().isClosed()) return false;
        return isAuthor();
    }

    /**
     * The author, the klass owner or an admin may delete, except in a closed klass.
     */
    public boolean canDelete() {
        if (getKlass() == null || getKlass().isClosed()) return false;
        return isAuthor() || getKlass().isOwner() || getKlass().isAdmin();
    }

    /**
     * Those who may edit the klass softly (owner, admin, moderator) approve pending comments.
     */
    public boolean canValidate() {
        return getKlass() != null && getKlass().canEditSoft();
    }

    /**
     * Offered for another user's non-empty text when the klass language differs from the user's
     * post language and the comment is not already translated.
     */
    public boolean canTranslate() {
        return !TextUtil.isNullOrEmpty(getText()) && getKlass() != null && getKlass().getLanguage() != null
                && KRClient.getInstance().getUser() != null && KRClient.getInstance().getUser().getPostLanguage() != null
                && !getKlass().getLanguage().equalsIgnoreCase(KRClient.getInstance().getUser().getPostLanguage())
                && !isTranslated && !isAuthor();
    }

    /**
     * On success the text is replaced by the translation. A response without one leaves it.
     */
    public void translate(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("commentID", getId());
        if (klassID != null) params.put("klassID", klassID);
        KRClient.getInstance().postAPI("comment.translate", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject res) {
                if (res.has("translation")) {
                    setText(res.optString("translation"));
                    isTranslated = true;
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }
}
