/*
 * Retrofit endpoint that fetches the whole asset list with a GET on assets/.
 */
package com.branovex.playmaker.app.data;

import retrofit2.http.GET;
import retrofit2.Call;

import java.util.List;

public interface AssetDbService {
    @GET("assets/")
    Call<List<Asset>> listAssets();
}
