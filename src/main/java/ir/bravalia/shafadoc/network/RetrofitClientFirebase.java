package ir.bravalia.shafadoc.network;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Retrofit for FCM's send call; the setting "shafadoc.fcm" points it elsewhere. */
public class RetrofitClientFirebase {
    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("shafadoc.fcm", "https://fcm.googleapis.com/fcm/"))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
