/*
 * Declares the Retrofit endpoints, each path relative to the base URL that RetrofitClient sets.
 * @FormUrlEncoded posts send their @Field values in the body. @Query values go into the URL, and
 * @Path values fill the braces in the path.
 */
package com.dorrolix.sigmart.mlk1;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The client service's API. Every request but register and confirm is sent with the stored
 * "auth_token" (RetrofitClient adds it).
 */
public interface ClientService {

    @FormUrlEncoded
    @POST("register")
    Call<StringResponse> register(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("confirm")
    Call<StringResponse> confirm(@Field("phone") String phone, @Field("code") String code);

    @GET("info")
    Call<InfoModel> getInfo();

    /**
     * The result is a String, so the scalars converter returns the raw response body without JSON
     * parsing.
     */
    @GET("license")
    Call<String> getLicense();

    @FormUrlEncoded
    @POST("token")
    Call<StringResponse> updateToken(@Field("token") String token);

    @POST("lock/open")
    Call<Void> userOpenLock();

    @POST("lock/open")
    Call<Void> userOpenLockWithPanelId(@Query("panel_id") Integer panelId);

    @POST("lock/open")
    Call<Void> userOpenLockWithDeviceAndPanelId(@Query("device_id") Integer deviceId, @Query("panel_id") Integer panelId);

    @GET("calls/{id}/state")
    Call<StringResponse> waitNewCallState(@Path("id") Integer callId);

    @GET("calls")
    Call<List<CallModel>> getCallList();

    @GET("informs")
    Call<List<InformModel>> getInformList();

    /**
     * withAudio is a primitive and can't be null, so it is always sent as true or false.
     */
    @GET("informs/{id}")
    Call<InformModel> getInform(@Path("id") Long id, @Query("with_audio") boolean withAudio);

    @GET("messages")
    Call<List<MessageModel>> getMessageList();

    @GET("messages/{id}")
    Call<MessageModel> getMessage(@Path("id") Long id);

    @GET("votes")
    Call<List<PollModel>> getVoteList();

    @GET("votes/{id}")
    Call<PollModel> getVote(@Path("id") Long id);

    /**
     * choice travels in the form body, and id fills the path.
     */
    @FormUrlEncoded
    @POST("votes/{id}")
    Call<Void> vote(@Path("id") Long id, @Field("choice") Integer choice);

    @GET("cameras")
    Call<List<CameraModel>> getCameraList();
}
