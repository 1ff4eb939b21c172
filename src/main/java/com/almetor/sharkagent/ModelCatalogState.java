/*
 * Tracks which model-catalog load is current with a revision counter. begin and invalidate both
 * raise the counter and clear the cached options, so complete drops any result whose request
 * revision is no longer current. autoLoad allows one automatic load per revision. The static
 * helpers build the configuration used to query a catalog and the configuration for a chosen
 * option.
 */
package com.almetor.sharkagent;

import java.util.List;

final class ModelCatalogState {
    private long revision;
    /**
     * Starts at -1, which never equals a revision, because revisions start at 0 and only increase;
     * so the first autoLoad call at revision 0 can succeed.
     */
    private long autoAttempt = -1;
    private List<ModelDiscovery.Option> options;

    long revision() { return revision; }

    void invalidate() { revision++; options = null; }

    long begin() {
        options = null;
        return ++revision;
    }

    boolean current(long request) { return request == revision; }

    boolean complete(long request, List<ModelDiscovery.Option> result) {
        if (!current(request)) return false;
        options = result;
        return true;
    }

    List<ModelDiscovery.Option> options() { return options; }

    /** Starts at most one automatic load for a catalog revision. */
    boolean autoLoad() {
        // Fails once options are cached or this revision has already been tried; e.g. after
        // invalidate moves revision from 3 to 4, one more automatic load is allowed.
        if (options != null || autoAttempt == revision) return false;
        autoAttempt = revision;
        return true;
    }

    void attempted() { autoAttempt = revision; }

    static boolean needsCatalog(String model) {
        return model == null || model.trim().isEmpty();
    }

    static ModelConfiguration catalogConfiguration(ModelProvider provider, String baseUrl, ModelApiProfile.Api api) {
        return new ModelConfiguration(provider, "catalog", baseUrl, api);
    }

    static ModelConfiguration selection(ModelConfiguration form, ModelDiscovery.Option option) {
        if (option.api == null) throw new IllegalArgumentException("MODEL_PROTOCOL_UNSUPPORTED");
        ModelConfiguration selected =
                new ModelConfiguration(form.provider, option.id, form.baseUrl, option.api);
        EmbeddedModelRules.endpoint(selected);
        return selected;
    }
}
