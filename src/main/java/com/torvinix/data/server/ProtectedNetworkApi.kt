/*
 * Declares the Retrofit endpoints for the authenticated server API. They cover reading, creating
 * and deleting objects and their attributes, searching objects and models, uploading and
 * downloading content, and working with an object's collections, children and links. Every call
 * returns an RxJava Single or Completable, so no request goes out until it is subscribed.
 */
package com.torvinix.data.server

import com.torvinix.data.ModelLink
import com.torvinix.data.models.CreateCollectionObjectResponse
import com.torvinix.data.models.LinkEntity
import com.torvinix.data.models.MediaInfo
import com.torvinix.data.models.ModelPattern
import com.torvinix.data.models.NewObject
import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.Child
import com.torvinix.data.models.searchModels.CollectionListResponse
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.searchModels.SearchObjectResultList

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ProtectedNetworkApi {

    @GET("api/security/users")
    fun getUsers(): Single<Any>

    /**
     * Retrofit places the id in the URL path and URL-encodes it.
     */
    @GET("api/objects/{id}")
    fun getObject(@Path("id") id: String): Single<ObjectInfo>

    @DELETE("api/objects/{id}")
    fun deleteObject(@Path("id") id: String): Completable

    /**
     * The leading slash makes Retrofit resolve this path from the host root, not from the base
     * URL's path. A null parent leaves the query parameter out of the URL.
     */
    @POST("/api/objects")
    fun createObject(@Body newObject: NewObject, @Query("parent") parent: String? = null): Single<ObjectInfo>


    @GET("api/structure/entities")
    fun getEntities(): Single<List<ModelPattern>>

    /**
     * This is sent as POST so the filter can travel in the body, and the override header asks the
     * server to treat it as GET. The defaults, skip 0 and take Int.MAX_VALUE, ask for every match
     * in one response.
     */
    @POST("/api/models/search/elements")
    @Headers("X-HTTP-Method-Override: GET")
    fun searchModels(
            @Body filters: ApiSearchFilter,
            @Query("skip") skip: Int = 0,
            @Query("take") take: Int = Int.MAX_VALUE
    ): Single<List<ModelLink>>


    /**
     * It uses the same POST-with-GET-override pattern as searchModels but returns the object
     * result list.
     */
    @POST("api/objects/search")
    @Headers("X-HTTP-Method-Override:GET")
    fun searchObjects(
            @Body filters: ApiSearchFilter,
            @Query("skip") skip: Int = 0,
            @Query("take") take: Int = Int.MAX_VALUE
    ): Single<SearchObjectResultList>

    /**
     * It sends the whole attribute list as the request body for the object, and only success or
     * failure comes back.
     */
    @PUT("/api/objects/{id}/attributes")
    fun putAttributes(@Path("id") id: String, @Body attributes: List<AttributeInfo>): Completable

    @POST("/api/Content")
    @Multipart
    @Streaming
    fun putFile(@Part file: MultipartBody.Part): Single<MediaInfo>

    @GET("api/content/{id}")
    @Streaming
    fun getFile(@Path("id") id: String): Single<ResponseBody>

    /**
     * It posts the body as a new entry in the object's collection for the given attribute and
     * answers with the server's response for the created entry.
     */
    @POST("/api/objects/{objectId}/collections")
    fun addToCollection(@Body collectionObject: NewObject,
                        @Path("objectId") objectId: String,
                        @Query("attributeId") attributeId: String)
            : Single<CreateCollectionObjectResponse>

    /**
     * The refId argument is sent as the targets query parameter.
     */
    @POST("/api/objects/{objectId}/refcollections")
    fun updateCollection(@Path("objectId") objectId: String,
                         @Query("attributeId") attributeId: String,
                         @Query("targets") refId: String)
            : Completable

    @DELETE("/api/objects/{objectId}/collections/{itemId}")
    fun deleteCollection(@Path("objectId") objectId: String,
                         @Path("itemId") itemId: String)
            : Completable

    /**
     * The defaults, skip 0 and take Int.MAX_VALUE, fetch the whole collection in one page.
     */
    @GET("api/objects/{objectId}/collections")
    fun getCollection(@Path("objectId") objectId: String,
                      @Query("attributeId") attributeId: String,
                      @Query("skip") skip: Int = 0,
                      @Query("take") take: Int = Int.MAX_VALUE
    ): Single<CollectionListResponse>

    /**
     * It returns integer element ids for the object, which is the kind of list getLinks takes as
     * its body.
     */
    @GET("/api/objects/{id}/elements/links")
    fun getElementId(@Path("id") objectUuid: String): Single<List<Int>>

    @POST("/api/models/elements/links")
    @Headers("X-HTTP-Method-Override: GET")
    fun getLinks(@Body list: List<Int>): Single<List<LinkEntity>>

    @GET("api/objects/{objectId}/children")
    fun getObjectChildren(@Path("objectId") objectId: String): Single<List<Child>>

    /**
     * It differs from getObjectChildren by its leading and trailing slashes and by decoding each
     * child as ObjectInfo instead of Child.
     */
    @GET("/api/objects/{id}/children/")
    fun getChildren(@Path("id") id: String): Single<List<ObjectInfo>>
}
