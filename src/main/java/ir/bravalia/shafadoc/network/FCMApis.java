package ir.bravalia.shafadoc.network;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/** FCM's send call: a raw JSON message to one device token. */
public interface FCMApis {
    @POST("send")
    Call<String> sendRemoteMessage(@HeaderMap HashMap<String, String> headers, @Body String remoteBody);
}
