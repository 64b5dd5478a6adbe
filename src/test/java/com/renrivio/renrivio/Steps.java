package com.renrivio.renrivio;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.adapters.CustomPagerAdapter;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.listeners.OrderProcessingCallback;
import com.renrivio.renrivio.model.RenrivioAlbum;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.model.RenrivioProduct;
import com.renrivio.renrivio.model.RenrivioUser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import retrofit.client.Response;

import static com.renrivio.renrivio.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the tests. What they make goes through the app's own calls: an e-mail on the
 * current user (as the registration screen saves it), the product a screen fetches, photos chosen
 * and saved as the photo list does, an album with one photo and orders (RenrivioAPI.createOrder, as
 * the registration screen and the checkout create them).
 */
final class Steps {

    private Steps() {
    }

    /** Starts the app to Home and waits until its device user is synced. */
    static HomeActivity home() throws Exception {
        HomeActivity home = (HomeActivity) AppTest.startApp();
        deviceUser();
        return home;
    }

    /** Waits until the device user that this test's application asked for at its start is synced. */
    static void deviceUser() throws Exception {
        waitFor("the device user", new Callable<Boolean>() {
            public Boolean call() {
                return RenrivioAPI.getInstance().getCurrentUser() != null
                        && RenrivioAPI.getInstance().getCurrentConnectionStatus() == RenrivioAPI.ConnectionStatus.kDataSyncOK;
            }
        });
    }

