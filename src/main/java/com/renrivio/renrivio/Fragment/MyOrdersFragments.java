/*
 * Lists the logged-in user's orders under two tabs, purchased and saved, and sends each row's
 * share, edit, view, buy and info buttons to the matching screen or action. onCreateView picks a
 * logged-in or logged-out layout, onViewCreated wires the adapter and tab listeners, and onResume
 * empties the local lists and starts a fresh fetch. Both fetches page from currentIndex, drive a
 * progress dialog on HomeActivity, and put their result in the adapter only while their tab is
 * still currentTab. DataStore carries products and orders to the next activity and holds the flags
 * that decide which tab opens first.
 */
package com.renrivio.renrivio.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bzutils.BZUtils;
import com.bzutils.LogBZ;
import com.renrivio.renrivio.CompraActivity;
import com.renrivio.renrivio.HomeActivity;
import com.renrivio.renrivio.LargePrintActivity;
import com.renrivio.renrivio.MagnetPhotoprintActivity;
import com.renrivio.renrivio.OrderStatusActivity;
import com.renrivio.renrivio.PhotoBookActivity;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.adapters.MyOrdersAdapter;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.httpconnection.RestCallback;
import com.renrivio.renrivio.model.RenrivioOrder;
import com.renrivio.renrivio.utils.AvenirButton;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyOrdersFragments extends Fragment {

    /**
     * Tab ids kept in currentTab and read by configTabSelected, getUserAlbums and both fetch
     * callbacks.
     */
    private static final int COMPRADOS_OPTION = 0;
    private static final int GUARDADOS_OPTION = 1;
    private AvenirButton comprados;
    private AvenirButton guardados;
    private AvenirButton inicio;
    private MyOrdersAdapter misAlbumesAdapter;
    /**
     * Purchased orders collected by loadNewAlbumsFromNetwork; both lists are emptied on every
     * resume.
     */
    private ArrayList<RenrivioOrder> albumsComprados = new ArrayList<RenrivioOrder>();
    private ArrayList<RenrivioOrder> albumsGuardados = new ArrayList<RenrivioOrder>();
    private ListView misAlbumesList;
    /**
     * Set to true once the empty-purchased fallback has switched to the saved tab, and never reset
     * here, so that fallback runs at most once per fragment instance.
     */
    private boolean loadAlbums = false;
    /**
     * Paging offset passed to both fetches; a tab click sets it to the adapter count minus one,
     * clamped at zero.
     */
    int currentIndex = 0;
    int currentTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;

        // Any progress dialog still showing on HomeActivity is dismissed before a layout is
        // chosen.
        getHomeActivity().dismissProgressDialog();

        // Logged in means the current user, its user id and its email are all non-null, as
        // isUserLogued checks.
        if (isUserLogued()) {
            rootView = inflater.inflate(
                    R.layout.myphotobookslogued, container, false);
            getActivity().setTitle(getResources().getString(R.string.app_name));

            comprados = (AvenirButton) rootView.findViewById(R.id.misAlbumes_comprados);
            guardados = (AvenirButton) rootView.findViewById(R.id.misAlbumes_guardados);
            inicio = (AvenirButton) rootView.findViewById(R.id.misAlbumes_inicio_button);
            misAlbumesList = (ListView) rootView.findViewById(R.id.misAlbumes_list);

            misAlbumesAdapter = new MyOrdersAdapter(getActivity());
            misAlbumesList.setAdapter(misAlbumesAdapter);
            misAlbumesList.setSelector(R.drawable.transparent_shape);

            // Marks the purchased tab selected and sets currentTab before any fetch starts.
            configTabSelected(COMPRADOS_OPTION);

            TrackingManager.getSharedIntance().trackPageView("MyOrdersPage", getActivity());

        } else {
            rootView = inflater.inflate(
                    R.layout.myphotobooksnologued, container, false);
            getActivity().setTitle(getResources().getString(R.string.app_name));
            // Without a user, HomeActivity is told to show its home item; onViewCreated repeats
            // this in the same case.
            getHomeActivity().selectItem(HomeActivity.KEY_INICIO);
        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are wired only for the logged-in layout, the only one that has these buttons
        // and the list.
        if(isUserLogued()){
            if (misAlbumesAdapter == null)
                misAlbumesAdapter = new MyOrdersAdapter(getActivity());

            // Every row button carries its RenrivioOrder as the view tag, and each listener below
            // reads it with getTag.
            misAlbumesAdapter.setShareListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RenrivioOrder album = (RenrivioOrder) v.getTag();

                    TrackingManager.getSharedIntance().trackEventWithProductType("ShareFromOrders", album.getProduct().getProductType(), getActivity());

                    getHomeActivity().showShareAlert(album.getProduct());
                }
            });

            misAlbumesAdapter.setEditListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RenrivioOrder or = (RenrivioOrder) v.getTag();
                    // Editing clones the order's product and passes the order along with it.
                    RenrivioAPI.getInstance().cloneProductAndEdit(or.getProduct(), or);
                }
            });

            comprados.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The adapter switches to the cached purchased list first. The offset then
                    // comes from the count the adapter reports: with 5 orders currentIndex becomes
                    // 4, with 0 it stays 0.
                    misAlbumesAdapter.setOrders(albumsComprados);
                    currentIndex = misAlbumesAdapter.getCount();
                    if (currentIndex > 0)
                        currentIndex--;


                    // A network fetch starts only when the cache is empty; otherwise the cached
                    // orders are shown as they are.
                    if (albumsComprados.size() == 0)
                        loadNewAlbumsFromNetwork();

                    misAlbumesAdapter.notifyDataSetChanged();

                    configTabSelected(COMPRADOS_OPTION);

                    BZUtils.hideKeyboard((Activity) RenrivioMasterActivity.getContext());

                }
            });

            guardados.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    misAlbumesAdapter.setOrders(albumsGuardados);
                    currentIndex = misAlbumesAdapter.getCount();
                    if (currentIndex > 0)
                        currentIndex--;

                    // Same steps as the purchased tab, but a fetch starts whenever albumsGuardados
                    // is empty.
                    if (albumsGuardados.size() == 0)
                        loadSavedAlbumsFromNetwork();

                    misAlbumesAdapter.notifyDataSetChanged();

                    configTabSelected(GUARDADOS_OPTION);

                    BZUtils.hideKeyboard((Activity) RenrivioMasterActivity.getContext());
                }
            });

            inicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHomeActivity().selectItem(HomeActivity.KEY_INICIO);
                }
            });

            misAlbumesAdapter.setViewListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RenrivioOrder album = (RenrivioOrder) v.getTag();
                    Intent intent = null;

                    // The product is always stored as current; the order is stored as current only
                    // when its status is SAVED.
                    DataStore.getInstance().setMyRenrivioCurrentProduct(album.getProduct());
                    if (album.getOrder_status().equals("SAVED"))
                        DataStore.getInstance().setMyRenrivioCurrentOrder(album);

                    // Photobooks open PhotoBookActivity. Magnets and photo prints share
                    // MagnetPhotoprintActivity, and only photo prints carry FROM_MY_ORDERS. Large
                    // prints open LargePrintActivity with that flag.
                    switch (album.getProduct().getProductType()){
                        case RenrivioProductPhotobook:
                            intent = new Intent(getActivity(), PhotoBookActivity.class);
                            break;

                        case RenrivioProductMagnet:
                            intent = new Intent(getActivity(), MagnetPhotoprintActivity.class);
                            break;

                        case RenrivioProductPhotoPrint:
                            intent = new Intent(getActivity(), MagnetPhotoprintActivity.class);
                            intent.putExtra("FROM_MY_ORDERS", true);
                            break;

                        case RenrivioProductLargePrint:
                            intent = new Intent(getActivity(), LargePrintActivity.class);
                            intent.putExtra("FROM_MY_ORDERS", true);
                            break;
                    }

                    // Any other product type leaves intent null, so the tap opens nothing.
                    if (intent != null)
                        startActivity(intent);
                }
            });

            misAlbumesAdapter.setBuyListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RenrivioOrder album = (RenrivioOrder) v.getTag();

                    TrackingManager.getSharedIntance().trackEventWithProductType("BuyFromOrders", album.getProduct().getProductType(), getActivity());

                    Intent intento = new Intent(getActivity(), CompraActivity.class);
                    // The product and order are placed in DataStore before CompraActivity starts.
                    DataStore.getInstance().setMyRenrivioCurrentProduct(album.getProduct());
                    DataStore.getInstance().setMyRenrivioCurrentOrder(album);
                    startActivity(intento);
                }
            });

            misAlbumesAdapter.setInfoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final RenrivioOrder order = (RenrivioOrder) v.getTag();

                    Intent intento = new Intent(getHomeActivity(), OrderStatusActivity.class);
                    // The order itself travels in the intent under EXTRA_ORDER rather than through
                    // DataStore.
                    intento.putExtra("EXTRA_ORDER", order);
                    startActivity(intento);
                }
            });

            configTabbar();
        }else
            getHomeActivity().selectItem(HomeActivity.KEY_INICIO);
    }

    // Gives both tab buttons the width of the wider one once they are laid out
    private void configTabbar() {
        // Posted so the widths are read after the buttons are laid out. For example, purchased at
        // 200 px and saved at 260 px gives both a width of 260 with wrap_content height, through a
        // single LayoutParams object.
        comprados.post(new Runnable() {

            @Override
            public void run() {
                int buttonWidth = comprados.getWidth();
                if (guardados.getWidth() > buttonWidth)
                    buttonWidth = guardados.getWidth();

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

                guardados.setLayoutParams(lp);
                comprados.setLayoutParams(lp);
            }
        });
    }

    private void getUserAlbums(){
        // Empties the three order lists held by RenrivioAPI before refetching, so orders are not
        // added twice across reloads.
        RenrivioAPI.getInstance().getUserOrders().clear();
        RenrivioAPI.getInstance().getUserSharedOrders().clear();
        RenrivioAPI.getInstance().getUserTotalOrderAlbums().clear();
        // The saved tab is chosen when DataStore holds a shared saved album, when its open-saved
        // flag is set, or when the saved tab was already current. Otherwise the purchased tab is
        // chosen.
        if (DataStore.getInstance().getAlbumGuardadoCompartido() != null || DataStore.getInstance().isOpenSavedAlbums() || currentTab == GUARDADOS_OPTION){
            configTabSelected(GUARDADOS_OPTION);
            loadSavedAlbumsFromNetwork();
        }else{
            configTabSelected(COMPRADOS_OPTION);
            loadNewAlbumsFromNetwork();
        }
    }

	private void loadNewAlbumsFromNetwork(){
        // A detached fragment starts no fetch and shows no dialog.
        if (getActivity() == null) {
            return;
        }

        getHomeActivity().showProgressDialog();

        // Fetches purchased orders for the current user's id starting at currentIndex; the dialog
        // shown above is dismissed by either callback.
        RenrivioAPI.getInstance().fetchAlbumsComprados(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id(), currentIndex, new RestCallback<List<RenrivioOrder>>() {
            @Override
            public void success(List<RenrivioOrder> orders, Response response) {
                LogBZ.d("*** succes fetchalbumscomprados***");
                for (RenrivioOrder order : orders) {
                    LogBZ.d("Orders comprados: " + order.getOrder_status());
                    // Only orders whose status is not CANCELED, UPLOADING or SAVED count as
                    // purchased. Each one goes into the local list and into RenrivioAPI's user
                    // orders, and that list is created first if it is null.
                    if (!order.getOrder_status().equals("CANCELED") && !order.getOrder_status().equals("UPLOADING") && !order.getOrder_status().equals("SAVED")) {
                        albumsComprados.add(order);
                        if (RenrivioAPI.getInstance().getUserOrders() == null) {
                            RenrivioAPI.getInstance().setUserOrders(new ArrayList<RenrivioOrder>());
                        }
                        RenrivioAPI.getInstance().getUserOrders().add(order);

                    }
                }

                // The adapter list is replaced here, unless the saved tab was chosen meanwhile. The
                // notify, dialog and share work below is posted through runOnUiThread.
                if (currentTab == COMPRADOS_OPTION)
                    misAlbumesAdapter.setOrders(albumsComprados);

                if (getHomeActivity() != null) {
                    getHomeActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A shared purchased album opens its share alert once and is then
                            // cleared from DataStore.
                            if (DataStore.getInstance().getAlbumCompradoCompartido() != null) {
                                getHomeActivity().showShareAlert(DataStore.getInstance().getAlbumCompradoCompartido().getProduct());
                                DataStore.getInstance().setAlbumCompradoCompartido(null);
                            }

                            getHomeActivity().dismissProgressDialog();
                            misAlbumesAdapter.notifyDataSetChanged();

                            // No purchased orders: fall back to the saved ones, only once
                            if (misAlbumesAdapter.getCount() == 0 && !loadAlbums) {
                                // Example: if the first purchased fetch returns only SAVED or
                                // CANCELED orders, the adapter stays empty. The saved tab is then
                                // selected, the open-saved flag cleared, albumsGuardados emptied
                                // and saved orders fetched. loadAlbums then blocks a second
                                // fallback.
                                DataStore.getInstance().setOpenSavedAlbums(false);
                                configTabSelected(GUARDADOS_OPTION);
                                if (albumsGuardados != null)
                                    albumsGuardados.clear();
                                loadSavedAlbumsFromNetwork();
                                loadAlbums = true;
                            }

                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the dialog closes if the fragment is still attached, the adapter is
                // left as it was, and no retry happens.
                if (getHomeActivity() != null)
                    getHomeActivity().dismissProgressDialog();
                LogBZ.e("Error recuperando albums del usuario");
                LogBZ.printStackTrace(error);
            }
        });
    }

    private void loadSavedAlbumsFromNetwork(){
        if (getActivity() == null) {
            return;
        }

        getHomeActivity().showProgressDialog();

        // Uses the same user id and currentIndex as the purchased fetch.
        RenrivioAPI.getInstance().fetchAlbumGuardados(RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id(), currentIndex, new RestCallback<List<RenrivioOrder>>() {
            @Override
            public void success(List<RenrivioOrder> orders, Response response) {
                LogBZ.d("*** succes fetchalbumguardados***");

                // Saved orders go straight into the adapter, unless the purchased tab was chosen
                // meanwhile, and albumsGuardados is never filled. A click on the saved tab therefore
                // finds that list empty and fetches again.
                if (currentTab == GUARDADOS_OPTION)
                    misAlbumesAdapter.setOrders(orders);
                // The notify runs even when the tab changed and the orders were not applied.
                misAlbumesAdapter.notifyDataSetChanged();

                // A saved order shared from the registration screen opens the share alert once.
                if (getHomeActivity() != null && DataStore.getInstance().getAlbumGuardadoCompartido() != null) {
                    getHomeActivity().showShareAlert(DataStore.getInstance().getAlbumGuardadoCompartido().getProduct());
                    DataStore.getInstance().setAlbumGuardadoCompartido(null);
                }

                // Without an attached activity the dialog is not touched.
                if (getHomeActivity() != null)
                    getHomeActivity().dismissProgressDialog();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure only the dialog is hidden and the error logged; the adapter keeps its
                // current orders.
                if (getHomeActivity() != null) {
                    getHomeActivity().hideProgressDialog();
                }
                LogBZ.e("Error recuperando albums del usuario");
                LogBZ.printStackTrace(error);
            }
        });
    }

    /**
     * Selects one tab button, records the matching page view and stores the value in currentTab.
     * Any other value, such as 2, changes neither button and records nothing, yet it is still
     * stored in currentTab.
     */
    private void configTabSelected(int tabSelected) {
        switch (tabSelected) {
            case GUARDADOS_OPTION:
                comprados.setSelected(false);
                guardados.setSelected(true);

                TrackingManager.getSharedIntance().trackPageView("MySavedOrdersPage", getActivity());

                break;
            case COMPRADOS_OPTION:
                comprados.setSelected(true);
                guardados.setSelected(false);

                TrackingManager.getSharedIntance().trackPageView("MyOrdersPage", getActivity());

                break;
            default:
                break;
        }
        currentTab = tabSelected;
    }

    /**
     * False as soon as the user, its id or its email is null; an empty email string still counts
     * as logged in.
     */
    private boolean isUserLogued() {
        return (RenrivioAPI.getInstance().getCurrentUser() != null && RenrivioAPI.getInstance().getCurrentUser().getImprifyuser_id() != null &&  RenrivioAPI.getInstance().getCurrentUser().getEmail() != null);
    }

    /**
     * Returns null once the fragment is detached, which is why the fetch callbacks check it before
     * use.
     */
    private HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy, and the current product is cleared from
        // DataStore after it.
        getHomeActivity().dismissProgressDialog();
        super.onDestroy();
        DataStore.getInstance().setMyRenrivioCurrentProduct(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first display. Both local lists are emptied and the
        // orders are fetched again; the tabs exist only in the logged-in layout.
        albumsComprados.clear();
        albumsGuardados.clear();
        // getUserAlbums empties RenrivioAPI's order lists and fetches the chosen tab, and it runs
        // only when a user is logged in.
        if (isUserLogued())
            getUserAlbums();
    }

}
