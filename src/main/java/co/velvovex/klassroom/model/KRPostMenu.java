/*
 * Post and klasswork filter options, each shown as a localized label. toString() reads a string
 * resource through the application context, and getKRPostMenuOption maps a title back to a
 * constant by comparing it with those labels, so the two methods depend on each other.
 */
package co.velvovex.klassroom.model;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;

import java.util.Arrays;

public enum KRPostMenu {
    post,
    request,
    homework,
    event,

    photo,
    video,
    document,

    favorite,
    audio,
    pin,
    klassbook,

    unprocessed_requests,
    unread_requests,
    scheduled,

    question,
    poll,
    list,
    location,
    absence,
    lateness,
    appointment,
    care,
    information,
    signed,
    albums,

    klasswork_to_do,
    klasswork_to_correct,
    klasswork_to_read,
    klasswork_scheduled,
    klasswork_draft;


    /**
     * Compares against toString(), which is the localized label rather than the constant's name,
     * so a title matches only if it equals the label in the current locale, ignoring case. When
     * two constants share a label, the first in declaration order wins, and a null or unmatched
     * title returns post.
     */
    public static KRPostMenu getKRPostMenuOption(String title) {
        // Arrays.asList only wraps values() for the loop, and iteration follows declaration order.
        for (KRPostMenu postMenu : Arrays.asList(KRPostMenu.values())) {
            if (postMenu.toString().equalsIgnoreCase(title))
                return postMenu;
        }
        return post; //default return -> post
    }

    /**
     * Replaces Enum.toString with a localized label, so name() is the only way to get the
     * identifier, and it needs KRApplication's instance and app context to be available whenever a
     * label is built.
     */
    public String toString() {
        // Each call reads the resource again, so the label follows the app's current resources,
        // and each case returns directly without a break.
        switch (this) {
            case post: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_posts);
            }
            case request: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_requests);
            }
            case photo: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_photos);
            }
            case video: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_videos);
            }
            case event: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_events);
            }
            case document: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_files);
            }
            case homework: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_homeworks);
            }
            case favorite: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_favorites);
            }
            case audio: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_audios);
            }
            case pin: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_pin);
            }
            case unprocessed_requests: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_unprocessedrequests);
            }
            case unread_requests: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_unreadrequests);
            }
            case scheduled: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_scheduledposts);
            }
            case question: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_questions);
            }
            case signed: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_signed);
            }
            case poll: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_poll);
            }
            case list: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_list);
            }
            case location: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_location);
            }
            case absence: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_absence);
            }
            case lateness: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_lateness);
            }
            case care: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_care);
            }
            case appointment: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_appointment);
            }
            case information: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_information);
            }
            case albums: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_albums);
            }

            /** KLASSWORK **/
            case klasswork_to_do: {
                // The to-do, to-correct and to-read labels reuse the klasswork tab strings, while
                // scheduled and draft klasswork use str_menupost_ strings.
                return KRApplication.getInstance().getAppContext().getString(R.string.lbl_klasswork_tab_to_do);
            }
            case klasswork_to_correct: {
                return KRApplication.getInstance().getAppContext().getString(R.string.lbl_klasswork_tab_to_correct);
            }
            case klasswork_to_read: {
                return KRApplication.getInstance().getAppContext().getString(R.string.lbl_klasswork_tab_to_read);
            }
            case klasswork_scheduled: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_scheduled_klasswork);
            }
            case klasswork_draft: {
                return KRApplication.getInstance().getAppContext().getString(R.string.str_menupost_draft_klasswork);
            }
            // Reached only by klassbook, which has no case above, so its label is empty.
            default: {
                return "";
            }
        }
    }
}
