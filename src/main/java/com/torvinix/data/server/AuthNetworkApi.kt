/*
 * Declares the Retrofit call that trades a username and password for an OAuth token, sent as a
 * form post with an Authorization header that the caller supplies.
 */
package com.torvinix.data.server

import com.torvinix.data.models.OAuthResult

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthNetworkApi {

    @FormUrlEncoded
    @POST("connect/token")
    fun login(
            @Field("username") username: String,
            @Field("password") password: String,
            @Header("Authorization") basicAuth: String,
            @Field("grant_type") grantType: String = "password"
    ): Single<OAuthResult>

}
