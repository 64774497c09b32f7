package com.branovex.playmaker.app.data;

import j.b.d_2;
import j.b_2;

import java.util.List;

public interface AssetDbService {
    /**
     * Fetches the whole asset list in one call. The path has no leading slash, so it is relative.
     */
    @d_2("assets/")
    b_2<List<Asset>> listAssets();
}
