/*
 * Names how a member is related to a student and gives each relation a localized label. toString
 * reads the label through the KRClient singleton's application, so getApplication() must return a
 * non-null application before any value is printed or concatenated into a string.
 */
package co.velvovex.klassroom.sdk.klassroom.enumeration;

import android.app.Application;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

public enum KRRelationship {

    self, father, mother, brother, sister, grandmother, grandfather, cousinm, cousinf, stepmother, stepfather, guardian;

    @Override
    public String toString() {
        // Fetched on every call rather than cached, so each label comes from the resources as they
        // stand at call time.
        Application app = KRClient.getInstance().getApplication();
        // Because toString returns a display label, name() and valueOf stay the only route to and
        // from the identifier, such as cousinm.
        switch (this) {
            case father:
                return app.getString(R.string.kr_studentrelationship_father);
            case mother:
                return app.getString(R.string.kr_studentrelationship_mother);
            case brother:
                return app.getString(R.string.kr_studentrelationship_brother);
            case sister:
                return app.getString(R.string.kr_studentrelationship_sister);
            case grandmother:
                return app.getString(R.string.kr_studentrelationship_grandmother);
            case grandfather:
                return app.getString(R.string.kr_studentrelationship_grandfather);
            case cousinm:
                return app.getString(R.string.kr_studentrelationship_cousinm );
            case cousinf:
                return app.getString(R.string.kr_studentrelationship_cousinf );
            case stepmother:
                return app.getString(R.string.kr_studentrelationship_stepmother );
            case stepfather:
                return app.getString(R.string.kr_studentrelationship_stepfather );
            case guardian:
                return app.getString(R.string.kr_studentrelationship_guardian );
            // Reached only by self, which has no label of its own and so prints as an empty
            // string.
            default:
                return "";
        }
    }
}
