/*
 * Pairs a processor code and endpoint template with the ParamSet it fills; that set is shared and
 * reloaded for each ping, so each ping's load and build belong together.
 */
package app.pendinguploads;

/**
 * Builds the pings of one kind: a URL template (the endpoint) filled from a parameter set.
 */
class Processor {
    private final int code;
    private final String endpoint;
    private final ParamSet params;

    Processor(int code, String endpoint, ParamSet params) {
        this.code = code;
        this.endpoint = endpoint;
        this.params = params;
    }

    /**
     * The kind of ping this processor builds.
     */
    int getCode() {
        return code;
    }

    String getEndpoint() {
        return endpoint;
    }

    ParamSet getParams() {
        return params;
    }
}
