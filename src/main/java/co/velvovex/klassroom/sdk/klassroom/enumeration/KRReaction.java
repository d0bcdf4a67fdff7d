/*
 * Lists the reactions a user can pick, each printing as a fixed emoji string, with isPrime
 * singling out three of them.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

public enum KRReaction {

    love, smile, lol, clap, cry, thumbup, blueheart, thankyou, waouh, magic, superklass;


    /**
     * True only for waouh, magic and superklass, and these same three have no case in toString
     * below, so each of them prints as an empty string.
     */
    public boolean isPrime(){
        return (this == waouh || this == magic || this == superklass );
    }

    @Override
    public String toString() {
        // Returns a fixed surrogate-pair string per value, so name() is the only way back to the
        // identifier; for example clap yields its two-char pair while magic falls to default and
        // yields "".
        switch (this) {
            case love:
                return "\ud83d\ude0d";
            case smile:
                return "\ud83d\ude00";
            case lol:
                return "\ud83d\ude02";
            case clap:
                return "\ud83d\udc4f";
            case cry:
                return "\ud83d\ude22";
            case blueheart:
                return "\ud83d\udc99";
            case thumbup:
                return "\ud83d\udc4d";
            case thankyou:
                return "\ud83d\ude4f";
            default:
                return "";
        }
    }
}
