/*
 * Builds the body of a paged, sorted request: toJson starts from a mutable map made from the
 * parent's JSON and adds sort, page and per_page before wrapping it in a new JsonObject.
 */
package app.comments;

import java.util.Map;

import collections.MapUtils;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelper;

public final class PageQuery extends PageRequest {
    /**
     * Unless a setter runs, toJson sends sort "newest" and both page and per_page as 0.
     */
    private String sort = "newest";
    private int page;
    private int perPage;

    @Override
    public JsonObject toJson() {
        Map q = MapUtils.toMutableMapCopy(super.toJson());
        JsonHelper.putString(q, "sort", this.sort);
        JsonHelper.putInt(q, "page", this.page);
        JsonHelper.putInt(q, "per_page", this.perPage);
        return new JsonObject(q);
    }

    public final void setSort(String sort) {
        this.sort = sort;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final void setPerPage(int perPage) {
        this.perPage = perPage;
    }
}
