/*
 * Holds a poll attached to a post: the question, its option texts, four flags, an optional end
 * date and a map of vote counts. build reads all of these from JSON, toJSON writes the setup
 * without the votes, and the Parcelable pair writes and reads every field in one fixed order. The
 * tally methods read only the votes map: getTotalVotes sums it, getTotalVote counts one option,
 * and getPercentVotes divides the two.
 */
package co.velvovex.klassroom.sdk.klassroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class KRPostPoll implements android.os.Parcelable {
    String question = null;
    ArrayList<String> options = new ArrayList<String>();
    /**
     * These defaults last only for a poll made with the no-argument constructor, because build
     * overwrites all four flags.
     */
    boolean isAnonymous = true;
    boolean isMultiple = false;
    boolean showResults = true;
    boolean selfParticipate = true;
    Date ends = null;

    /**
     * Maps a vote key to its count; in a multiple-choice poll one key packs several option
     * numbers, as getTotalVote explains.
     */
    HashMap<Integer, Integer> votes = new HashMap<Integer, Integer>();


    public KRPostPoll() {
    }

    /**
     * Reads every field in the order written by writeToParcel.
     */
    protected KRPostPoll(Parcel in) {
        question = in.readString();
        in.readStringList(options);
        isAnonymous = in.readByte() != 0;
        isMultiple = in.readByte() != 0;
        showResults = in.readByte() != 0;
        selfParticipate = in.readByte() != 0;
        // A flag byte says whether a long follows, so a null end date is written as the single
        // byte 0.
        if (in.readByte() != 0) {
            ends = new Date(in.readLong());
        }
        // voteCount pairs follow, each a key and then its count, matching the loop in
        // writeToParcel.
        int voteCount = in.readInt();
        for (int i = 0; i < voteCount; i++) {
            int key = in.readInt();
            votes.put(key, in.readInt());
        }
    }

    public KRPostPoll(JSONObject jsonObject) {
        build(jsonObject);
    }


    /**
     * Absent booleans become false rather than the field defaults, and an absent question becomes
     * an empty string. Options and votes are cleared first, so rebuilding replaces them.
     */
    public void build(JSONObject jsonObject) {
        try {
            this.question = jsonObject.optString("question");

            if (jsonObject.has("ends")) {
                this.ends = new Date(jsonObject.optLong("ends"));
            }
            this.isAnonymous = jsonObject.optBoolean("is_anonymous");
            this.isMultiple = jsonObject.optBoolean("is_multiple");
            this.selfParticipate = jsonObject.optBoolean("self_participate");
            this.showResults = jsonObject.optBoolean("show_results");

            this.options.clear();
            JSONArray optionArray = jsonObject.optJSONArray("options");
            if (optionArray != null) {
                for (int i = 0; i < optionArray.length(); i++) {
                    options.add(optionArray.optString(i));
                }
            }

            this.votes.clear();
            JSONObject votesJSON = jsonObject.optJSONObject("votes");
            if (votesJSON != null) {
                Iterator<String> keys = votesJSON.keys();
                while (keys.hasNext()) {
                    // Each key is parsed on its own, so a non-numeric key or a non-integer count
                    // skips only that entry; for example {"1":4,"x":2} gives only 1=4.
                    try {
                        String key = keys.next();
                        votes.put(Integer.valueOf(key), votesJSON.getInt(key));
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception _e) {
        }
    }

    /**
     * Votes are not written, so the JSON carries the poll's setup but not its results.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("question", this.question);
            obj.put("options", this.options);
            obj.put("is_anonymous", this.isAnonymous);
            obj.put("is_multiple", this.isMultiple);
            obj.put("self_participate", this.selfParticipate);
            obj.put("show_results", this.showResults);

            JSONArray optionArray = new JSONArray();
            for (String op : this.options) {
                optionArray.put(op);
            }
            obj.put("options", optionArray);

            if (this.ends != null) {
                obj.put("ends", this.ends.getTime());
            }
        } catch (Exception _e) {
        }
        return obj;
    }

    /**
     * Each stored count is added once, even when its key packs several options. getTotalVote adds
     * the same count once for each option, so in a multiple-choice poll the option percentages can
     * add up to more than 100.
     */
    public int getTotalVotes() {
        int totalVote = 0;
        for (Integer val : votes.values()) {
            totalVote += val;
        }
        return totalVote;
    }

    /**
     * Returns 0 when the option has no votes or the total is 0, so no division by zero happens.
     * For example, 1 of 3 votes gives 33.333…, rounded to 3333, then 3333 / 100.0 = 33.33.
     */
    public double getPercentVotes(int myVote) {
        double percent = 0.0;

        if (getTotalVote(myVote) != 0 && getTotalVotes() > 0) {
            percent = (double) getTotalVote(myVote) / getTotalVotes() * 100;
            // round to two decimal places
            percent = Math.max(Math.round(percent * 100) / 100.0, 0.0);
        }

        return percent;
    }

    /**
     * In a multiple-choice poll a key is the voter's option numbers written one after the other,
     * so every key whose decimal form contains i's digits counts: for i = 1, keys 1, 12 and 21. In
     * a single-choice poll only the key i itself counts.
     */
    public int getTotalVote(int i) {
        Integer myVote = votes.get(i);

        int total = 0;
        // With votes {1=2, 12=3, 3=1}, i = 1 gives 2 + 3 = 5 in a multiple-choice poll and 2 in a
        // single-choice one.
        for (int k : votes.keySet()) {
            if (String.valueOf(k).contains(String.valueOf(i))) {
                if (isMultiple) {
                    total += votes.get(k);
                } else if (k == i) {
                    total += votes.get(k);
                }
            }
        }
        return total;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }
    public boolean isMultiple() {
        return isMultiple;
    }

    public void setMultiple(boolean multiple) {
        isMultiple = multiple;
    }


    public ArrayList<String> getOptions() {
        return options;
    }

    public String getQuestion() {
        return question;
    }

    public Date getEnds() {
        return ends;
    }

    public boolean isSelfParticipate() {
        return selfParticipate;
    }

    public boolean isShowResults() {
        return showResults;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeStringList(options);
        dest.writeByte((byte) (isAnonymous ? 1 : 0));
        dest.writeByte((byte) (isMultiple ? 1 : 0));
        dest.writeByte((byte) (showResults ? 1 : 0));
        dest.writeByte((byte) (selfParticipate ? 1 : 0));
        dest.writeByte((byte) (ends != null ? 1 : 0));
        if (ends != null) {
            dest.writeLong(ends.getTime());
        }
        dest.writeInt(votes.size());
        // HashMap iteration order is not fixed, but the reader only rebuilds the map, so the order
        // of pairs does not matter.
        for (Integer key : votes.keySet()) {
            dest.writeInt(key);
            dest.writeInt(votes.get(key));
        }
    }

    public static final Creator<KRPostPoll> CREATOR = new Creator<KRPostPoll>() {
        @Override
        public KRPostPoll createFromParcel(Parcel in) {
            return new KRPostPoll(in);
        }

        @Override
        public KRPostPoll[] newArray(int size) {
            return new KRPostPoll[size];
        }
    };

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    public void setEnds(Date ends) {
        this.ends = ends;
    }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    public void setSelfParticipate(boolean selfParticipate) {
        this.selfParticipate = selfParticipate;
    }

    public void setShowResults(boolean showResults) {
        this.showResults = showResults;
    }
}
