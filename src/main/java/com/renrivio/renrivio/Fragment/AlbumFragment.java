/*
 * Lists the photo albums of one source and opens the chosen album's photo grid in the host
 * ListaFotosActivity. The source is device camera roll, Facebook, Instagram or Dropbox, picked by
 * the "photoType" argument. getAlbumsByIndex loads only when the host's tabIndex matches this
 * fragment's index. It binds albums cached in the AlbumsHelper singleton when it has them, and
 * otherwise starts a login, a Facebook permission request, Volley requests or an AsyncTask. Each
 * successful load ends in setAlbumsAdapter. Facebook loading resumes in onPermissionReceived after
 * this fragment joins the static facebookPermissionsListeners list.
 */
package com.renrivio.renrivio.Fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bzutils.LogBZ;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.facebook.Session;
import com.renrivio.renrivio.ListaFotosActivity;
import com.renrivio.renrivio.R;
import com.renrivio.renrivio.adapters.AlbumsAdapter;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.controllers.FacebookController;
import com.renrivio.renrivio.controllers.TrackingManager;
import com.renrivio.renrivio.listeners.NewFacebookPermissionListener;
import com.renrivio.renrivio.listeners.PhotoDataSourceChangedListener;
import com.renrivio.renrivio.model.Album;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.socialNetwork.RenrivioDropboxAPI;
import com.renrivio.renrivio.socialNetwork.InstagramAPI;
import com.renrivio.renrivio.utils.AlbumsHelper;
import com.renrivio.renrivio.utils.RenrivioProgressDialog;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlbumFragment extends Fragment implements NewFacebookPermissionListener
{

	AlbumsAdapter aAdapter;
	ListView albumesListView;
	/**
	 * Source tab of this fragment; it stays -1 until onViewCreated reads the arguments, so before
	 * then it matches none of tabs 0 to 3.
	 */
	Integer index = -1;
	List<Album> albums = new ArrayList<Album>();
	private View mainView;
	private int position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.albumfragmentlayout,
				container, false);
		albumesListView = (ListView) rootView.findViewById(R.id.listaAlbumes);

		mainView = rootView;
		return rootView;
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		Bundle arguments = getArguments();
		try
		{
			// A missing key yields 0, the camera roll. With no arguments Bundle at all, getInt
			// throws, the exception is logged and index keeps -1.
			index = arguments.getInt("photoType", 0);
		} catch (Exception eio)
		{
			LogBZ.printStackTrace(eio);
		}
		// Only the camera-roll tab loads right away; the other tabs wait for a later call to the
		// public getAlbumsByIndex.
		if (index == 0)
			getAlbumsByIndex();
	}

	public void getAlbumsByIndex()
	{
		// Nothing loads when the host is not a ListaFotosActivity or another tab is selected, so
		// only the selected tab's fragment fetches.
		if (getAlbumsActivity() != null
				&& getAlbumsActivity().tabIndex == index)
		{
			switch (getAlbumsActivity().tabIndex)
			{
			case 0:
				TrackingManager.getSharedIntance().trackPageView("SelectAlbumPage - CameraRoll", getActivity());
				setAlbumsAdapter(AlbumsHelper.getInstance().getAlbums());
				break;

			case 1:
				
				TrackingManager.getSharedIntance().trackPageView("SelectAlbumPage - Facebook", getActivity());
				// Without a stored Facebook token this call only starts the login and binds no
				// albums.
				if (!RenrivioMasterActivity.checkSocialNetwork("facebook_token"))
				{
					RenrivioMasterActivity.loginFacebook();
				} else
				{
					// Fetches only when nothing is cached and no fetch is in flight, so a second
					// visit cannot issue another permission request before the first finishes.
					// While a fetch is in flight nothing is bound here, and onPermissionReceived
					// fills the list.
					if (AlbumsHelper.getInstance().getFacebookAlbums().size() == 0
							&& !AlbumsHelper.getInstance()
									.isLoadingFacebookAlbums())
					{
						AlbumsHelper.getInstance().setLoadingFacebookAlbums(
								true);
						// Joins the static listener list before the request, so
						// onPermissionReceived can be handed the session that holds the new
						// permissions.
						RenrivioMasterActivity.facebookPermissionsListeners.add(this);
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
								getActivity(), Arrays.asList("user_photos",
										"user_status"));
						// The session is rebuilt from a Bundle that FacebookController reads from
						// a file. It is then asked for the photo permissions and made the active
						// session.
						Session session = Session.restoreSession(
								getActivity(),
								null,
								null,
								FacebookController
										.getBundleFromFile(getActivity()));
						session.requestNewPublishPermissions(newPermissionsRequest);
						Session.setActiveSession(session);
					} else if (!AlbumsHelper.getInstance()
							.isLoadingFacebookAlbums())
						setAlbumsAdapter(AlbumsHelper.getInstance()
								.getFacebookAlbums());
				}
				break;

			case 2:
				
				TrackingManager.getSharedIntance().trackPageView("SelectAlbumPage - Instagram", getActivity());
				if (!RenrivioMasterActivity.checkSocialNetwork("instagram_token"))
				{
					RenrivioMasterActivity.loginInstagram(getActivity());
				} else
				{
					// A fetch starts in three cache states. With no albums, the user request runs
					// and then the photos request. With a first album whose photos are null or
					// empty, only the photos request runs. Only a first album that already has
					// photos is bound from the cache.
					if (AlbumsHelper.getInstance().getInstagramAlbums().size() == 0)
					{
						final RenrivioProgressDialog dialog = new RenrivioProgressDialog(
								getAlbumsActivity());
						dialog.show();
						// Each fetch gets its own RequestQueue, and every success and error
						// callback stops it and dismisses the dialog.
						final RequestQueue requestQueue = Volley
								.newRequestQueue(getActivity());
						StringRequest numPhotosRequest = new StringRequest(
								Request.Method.GET,
								InstagramAPI.getInstagramApiUserUrl(),
								new Response.Listener<String>()
								{

									@Override
									public void onResponse(String response)
									{
										// The photos request is queued only after the user
										// response has been parsed, so the two requests run one
										// after the other.
										InstagramAPI.parseUser(response);
										StringRequest stringRequest = new StringRequest(
												Request.Method.GET,
												InstagramAPI
														.getInstagramApiPhotosUrl(),
												new Response.Listener<String>()
												{

													@Override
													public void onResponse(
															String response)
													{
														setAlbumsAdapter(InstagramAPI
																.parseInstagramAlbums(response));
														dialog.dismiss();
														requestQueue.stop();
													}
												}, new Response.ErrorListener()
												{

													@Override
													public void onErrorResponse(
															VolleyError error)
													{
														LogBZ.printStackTrace(
																error);
														dialog.dismiss();
														requestQueue.stop();
													}
												});
										requestQueue.add(stringRequest);
									}
								}, new Response.ErrorListener()
								{

									@Override
									public void onErrorResponse(
											VolleyError error)
									{
										LogBZ.printStackTrace(error);
										dialog.dismiss();
										requestQueue.stop();
									}
								});
						requestQueue.add(numPhotosRequest);
					} else if (AlbumsHelper.getInstance()
							.getInstagramAlbums().get(0).getPhotos() == null)
					{
						final RenrivioProgressDialog dialog = new RenrivioProgressDialog(
								getAlbumsActivity());
						dialog.show();
						final RequestQueue requestQueue = Volley
								.newRequestQueue(getActivity());
						StringRequest stringRequest = new StringRequest(
								Request.Method.GET,
								InstagramAPI.getInstagramApiPhotosUrl(),
								new Response.Listener<String>()
								{

									@Override
									public void onResponse(String response)
									{
										setAlbumsAdapter(InstagramAPI
												.parseInstagramAlbums(response));
										dialog.dismiss();
										requestQueue.stop();
									}
								}, new Response.ErrorListener()
								{

									@Override
									public void onErrorResponse(VolleyError error)
									{
										LogBZ.printStackTrace(error);
										dialog.dismiss();
										requestQueue.stop();
									}
								});
						requestQueue.add(stringRequest);
					} else if (AlbumsHelper.getInstance()
							.getInstagramAlbums().get(0).getPhotos()
							.size() == 0)
					{
						final RenrivioProgressDialog dialog = new RenrivioProgressDialog(
								getAlbumsActivity());
						dialog.show();
						final RequestQueue requestQueue = Volley
								.newRequestQueue(getActivity());
						StringRequest stringRequest = new StringRequest(
								Request.Method.GET,
								InstagramAPI.getInstagramApiPhotosUrl(),
								new Response.Listener<String>()
								{

									@Override
									public void onResponse(String response)
									{
										setAlbumsAdapter(InstagramAPI
												.parseInstagramAlbums(response));
										dialog.dismiss();
										requestQueue.stop();
									}
								}, new Response.ErrorListener()
								{

									@Override
									public void onErrorResponse(VolleyError error)
									{
										LogBZ.printStackTrace(error);
										dialog.dismiss();
										requestQueue.stop();
									}
								});
						requestQueue.add(stringRequest);
					} else
					{
						setAlbumsAdapter(AlbumsHelper.getInstance()
								.getInstagramAlbums());
					}
				}
				break;

			case 3:
				TrackingManager.getSharedIntance().trackPageView("SelectAlbumPage - Dropbox", getActivity());
				if (!RenrivioMasterActivity.checkSocialNetwork("dropbox_token"))
				{
					RenrivioMasterActivity.loginDropbox();
				} else
				{
					// An empty Dropbox cache starts getDropboxPhotos, which stores its result in
					// AlbumsHelper, so later visits bind from the cache.
					if (AlbumsHelper.getInstance().getDropboxAlbums().size() == 0)
					{
						new getDropboxPhotos().execute();
					} else
						setAlbumsAdapter(AlbumsHelper.getInstance()
								.getDropboxAlbums());
				}
				break;
			default:

				break;
			}
		}
	}

	/**
	 * Binds the given list and installs a row click handler that maps the row to the grid key of
	 * the current tab. The lists come from the cache, from Volley callbacks and from
	 * onPostExecute, all on the UI thread.
	 */
	private void setAlbumsAdapter(final List<Album> albums)
	{
		aAdapter = new AlbumsAdapter(getActivity(), albums);
		albumesListView.setAdapter(aAdapter);
		// ListaFotosActivity.editing is a static flag. It is cleared before the "Camera" grid
		// opens, so only the first bind after it was set jumps straight into the grid.
		if (ListaFotosActivity.editing)
		{
			LogBZ.d("haciendo clic");
			ListaFotosActivity.editing = false;
			getAlbumsActivity().showPhotosGrid("Camera",
					getAlbumsActivity().tabIndex);
		}
		albumesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id)
			{
				// The grid key depends on the tab: bucket name for camera roll and Dropbox, album
				// id for Facebook. Tab 2 has no case and keeps the empty string. Here albums is
				// the captured parameter, not the field of the same name.
				String bucketName = "";
				boolean showLista = true;
				switch (getAlbumsActivity().tabIndex)
				{
				case 0:
					bucketName = albums.get(position).getBucketName();
					break;
				case 1:
					bucketName = albums.get(position).getAlbumId();
					break;
				case 3:
					bucketName = albums.get(position).getBucketName();
					// Dropbox album photos are fetched before the grid is shown
					if (AlbumsHelper.getInstance().getPhotoFromDropboxAlbum(
							bucketName) == null
							|| AlbumsHelper.getInstance()
									.getPhotoFromDropboxAlbum(bucketName)
									.size() <= 0)
					{
						// In this case getDropboxPhotosFromAlbumAsync opens the grid once the
						// photos arrive, not this handler.
						showLista = false;
						new getDropboxPhotosFromAlbumAsync()
								.execute(albums.get(position));
					}
					break;
				}
				if (showLista)
					getAlbumsActivity().showPhotosGrid(bucketName,
							getAlbumsActivity().tabIndex);
			}
		});

		// A single static listener: each bind replaces it, so data-change notices refresh only the
		// adapter bound last.
		PhotoDataSourceChangedListener.dataChangedListener = new PhotoDataSourceChangedListener.DataSourceListener()
		{

			@Override
			public void onDataChanged()
			{
				aAdapter.notifyDataSetChanged();
			}
		};

	}

	/**
	 * Downloads the Dropbox album list in the background behind a progress dialog, caches it in
	 * AlbumsHelper and binds it.
	 */
	private class getDropboxPhotos extends
			AsyncTask<Void, Void, ArrayList<Album>>
	{

		RenrivioProgressDialog dialog;
		boolean retry = true;

		@Override
		protected void onPreExecute()
		{
			dialog = new RenrivioProgressDialog(getAlbumsActivity());
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected ArrayList<Album> doInBackground(Void... params)
		{
			try
			{
				return RenrivioDropboxAPI.getUserPhotos();
			} catch (DropboxException e)
			{
				LogBZ.printStackTrace(e);
				// Retry once after restoring the stored access token
				if (retry)
				{
					retry = false;
					((AndroidAuthSession) RenrivioMasterActivity.getDropbox()
							.getSession())
							.setOAuth2AccessToken(RenrivioApplication
									.loadSharedPreferences().getString(
											"dropbox_token", ""));
					// retry is already false on this recursive call, so there are at most two
					// attempts, and a second DropboxException returns null. A
					// FileNotFoundException gets no retry.
					return doInBackground(params);
				}
			} catch (FileNotFoundException e)
			{
				LogBZ.printStackTrace(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Album> res)
		{
			dialog.dismiss();
			dialog = null;

			// A null result leaves the cache empty, so the next getAlbumsByIndex on tab 3 starts a
			// new fetch.
			if (res != null)
			{
				AlbumsHelper.getInstance().setDropboxAlbums(res);

				try
				{
					setAlbumsAdapter(AlbumsHelper.getInstance()
							.getDropboxAlbums());
				} catch (Exception e)
				{
					LogBZ.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Fetches the photos of one Dropbox album, registers them in the shared photo map and opens
	 * that album's grid.
	 */
	private class getDropboxPhotosFromAlbumAsync extends
			AsyncTask<Album, Void, ArrayList<RenrivioPhoto>>
	{

		RenrivioProgressDialog dialog;
		boolean retry = true;
		Album album;

		@Override
		protected void onPreExecute()
		{
			dialog = new RenrivioProgressDialog(getAlbumsActivity());
			dialog.show();
		}

		@Override
		protected ArrayList<RenrivioPhoto> doInBackground(Album... params)
		{
			// Kept in a field so onPostExecute can find this album in the cache and read its
			// bucket name.
			album = params[0];
			try
			{
				LogBZ.d("Dropbox Album Path - "+album.getAlbumPath());
				return RenrivioDropboxAPI.getDropboxAlbumPhotos(
						album.getAlbumPath(), false);
			} catch (DropboxException e)
			{
				LogBZ.printStackTrace(e);
				// Retry once after restoring the stored access token
				if (retry)
				{
					retry = false;
					((AndroidAuthSession) RenrivioMasterActivity.getDropbox()
							.getSession())
							.setOAuth2AccessToken(RenrivioApplication
									.loadSharedPreferences().getString(
											"dropbox_token", ""));
					return doInBackground(params);
				}
			} catch (FileNotFoundException e)
			{
				LogBZ.printStackTrace(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<RenrivioPhoto> res)
		{
			dialog.dismiss();
			if (res != null)
			{
				// Each photo is stored in AlbumsHelper's map keyed by photo id, and a photo with
				// the same id replaces the earlier entry.
				for (RenrivioPhoto foto : res)
					AlbumsHelper.getInstance().getFotoHashMap()
							.put(foto.getPhoto_id(), foto);
			}

			try
			{
				// indexOf relies on Album equality. If the album is not in the cache, get(-1)
				// throws and the exception is printed, leaving the cache unchanged.
				AlbumsHelper
						.getInstance()
						.getDropboxAlbums()
						.get(AlbumsHelper.getInstance().getDropboxAlbums()
								.indexOf(album)).setPhotos(res);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			// The grid opens even when the fetch failed and res is null.
			getAlbumsActivity().showPhotosGrid(album.getBucketName(),getAlbumsActivity().tabIndex);
		}
	}

	/**
	 * Returns null while the fragment is detached, since getActivity() is then null, and also when
	 * another activity hosts it.
	 */
	private ListaFotosActivity getAlbumsActivity()
	{
		if (getActivity() instanceof ListaFotosActivity)
			return (ListaFotosActivity) getActivity();
		return null;
	}

	/**
	 * Continues the Facebook flow once a session with the new permissions exists. It downloads the
	 * album list from the URL AlbumsHelper builds for that session and binds the parsed albums.
	 */
	@Override
	public void onPermissionReceived(final Session session)
	{
		final RenrivioProgressDialog dialog = new RenrivioProgressDialog(
				getAlbumsActivity());
		final RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				AlbumsHelper.getInstance().getFacebookAlbumsUrl(session),
				new Response.Listener<String>()
				{

					@Override
					public void onResponse(String response)
					{
						// The loading flag is cleared on both outcomes. After an error the cache
						// is still empty, so the next visit to the tab asks for permission again.
						AlbumsHelper.getInstance().setLoadingFacebookAlbums(
								false);
						setAlbumsAdapter(AlbumsHelper.getInstance()
								.parseFacebookAlbums(response));
						dialog.dismiss();
						requestQueue.stop();
					}
				}, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError error)
					{
						LogBZ.printStackTrace(error);
						AlbumsHelper.getInstance().setLoadingFacebookAlbums(
								false);
						dialog.dismiss();
						requestQueue.stop();
					}
				});
		requestQueue.add(stringRequest);
	}

}