    /** Runs what the main looper has queued (e.g. a fragment transaction). */
    static void settle() throws Exception {
        waitFor("the main looper", new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
    }

    /** The orders list of "Mis pedidos" once it shows n rows. */
    static ListView orderList(final Activity home, final int n) throws Exception {
        waitFor(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) home.findViewById(R.id.misAlbumes_list);
                return list != null && list.getAdapter().getCount() == n && list.getChildCount() == n;
            }
        });
        return (ListView) home.findViewById(R.id.misAlbumes_list);
    }

    /** The next activity the given one starts. */
    static Intent started(final Activity from) throws Exception {
        waitFor("a started activity", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    static void registerEmail(String email) throws Exception {
        final RenrivioUser user = RenrivioAPI.getInstance().getCurrentUser();
        user.setEmail(email);
        final Object[] saved = {null};
        user.save(new RestCallback<RenrivioUser>() {
            @Override
            public void success(RenrivioUser u, Response r) {
                saved[0] = u;
            }
        });
        waitFor("the e-mail to be saved", done(saved));
    }

    /** A user of another phone that gave this e-mail; gives its id. Lookups find users in the order they were made. */
    static String anotherPhonesUser(String email) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("uuid", "another-phone");
        return AppTest.backend.save("imprifyuser", user).get("imprifyuser_id").getAsString();
    }

    /**
     * The product a ProductController fetch answers with (it creates one on the server when the
     * device has none), made the current product, e.g. current(ProductController.getInstance()::fetchMagnet).
     */
    static <T extends RenrivioProduct> T current(Consumer<RestCallback<List<T>>> fetch) throws Exception {
        final List<T> fetched = new ArrayList<T>();
        fetch.accept(new RestCallback<List<T>>() {
            @Override
            public void success(List<T> products, Response r) {
                RenrivioAPI.getInstance().setCurrentProduct(products.get(0));
                fetched.add(products.get(0));
            }
        });
        waitFor("the product", new Callable<Boolean>() {
            public Boolean call() {
                return !fetched.isEmpty();
            }
        });
        return fetched.get(0);
    }

    /** A JPEG photo of one colour (an android.graphics.Color value), written by the JVM so that every graphics mode reads it. */
    static File photo(File file, int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics paint = image.getGraphics();
        paint.setColor(new Color(colour));
        paint.fillRect(0, 0, width, height);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The same in a new temporary file. */
    static File photo(int width, int height, int colour) throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        return photo(file, width, height, colour);
    }

    /** A photo file of the phone added to the current product as the photo list adds a gallery photo. */
    static RenrivioPhoto choose(File image) {
        RenrivioPhoto photo = new RenrivioPhoto();
        photo.setPhoto_id(image.getName());
        photo.setPhotoName(image.getName());
        photo.setPhotoType(RenrivioPhoto.PhotoType.RenrivioPhotoPickerCamera);
        photo.setPhoto_small_url("file://" + image.getAbsolutePath());
        photo.setPhoto_big_url("file://" + image.getAbsolutePath());
        photo.setOrientation("0");
        photo.setQty(1);
        RenrivioAPI.getInstance().addPhoto(photo);
        return photo;
    }

    /** The files chosen for the current product, which is then saved as the photo list saves it when left (its onPause). */
    static RenrivioProduct pickPhotos(File... images) throws Exception {
        final RenrivioProduct product = RenrivioAPI.getInstance().getCurrentProduct();
        for (File image : images) {
            choose(image);
        }
        product.save();
        final Object[] saved = {null};
        RenrivioPhoto.saveMultiple(product.getPhotos(), new RestCallback<List<RenrivioPhoto>>() {
            @Override
            public void success(List<RenrivioPhoto> photos, Response r) {
                product.setPhotos(photos);
                product.save();
                saved[0] = photos;
            }
        });
        waitFor("the photos saved", done(saved));
        return product;
    }

    /** The same for a product of the format's size in cm, as the product screen sets it (magnets and prints). */
    static RenrivioProduct pickPhotos(float width, float height, File... images) throws Exception {
        RenrivioAPI.getInstance().getCurrentProduct().setWidth(width);
        RenrivioAPI.getInstance().getCurrentProduct().setHeight(height);
        return pickPhotos(images);
    }

    /** A new album whose photo is at photoUrl: uploaded already when it is http, still on the device when file:. */
    static RenrivioAlbum album(String photoUrl) throws Exception {
        final Object[] made = {null};
        ProductController.getInstance().createAlbum(new RestCallback<List<RenrivioAlbum>>() {
            @Override
            public void success(List<RenrivioAlbum> albums, Response r) {
                made[0] = albums.get(0);
            }
        });
        waitFor("the album", done(made));
        final RenrivioAlbum album = (RenrivioAlbum) made[0];
        RenrivioPhoto photo = new RenrivioPhoto();
        photo.setAlbum(album.getProductId());
        photo.setAlbumName("Camera");
        photo.setPhoto_big_url(photoUrl);
        photo.setPhoto_small_url(photoUrl);
        photo.setPosition(1);
        photo.setOrientation("0");
        photo.setQty(1);
        if (photoUrl.startsWith("http")) {
            photo.setPhoto(photoUrl);
        }
        final Object[] saved = {null};
        RenrivioPhoto.saveMultiple(Arrays.asList(photo), new RestCallback<List<RenrivioPhoto>>() {
            @Override
            public void success(List<RenrivioPhoto> photos, Response r) {
                album.setPhotos(photos);
                album.save(new RestCallback<RenrivioAlbum>() {
                    @Override
                    public void success(RenrivioAlbum a, Response r) {
                        saved[0] = a;
                    }
                });
            }
        });
        waitFor("the album's photo", done(saved));
        return album;
    }

    /** An order for the product as createOrder makes it (SAVED); a pay key marks it paid. */
    static RenrivioOrder order(RenrivioAlbum product, String payKey) throws Exception {
        RenrivioAPI.getInstance().setCurrentProduct(product);
        DataStore.getInstance().setMyRenrivioCurrentProduct(null);
        Map<String, String> info = new HashMap<String, String>();
        info.put("qty", "2");
        info.put("shippingName", "Ana Ruiz");
        info.put("shippingAddress", "C/ Mayor 1");
        info.put("shippingCity", "Madrid");
        info.put("shippingPostalCode", "28001");
        info.put("shippingCountry", "España");
        info.put("shippingPhone", "600000000");
        info.put("shippingEmail", "ana@example.com");
        info.put("orderShippingPrice", "0");
        info.put("orderPrice", "19.9");
        info.put("isGift", "false");
        info.put("language", "es");
        info.put("orderPayKey", payKey);
        final Object[] made = {null};
        RenrivioAPI.getInstance().createOrder(info, null, null, null, new OrderProcessingCallback() {
            @Override
            public void onOrderCreated(RenrivioOrder order) {
                made[0] = order;
            }

            @Override
            public void onOrderFailed(String error) {
                made[0] = error;
            }
        });
        waitFor("the order", done(made));
        return (RenrivioOrder) made[0];
    }

    /** A bought order (paid, then sent by the back office) and a saved one, for the user given that e-mail. */
    static RenrivioOrder[] boughtAndSaved(String email) throws Exception {
        registerEmail(email);
        RenrivioOrder bought = order(album("http://127.0.0.1:18080/files/p.jpg"), "ch_paid");
        JsonObject sent = new JsonObject();
        sent.addProperty("imprifyorder_id", bought.getImprifyorderId());
        sent.addProperty("order_status", "SENT");
        AppTest.backend.save("imprifyorder", sent);
        RenrivioOrder saved = order(album("http://127.0.0.1:18080/files/p.jpg"), null);
        return new RenrivioOrder[]{bought, saved};
    }

    /** The list of the photo picker's album tab (0 the phone, 2 Instagram, 3 Dropbox). */
    static ListView albumList(Activity picker, int tab) {
        ViewPager pager = (ViewPager) picker.findViewById(R.id.viewPager);
        return (ListView) ((CustomPagerAdapter) pager.getAdapter()).fragments.get(tab).getView().findViewById(R.id.listaAlbumes);
    }

    static Callable<Boolean> done(final Object[] box) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return box[0] != null;
            }
        };
    }
}
