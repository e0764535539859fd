package services;

import features.Feature;

// Stands in for GMS TaskApiCall.Builder: the action of a call, the features it needs and its
// method key.
public final class CallBuilder {

    /** A built call. */
    public static final class Call {
        public final CallAction action;
        public final Feature[] features;
        public final boolean autoResolve;
        public final int methodKey;

        Call(CallAction action, Feature[] features, boolean autoResolve, int methodKey) {
            this.action = action;
            this.features = features;
            this.autoResolve = autoResolve;
            this.methodKey = methodKey;
        }
    }

    public boolean autoResolve;
    public Feature[] features;
    public CallAction action;
    public int methodKey;

    public Call build() {
        if (action == null) {
            throw new IllegalArgumentException("execute parameter required");
        }
        return new Call(action, features, autoResolve, methodKey);
    }

}
