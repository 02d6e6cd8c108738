/*
 * Builds the ClientService API proxy against one fixed base URL for every screen.
 */
package com.dorrolix.sigmart.mlk1;

public class ServiceUtils {

    public static final String BASE_URL = "https://api.vendor.example/v1/";

    /**
     * Asks RetrofitClient for a client at BASE_URL and has Retrofit generate a ClientService
     * implementation; each caller keeps the result in a field.
     */
    public static ClientService getClientService() {

        return RetrofitClient.getClient(BASE_URL).create(ClientService.class);

    }
}
