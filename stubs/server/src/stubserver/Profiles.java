// Stand-in for the app's backend server (HTTP API + XMPP): the signed-in user's own settings. Profile
// (names, e-mail, post language), language, notifications, do-not-disturb hours, app properties
// (such as hideDemo), the forms of the help screens (kept and printed to its log) and the deletion of
// the account, which takes the user out of every klass (an owner's klass without another owner is
// deleted) and forgets the user's children, requests and tokens.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Profiles {

    private Profiles() {
    }

    static final class State {
        /** The help screens' forms: type, userID, params. */
        final List<Map<String, Object>> forms = new ArrayList<>();
    }

    static void register(Api.Table t) {
        t.user("user.set_profile", Profiles::setProfile);
        t.user("user.set_culture", Profiles::setCulture);
        t.user("user.set_notif_push", c -> {
            c.user.notifPush = c.bool("notif", c.user.notifPush);
            return Json.obj();
        });
        t.user("user.set_notif_email", c -> {
            c.user.notifEmail = c.bool("notif", c.user.notifEmail);
            return Json.obj();
        });
        t.user("user.set_properties", Profiles::setProperty);
        t.user("user.set_dnd", Profiles::setDnd);
        t.user("app.send_form", Profiles::sendForm);
        t.user("user.destroy", Profiles::destroy);
    }

    static Object setProfile(Api.Call c) throws Api.Error {
        Map<String, Object> profile = c.object("profile");
        String first = profile.get("first_name") instanceof String ? ((String) profile.get("first_name")).trim() : "";
        String last = profile.get("last_name") instanceof String ? ((String) profile.get("last_name")).trim() : "";
        String email = profile.get("email") instanceof String ? ((String) profile.get("email")).trim() : "";
        if (first.isEmpty()) throw Api.refused("missing_first_name", "Please enter your first name.");
        if (last.isEmpty()) throw Api.refused("missing_last_name", "Please enter your last name.");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw Api.refused("invalid_email", "This e-mail address is not valid.");
        }
        c.user.firstName = first;
        c.user.lastName = last;
        c.user.email = email;
        if (profile.get("post_language") instanceof String) c.user.postLanguage = (String) profile.get("post_language");
        return Json.obj("user", c.user.toSelfJson());
    }

    static Object setCulture(Api.Call c) throws Api.Error {
        String culture = c.required("new_culture", "Please choose a language.");
        if (!culture.matches("[a-z]{2}([_-][A-Za-z]{2})?")) throw Api.refused("invalid_culture", "This language is not valid.");
        c.user.culture = culture;
        return Json.obj();
    }

    /** A property of the app (KRUser.properties); "true" and "false" are kept as booleans. */
    static Object setProperty(Api.Call c) throws Api.Error {
        String property = c.required("property", "The request lacks the property.");
        String value = c.param("value", "");
        c.user.properties.put(property, value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
        return Json.obj();
    }

    /** Quiet hours: from_time and to_time (epoch ms, their time of day counts) when scheduled. */
    static Object setDnd(Api.Call c) throws Api.Error {
        boolean scheduled = c.bool("scheduled", false);
        if (scheduled) {
            try {
                c.user.dndStart = Long.parseLong(c.param("from_time", ""));
                c.user.dndEnd = Long.parseLong(c.param("to_time", ""));
            } catch (NumberFormatException e) {
                throw Api.refused("invalid_hours", "Please choose the start and the end of the quiet hours.");
            }
        }
        c.user.dndScheduled = scheduled;
        c.user.dndWeekends = c.bool("include_weekend", false);
        return Json.obj("user", c.user.toSelfJson());
    }

    static Object sendForm(Api.Call c) throws Api.Error {
        String type = c.required("type", "The request lacks the form's type.");
        Map<String, Object> params = c.object("params");
        if (type.equals("bug") && (!(params.get("bug") instanceof String) || ((String) params.get("bug")).trim().isEmpty())) {
            throw Api.refused("missing_bug", "Please describe the problem.");
        }
        c.store.profiles.forms.add(Json.obj("type", type, "userID", c.user.id, "params", params));
        StandInServer.log("form \"" + type + "\" from " + c.user.id + ": " + Json.write(params));
        return Json.obj();
    }

    /** Deletes the account (see the top of this file). */
    static Object destroy(Api.Call c) {
        String userId = c.user.id;
        for (Klasses.Klass k : new ArrayList<>(c.store.klasses.values())) {
            Klasses.Member m = k.members.get(userId);
            if (m == null) continue;
            boolean otherOwner = false;
            for (Klasses.Member other : k.members.values()) otherOwner |= !other.userId.equals(userId) && other.role.equals("owner");
            if (k.sandboxOf != null) Klasses.dropSandbox(c.store, userId);
            else if (m.role.equals("owner") && !otherOwner) Klasses.delete(c, k);
            else Klasses.removeMember(c, k, userId, "klass_leave");
        }
        for (Students.Child ch : new ArrayList<>(c.store.students.children.values())) {
            if (ch.relations.containsKey(userId)) Students.forget(c, ch, userId);
        }
        Joins.forget(c.store, "", userId);
        c.store.tokens.values().removeIf(t -> t.userId.equals(userId));
        c.store.userByPhone.remove(c.user.phone);
        c.store.users.remove(userId);
        StandInServer.log("account " + userId + " deleted");
        return Json.obj();
    }
}
