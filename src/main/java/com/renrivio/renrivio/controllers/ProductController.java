/*
 * Keeps one app-wide instance that holds the user's current album, magnet, large print and photo
 * print, plus the product price table. Each product follows the same path. Its fetch method reads
 * a saved product id from shared preferences and queries the server for it with the current user's
 * id. It falls back to the matching create method when no id is saved or the server returns
 * nothing, and create saves a new product and writes its id back to preferences. Both steps update
 * the shared connection status on RenrivioAPI and report through a RestCallback, while prices
 * start from a built-in table and are replaced when the server answers.
 */
package com.renrivio.renrivio.controllers;

import com.bzutils.LogBZ;
import com.google.gson.Gson;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.constants.RenrivioKeys;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.httpconnection.responseModel.PricesResponse;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioLargePrint;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhotoPrint;
import com.renrivio.renrivio.model.prices.RenrivioPrices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductController {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the product fields below.
     */
    private static ProductController ourInstance = new ProductController();
    public static ProductController getInstance() {
        return ourInstance;
    }

    /**
     * Each of the four product fields is written only by a successful fetch or create of its
     * product and holds the last one resolved; each stays null until then.
     */
    private RenrivioAlbum currentAlbum;
    private RenrivioMagnet currentMagnet;
    private RenrivioLargePrint currentLargePrint;
    private RenrivioPhotoPrint currentPhotoPrint;
    /**
     * Null until getPrices, loadProductsPrices or setPrices fills it; while it is null, the next
     * getPrices call installs defaults and reloads.
     */
    private RenrivioPrices prices;

    /**
     * Private, so ourInstance is the only instance.
     */
    private ProductController() {
    }

    /**
     * Convenience overload whose callback only defers to RestCallback's own methods, so the caller
     * sees the result only through currentLargePrint and the connection status.
     */
    public void fetchLargePrint() {
        fetchLargePrint(new RestCallback<List<RenrivioLargePrint>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(List<RenrivioLargePrint> renrivioLargePrints, Response response) {
                super.success(renrivioLargePrints, response);
            }

        });
    }

    /**
     * Resolves the large print whose id is stored under "RenrivioLargePrintIdKey", creating a new
     * one when there is none. The same flow is repeated below for photo print, magnet and album.
     */
    public void fetchLargePrint(final RestCallback<List<RenrivioLargePrint>> callback) {

        // A missing key reads as the empty string, which sends the flow straight to
        // createLargePrint with the caller's callback.
        final String savedLargePrintId = RenrivioApplication.loadSharedPreferences().getString("RenrivioLargePrintIdKey", "");
        if (savedLargePrintId.equalsIgnoreCase("")) {
            createLargePrint(callback);
        } else {
            // Without a current user there is no owner id to query with, so this branch asks
            // RenrivioAPI to create the user and returns; callback is not called on this path.
            if (RenrivioAPI.getInstance().getCurrentUser()==null){
                LogBZ.d("CreateUser - fetchLargeprint");
                RenrivioAPI.getInstance().createUser();
            }else {
                // The id is read from preferences again here instead of reusing savedLargePrintId.
                RenrivioLargePrint.query(RenrivioApplication.loadSharedPreferences().getString("RenrivioLargePrintIdKey", null),
                        RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id(),
                        1, new RestCallback<List<RenrivioLargePrint>>() {
                            @Override
                            public void success(List<RenrivioLargePrint> renrivioLargePrints, Response response) {
                                //If return a wrong (empty) value, try to creat new one and save it.
                                if (renrivioLargePrints.size() == 0) {
                                    // The stale id is cleared before a replacement is created, and
                                    // the same callback is handed on, so the caller receives the
                                    // new product as a one-element list.
                                    RenrivioApplication.saveValue("RenrivioLargePrintIdKey", null);
                                    createLargePrint(callback);
                                } else {
                                    // Only the first element becomes currentLargePrint, but the
                                    // whole list is passed on to callback.
                                    currentLargePrint = renrivioLargePrints.get(0);
                                    // The current user was checked as non-null before the query
                                    // was sent, and the owner is taken from that user.
                                    currentLargePrint.setOwner(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
                                    LogBZ.d("Recuperado largeprint guardado " + currentLargePrint.getProductId());

                                    RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncOK);
                                    // The Response is passed as null here, whereas the create path
                                    // forwards the real one.
                                    callback.success(renrivioLargePrints, null);
                                }
                            }

                            @Override
                            public void failure(RetrofitError e) {
                                // Any query failure, network errors included, marks sync as
                                // failed. The stored id is kept, so the next fetch finds the
                                // same product again.
                                errorReceived("Error retrieving large print", RenrivioAPI.ConnectionStatus.kDataSyncERROR, e);
                                callback.failure(e);
                            }
                        });
            }
        }
    }

    /**
     * As with the no-arg fetch, the result is visible only through currentLargePrint and the
     * connection status.
     */
    public void createLargePrint() {
        createLargePrint(new RestCallback<List<RenrivioLargePrint>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(List<RenrivioLargePrint> renrivioLargePrints, Response response) {
                super.success(renrivioLargePrints, response);
            }

        });

    }

    public void createLargePrint(final RestCallback<List<RenrivioLargePrint>> callback) {
        // The album-creation status is set for every product type and before the user check, so it
        // stays at this value when no user exists.
        RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncronizationCreateAlbum);

        RenrivioLargePrint largePrint = new RenrivioLargePrint();
        largePrint.setUuid(RenrivioAPI.getInstance().getUUID());

        // As in fetch, a missing user leads to createUser and nothing is saved; callback is not
        // called.
        if (RenrivioAPI.getInstance().getCurrentUser()==null){
            RenrivioAPI.getInstance().createUser();
        }else{
            largePrint.setOwner(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
            largePrint.save(new RestCallback<RenrivioLargePrint>() {
                @Override
                public void failure(RetrofitError error) {
                    // Failure leaves the status at the creation value set above rather than
                    // kDataSyncERROR, and it leaves currentLargePrint and the saved id unchanged.
                    callback.failure(error);
                    error.printStackTrace();
                }

                @Override
                public void success(RenrivioLargePrint largePrint, Response response) {
                    // The order is field, then persisted id, then status OK, then callback, so a
                    // callback reading this controller already sees the new product.
                    currentLargePrint = largePrint;
                    RenrivioApplication.saveValue("RenrivioLargePrintIdKey", largePrint.getProductId());
                    RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncOK);
                    // Arrays.asList returns a fixed-size list, so adding to or removing from it in
                    // the callback throws UnsupportedOperationException.
                    callback.success(Arrays.asList(largePrint), response);
                }
            });
        }
    }

    /**
     * Same convenience pattern as fetchLargePrint(), with the result visible only through
     * currentPhotoPrint and the status.
     */
    public void fetchPhotoPrint() {
        fetchPhotoPrint(new RestCallback<List<RenrivioPhotoPrint>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(List<RenrivioPhotoPrint> renrivioPhotoprints, Response response) {
                super.success(renrivioPhotoprints, response);
            }


        });
    }

    /**
     * Same flow as fetchLargePrint, using "RenrivioPhotoPrintIdKey" and currentPhotoPrint.
     */
    public void fetchPhotoPrint(final RestCallback<List<RenrivioPhotoPrint>> callback) {
        // An empty or missing "RenrivioPhotoPrintIdKey" goes straight to createPhotoPrint with
        // this callback.
        final String savedPhotoPrintId = RenrivioApplication.loadSharedPreferences().getString("RenrivioPhotoPrintIdKey", "");
        if (savedPhotoPrintId.equalsIgnoreCase("")) {
            createPhotoPrint(callback);
        } else {
            // When no user exists, createUser is called and the method returns without calling
            // callback.
            if (RenrivioAPI.getInstance().getCurrentUser()==null){
                LogBZ.d("CreateUser - fetchMagnet");
                RenrivioAPI.getInstance().createUser();
            }else{
                RenrivioPhotoPrint.query(RenrivioApplication.loadSharedPreferences().getString("RenrivioPhotoPrintIdKey", null),
                        RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id(),
                        1, new RestCallback<List<RenrivioPhotoPrint>>() {
                            @Override
                            public void success(List<RenrivioPhotoPrint> renrivioPhotoprints, Response response) {
                                //If return a wrong (empty) value, try to creat new one and save it.
                                if (renrivioPhotoprints.size() == 0) {
                                    // The stale photo print id is cleared and a new one is
                                    // created, and the caller's callback receives the created
                                    // product.
                                    RenrivioApplication.saveValue("RenrivioPhotoPrintIdKey", null);
                                    createPhotoPrint(callback);
                                } else {
                                    // The first result is kept and given the current user as owner
                                    // before the status is set to OK.
                                    currentPhotoPrint = renrivioPhotoprints.get(0);
                                    currentPhotoPrint.setOwner(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
                                    LogBZ.d("Recuperado magnet guardado " + currentPhotoPrint.getProductId());

                                    RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncOK);
                                    callback.success(renrivioPhotoprints, null);
                                }
                            }

                            @Override
                            public void failure(RetrofitError e) {
                                // Failures set the status to kDataSyncERROR through errorReceived
                                // before the caller hears of them.
                                errorReceived("Error retrieving album", RenrivioAPI.ConnectionStatus.kDataSyncERROR, e);
                                // The key is kept: a failed query says nothing about the photo
                                // print, so the next fetch asks for it again.
                                callback.failure(e);
                            }
                        });
            }
        }
    }

    public void createPhotoPrint() {
        createPhotoPrint(new RestCallback<List<RenrivioPhotoPrint>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(List<RenrivioPhotoPrint> renrivioPhotoprints, Response response) {
                super.success(renrivioPhotoprints, response);
            }

        });

    }

    public void createPhotoPrint(final RestCallback<List<RenrivioPhotoPrint>> callback) {
        // Photo print creation also reports the album-creation status and leaves it there if no
        // user exists.
        RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncronizationCreateAlbum);

        RenrivioPhotoPrint photoprint = new RenrivioPhotoPrint();
        photoprint.setUuid(RenrivioAPI.getInstance().getUUID());

        if (RenrivioAPI.getInstance().getCurrentUser()==null){
            RenrivioAPI.getInstance().createUser();
        }else{
            photoprint.setOwner(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
            photoprint.save(new RestCallback<RenrivioPhotoPrint>() {
                @Override
                public void failure(RetrofitError error) {
                    // On failure callback runs first and the trace is printed after; the status is
                    // not changed.
                    callback.failure(error);
                    error.printStackTrace();
                }

                @Override
                public void success(RenrivioPhotoPrint photo, Response response) {
                    currentPhotoPrint = photo;
                    // Persisting the id lets the next fetchPhotoPrint query this product instead
                    // of creating another.
                    RenrivioApplication.saveValue("RenrivioPhotoPrintIdKey", photo.getProductId());
                    RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncOK);
                    callback.success(Arrays.asList(photo), response);
                }
            });
        }

    }

    /**
     * Same convenience pattern as the other products; the outcome is visible through currentMagnet
     * and the status.
     */
    public void fetchMagnet() {
        fetchMagnet(new RestCallback<List<RenrivioMagnet>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(List<RenrivioMagnet> renrivioMagnets, Response response) {
                super.success(renrivioMagnets, response);
            }


        });
    }

    /**
     * Same flow as fetchLargePrint, using "RenrivioMagnetIdKey" and currentMagnet.
     */
    public void fetchMagnet(final RestCallback<List<RenrivioMagnet>> callback) {
        // An empty or missing "RenrivioMagnetIdKey" skips the query and creates a magnet.
        final String savedMagnetId = RenrivioApplication.loadSharedPreferences().getString("RenrivioMagnetIdKey", "");
        if (savedMagnetId.equalsIgnoreCase("")) {
            createMagnet(callback);
        } else {
            if (RenrivioAPI.getInstance().getCurrentUser()==null){
                LogBZ.d("CreateUser - fetchMagnet");
                RenrivioAPI.getInstance().createUser();
            }else{
                // The query runs only with a current user, whose id is sent as the second
                // argument.
                RenrivioMagnet.query(RenrivioApplication.loadSharedPreferences().getString("RenrivioMagnetIdKey", null),
                        RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id(),
                        1, new RestCallback<List<RenrivioMagnet>>() {
                            @Override
                            public void success(List<RenrivioMagnet> renrivioMagnets, Response response) {
                                //If return a wrong (empty) value, try to creat new one and save it.
                                if (renrivioMagnets.size() == 0) {
                                    // An empty result is the only case that clears the saved
                                    // magnet id, after which a new magnet is created for the same
                                    // callback.
                                    RenrivioApplication.saveValue("RenrivioMagnetIdKey", null);
                                    createMagnet(callback);
                                } else {
                                    // The first returned magnet becomes currentMagnet, owned by
                                    // the current user.
                                    currentMagnet = renrivioMagnets.get(0);
                                    currentMagnet.setOwner(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
                                    LogBZ.d("Recuperado magnet guardado " + currentMagnet.getProductId());

                                    RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncOK);
                                    // The full result list and a null Response go to the caller.
                                    callback.success(renrivioMagnets, null);
                                }
                            }

                            @Override
                            public void failure(RetrofitError e) {
                                errorReceived("Error retrieving album", RenrivioAPI.ConnectionStatus.kDataSyncERROR, e);
                                // The key is cleared only when the magnet no longer exists (an
                                // empty answer), not on a failed query.
                                callback.failure(e);
                            }
                        });
            }

        }
    }

    public void createMagnet() {
        createMagnet(new RestCallback<List<RenrivioMagnet>>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }

            @Override
            public void success(List<RenrivioMagnet> renrivioMagnets, Response response) {
                super.success(renrivioMagnets, response);
            }

        });

    }

    public void createMagnet(final RestCallback<List<RenrivioMagnet>> callback) {
        // The status moves to the creation value before the user check, as for the other products.
        RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncronizationCreateAlbum);

        RenrivioMagnet magnet = new RenrivioMagnet();
        magnet.setUuid(RenrivioAPI.getInstance().getUUID());

        if (RenrivioAPI.getInstance().getCurrentUser() == null){
            RenrivioAPI.getInstance().createUser();
        }else{
            magnet.setOwner(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
            magnet.save(new RestCallback<RenrivioMagnet>() {
                @Override
                public void failure(RetrofitError error) {
                    // A save failure is handed to callback with the status unchanged.
                    callback.failure(error);
                    error.printStackTrace();
                }

                @Override
                public void success(RenrivioMagnet magnet, Response response) {
                    currentMagnet = magnet;
                    // The new id is stored under "RenrivioMagnetIdKey" so that later fetchMagnet
                    // calls find it.
                    RenrivioApplication.saveValue("RenrivioMagnetIdKey", magnet.getProductId());
                    RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncOK);
                    callback.success(Arrays.asList(magnet), response);
                }
            });
        }
    }

    /**
     * Both callback methods are empty, so a caller of fetchAlbum() learns the outcome only through
     * currentAlbum, the connection status and errorReceived's log.
     */
    public void fetchAlbum() {
        fetchAlbum(new RestCallback<List<RenrivioAlbum>>() {
            @Override
            public void success(List<RenrivioAlbum> renrivioAlbums, Response response) {

            }

            @Override
            public void failure(RetrofitError e) {

            }
        });
    }

    /**
     * Album fetch follows the same flow as fetchLargePrint, except that it also sets
     * kDataSyncronizationFetchingAlbum before querying.
     */
    public void fetchAlbum(final RestCallback<List<RenrivioAlbum>> callback) {
        final String savedAlbumId = RenrivioApplication.loadSharedPreferences().getString("RenrivioAlbumIdKey", "");
        if (savedAlbumId.equalsIgnoreCase("")) {
            createAlbum(callback);
        } else {
            if (RenrivioAPI.getInstance().getCurrentUser()==null){
                LogBZ.d("CreateUser - fetchAlbum");
                RenrivioAPI.getInstance().createUser();
            }else{
                // Only the album path reports this fetching status; the other products go straight
                // from the user check to their query.
                RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncronizationFetchingAlbum);

                RenrivioAlbum.query(RenrivioApplication.loadSharedPreferences().getString("RenrivioAlbumIdKey", null),
                        RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id(),
                        1,
                        new RestCallback<List<RenrivioAlbum>>() {
                            @Override
                            public void success(List<RenrivioAlbum> renrivioAlbums, Response response) {
                                //If return a wrong (empty) value, try to creat new one and save it.
                                if (renrivioAlbums.size() == 0) {
                                    // When the saved album id finds nothing, it is cleared and
                                    // createAlbum runs, which also resets the cover and order
                                    // flags.
                                    RenrivioApplication.saveValue("RenrivioAlbumIdKey", null);
                                    createAlbum(callback);
                                } else {
                                    currentAlbum = renrivioAlbums.get(0);
                                    currentAlbum.setOwner(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
                                    // The log also prints getMax_photos of the album that was
                                    // found.
                                    LogBZ.d("Recuperado album guardado " + currentAlbum.getProductId() + " con " + currentAlbum.getMax_photos() + " photos");

                                    RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncOK);
                                    // The caller gets the whole list with a null Response, while
                                    // currentAlbum holds its first element.
                                    callback.success(renrivioAlbums, null);
                                }
                            }

                            @Override
                            public void failure(RetrofitError e) {
                                // The saved album id is kept on a failed query, so the next
                                // fetchAlbum asks for the same album again.
                                errorReceived("Error retrieving album", RenrivioAPI.ConnectionStatus.kDataSyncERROR, e);
                                callback.failure(e);
                            }
                        }
                );
            }

        }
    }

    /**
     * Both callback methods are empty, so the outcome is seen only through currentAlbum and the
     * status.
     */
    public void createAlbum() {
        createAlbum(new RestCallback<List<RenrivioAlbum>>() {
            @Override
            public void success(List<RenrivioAlbum> s, Response response) {

            }

            @Override
            public void failure(RetrofitError e) {

            }
        });

    }

    public void createAlbum(final RestCallback<List<RenrivioAlbum>> callback) {
        // The three flags are reset to false with commit, a synchronous write, before anything
        // else, so they are reset even when no user exists and nothing is created.
        RenrivioApplication.loadSharedPreferences().edit()
                .putBoolean("editCover", false)
                .putBoolean("changeCover", false)
                .putBoolean("arrangePhotoOrder",false).commit();
        RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncronizationCreateAlbum);

        // A new album starts with no recordatorio, the white cover colour and empty recordatorio
        // text, and its uuid comes from RenrivioAPI.
        RenrivioAlbum album = new RenrivioAlbum();
        album.setHasRecordatorio(false);
        album.setColorportada(RenrivioKeys.kAlbumPortadaColorWhite);
        album.setTextRecordatorio("");
        album.setUuid(RenrivioAPI.getInstance().getUUID());
        // When there is no user, createUser is called and no album is saved; the status stays at
        // the creation value and callback is not called.
        if (RenrivioAPI.getInstance().getCurrentUser() == null){
            RenrivioAPI.getInstance().createUser();
        }
        else{
            album.setOwner(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id());
            album.save(new RestCallback<RenrivioAlbum>() {
                @Override
                public void success(RenrivioAlbum s, Response response) {
                    // Only album creation also records the new product id as the current user's
                    // current album, and it does so before the local field and preference are
                    // updated.
                    RenrivioAPI.getInstance().getCurrentUser().setCurrentalbum(s.getProductId());
                    currentAlbum = s;
                    RenrivioApplication.saveValue("RenrivioAlbumIdKey", s.getProductId());
                    RenrivioAPI.getInstance().changeConnectionStatus(RenrivioAPI.ConnectionStatus.kDataSyncOK);
                    callback.success(Arrays.asList(s), response);
                }

                @Override
                public void failure(RetrofitError e) {
                    // Failure reaches the caller first, with the status, currentAlbum and the
                    // saved id unchanged.
                    callback.failure(e);
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Inform about an error brought from unsuccessful connection.
     * @param message description of error
     * @param newStatus new ConnectionStatus to set
     * @param e error Exception
     */
    private void errorReceived(String message, RenrivioAPI.ConnectionStatus newStatus, Exception e) {
        // The message is always logged; a null newStatus means the connection status is left as it
        // is.
        LogBZ.e(message);
        if (newStatus != null)
            RenrivioAPI.getInstance().changeConnectionStatus(newStatus);
        LogBZ.getInstance().printStackTrace(e);
    }

    public void loadProductsPrices() {
        // The price request is sent with an empty parameter map, and its answer arrives later
        // through the callback, not as a return value.
        RenrivioApplication.getService().getProductPrices(new HashMap<String, String>(), new RestCallback<PricesResponse>() {
            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                // On failure the defaults overwrite whatever prices holds, including server prices
                // loaded earlier.
                setDefaultPrice();
            }

            @Override
            public void success(PricesResponse pricesResponse, Response response) {
                super.success(pricesResponse, response);
                // Only the params part of the answer is stored, so the caller sees the server
                // prices as soon as the next getPrices call runs.
                setPrices(pricesResponse.getParams());
            }
        });
    }

    public RenrivioPrices getPrices() {
        // For example, the first call finds prices null, installs the defaults (magnet 7x7_price
        // 14.9), starts a load and returns the defaults at once. Later calls return whatever is
        // stored and never reload, because prices is no longer null.
        if(this.prices == null) {
            setDefaultPrice();
            loadProductsPrices();
        }
        return prices;
    }

    private void setDefaultPrice() {
        // Parsed again on every call, giving a new RenrivioPrices each time. The success block is
        // read and discarded, and only params is stored. For example, the photobook default here
        // is unit_price 19.9 with extra_photo_price 0.29.
        setPrices(new Gson().fromJson("{\n" +
                "    \"success\": {\n" +
                "    \"code\": 200,\n" +
                "    \"status\": \"OK\"\n" +
                "    },\n" +
                "    \"params\": {\n" +
                "    \"photobook\": {\n" +
                "    \"unit_price\": 19.9,\n" +
                "    \"extra_photo_price\": 0.29\n" +
                "    },\n" +
                "    \"gift\": {\n" +
                "    \"unit_price\": 3\n" +
                "    },\n" +
                "    \"magnet\": {\n" +
                "    \"7x7_price\": 14.9,\n" +
                "    \"9x9_price\": 19.9,\n" +
                "    \"10x10_price\": 19.9\n" +
                "    },\n" +
                "    \"photoprint\": {\n" +
                "    \"10x10_price\": 4.9,\n" +
                "    \"15x10_price\": 4.9,\n" +
                "    \"8x10_price\": 4.9\n" +
                "    },\n" +
                "    \"largeprint\": {\n" +
                "    \"type_0_price\": 24.9,\n" +
                "    \"type_1_price\": 24.9,\n" +
                "    \"type_2_price\": 24.9,\n" +
                "    \"type_3_price\": 24.9\n" +
                "    }\n" +
                "    }\n" +
                "    }", PricesResponse.class).getParams());
    }

    /**
     * Public so callers can replace the table; passing null makes the next getPrices install
     * defaults and load from the server again.
     */
    public void setPrices(RenrivioPrices prices) {
        this.prices = prices;
    }
}
