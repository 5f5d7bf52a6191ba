package be.fenvevia.delijn.halteaankondiging.rest;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Retrofit interface with three POST endpoints; each sends a HashMap as the JSON body and delivers
 * the decoded response map asynchronously to its Callback.
 */
public interface NetworkService {
    @POST("/haltesVoorLijn")
    void getStationsForRoute(@Body final HashMap body, final Callback<HashMap> callback);

    @POST("/realtimeinfo")
    void getConnections(@Body HashMap body, final Callback<HashMap> callback);

    @POST("/lijnen")
    void getRoutes(@Body HashMap body, final Callback<HashMap> callback);
}
