/*
 * Lists the subscription tiers and maps each one to the fixed string id it is known by.
 */
package co.velvovex.klassroom.model;

public enum KRTeacherSubscriptions {
    FREE,
    INITIAL,
    STANDARD,
    FULL,
    PLUS;

    /**
     * Every declared constant has its own case, so each tier returns a distinct, non-null id.
     */
    public String getId() {
        switch (this) {
            case FREE:
                return "klass.free";
            case INITIAL:
                return "klass.starter";
            case STANDARD:
                return "klass.standard";
            case FULL:
                return "klass.full.comfort";
            case PLUS:
                return "klass.plus";
            default:
                return null;
        }
    }
}
