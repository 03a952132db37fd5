/*
 * Declares the backend's REST calls for Retrofit. Each method maps to a path under the client's
 * base URL, with ids sent either as query parameters or as path segments, and returns a Call that
 * the caller runs with execute or enqueue.
 */
package com.welrozo.androidsdk.network;

import com.welrozo.androidsdk.network.model.Deal;
import com.welrozo.androidsdk.network.model.User;
import com.welrozo.androidsdk.network.model.request.LoginRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * All REST API services
 */

public interface ApiInterface {

    @POST("users/activate-coupon")
    Call<BaseResponse> updateCoupon(@Query("advertisement_id") long adId);

    @POST("users/activate-deal")
    Call<BaseResponse> updateDeal(@Query("deal_id") long dealId);

    @POST("users/register")
    Call<User> register(@Body LoginRequest user);

    @GET("users/deals/{id}")
    Call<Deal> getDeal(@Path("id") long id);

    @POST("users/advertisements/{id}/track")
    Call<BaseResponse> trackAdClick(@Path("id") long id, @Query("status") String adStatus);
}
