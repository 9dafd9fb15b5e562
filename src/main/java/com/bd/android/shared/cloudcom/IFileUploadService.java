package com.bd.android.shared.cloudcom;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Uploads raw bytes to a given URL. The argument annotated with @Body
 * is sent as the HTTP request body.
 */
public interface IFileUploadService {

    @POST
    Call<ResponseBody> uploadFile(@Url String url, @Body RequestBody requestBody);
}
