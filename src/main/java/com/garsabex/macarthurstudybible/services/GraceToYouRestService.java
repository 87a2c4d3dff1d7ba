/*
 * Retrofit interface that fetches a devotion XML, placing the path argument directly before a
 * literal "5.xml" suffix.
 */
package com.garsabex.macarthurstudybible.services;

import com.garsabex.macarthurstudybible.models.devotion.DevotionResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GraceToYouRestService {
    @GET("{devotion}5.xml")
    Call<DevotionResponse> getDevotionChildren(@Path("devotion") String devotionURL);
}
